// Stand-in for Minecraft 1.21.11's class_7497 (util/ApiServices): plain, called members only.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record class_7497(MinecraftSessionService comp_837) { // sessionService
}
