// Stand-in for Minecraft 1.21.11's class_1941 (world/CollisionView): plain, called members only.
package net.minecraft;

public interface class_1941 extends class_1922 {
}
