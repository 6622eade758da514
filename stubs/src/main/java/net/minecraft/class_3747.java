// Stand-in for Minecraft 1.21.11's class_3747 (world/ModifiableTestableWorld): plain, called members only.
package net.minecraft;

public interface class_3747 extends class_1945 {
}
