// Stand-in for Minecraft 1.21.11's class_303 (client/gui/hud/ChatHudLine): plain, called members only.
package net.minecraft;

public record class_303(class_2561 comp_893) {
}
