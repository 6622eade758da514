// Stand-in for Minecraft 1.21.11's class_11910 (?): plain, called members only.
package net.minecraft;

/** A mouse button with its modifier bits. */
public record class_11910(int comp_4801, int modifiers) {
}
