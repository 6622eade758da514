// Stand-in for Minecraft 1.21.11's class_7497 (util/ApiServices): plain, called members only.
package net.minecraft;

public record class_7497(com.mojang.authlib.minecraft.MinecraftSessionService comp_837) {
}
