// Stand-in for Minecraft 1.21.11's class_4719 (block/WoodType): plain, called members only.
package net.minecraft;

public record class_4719() {
}
