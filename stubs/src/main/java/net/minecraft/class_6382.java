// Stand-in for Minecraft 1.21.11's class_6382 (client/gui/screen/narration/NarrationMessageBuilder): plain, called members only.
package net.minecraft;

public interface class_6382 {
}
