// Stand-in for Minecraft 1.21.11's class_7591 (client/gui/hud/MessageIndicator): plain, called members only.
package net.minecraft;

/** The mark beside a chat line telling where it came from. */
public record class_7591(int indicatorColor, String loggedName) {
}
