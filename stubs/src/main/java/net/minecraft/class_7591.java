// Stand-in for Minecraft 1.21.11's class_7591 (client/gui/hud/MessageIndicator): plain, called members only.
package net.minecraft;

public record class_7591() {
}
