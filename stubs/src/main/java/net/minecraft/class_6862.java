// Stand-in for Minecraft 1.21.11's class_6862 (registry/tag/TagKey): plain, called members only.
package net.minecraft;

public record class_6862() {
}
