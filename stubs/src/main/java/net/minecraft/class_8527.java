// Stand-in for Minecraft 1.21.11's class_8527 (world/chunk/light/LightSourceView): plain, called members only.
package net.minecraft;

public interface class_8527 extends class_1922 {
}
