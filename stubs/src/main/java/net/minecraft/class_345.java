// Stand-in for Minecraft 1.21.11's class_345 (client/gui/hud/ClientBossBar): plain, called members only.
package net.minecraft;

public class class_345 extends class_1259 {
}
