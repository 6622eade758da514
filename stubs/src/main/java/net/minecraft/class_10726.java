// Stand-in for Minecraft 1.21.11's class_10726 (a texture asset: its texture path): plain, called members only.
package net.minecraft;

public record class_10726(class_2960 comp_3627) { // texturePath
}
