// Stand-in for Minecraft 1.21.11's class_1132 (server/integrated/IntegratedServer): plain, called members only.
package net.minecraft;

public class class_1132 extends net.minecraft.server.MinecraftServer {
}
