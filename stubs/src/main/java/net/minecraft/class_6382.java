// Stand-in for Minecraft 1.21.11's class_6382 (client/gui/screen/narration/NarrationMessageBuilder): plain, called members only.
package net.minecraft;

/** Collects what a narrator would read for a widget; nothing is read here. */
public interface class_6382 {
}
