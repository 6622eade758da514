// Stand-in for Minecraft 1.21.11's class_11907 (?): plain, called members only.
package net.minecraft;

/** An input event (key or mouse click) with its modifier bits. */
public interface class_11907 {
    int modifiers();
}
