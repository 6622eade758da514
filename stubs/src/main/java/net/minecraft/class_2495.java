// Stand-in for Minecraft 1.21.11's class_2495 (nbt/NbtIntArray): plain, called members only.
package net.minecraft;

public class class_2495 extends class_2483 {
}
