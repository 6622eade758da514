// Stand-in for Minecraft 1.21.11's class_8235 (world/RedstoneView): plain, called members only.
package net.minecraft;

public interface class_8235 extends class_1922 {
}
