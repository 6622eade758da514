// Stand-in for Minecraft 1.21.11's class_303 (client/gui/hud/ChatHudLine): plain, called members only.
package net.minecraft;

/** A line in the chat: the tick it came in, its text, its signature and its indicator (both may be null). */
public record class_303(int comp_892, class_2561 comp_893, class_7469 comp_894, class_7591 comp_895) {
}
