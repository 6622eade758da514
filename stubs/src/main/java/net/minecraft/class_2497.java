// Stand-in for Minecraft 1.21.11's class_2497 (nbt/NbtInt): plain, called members only.
package net.minecraft;

public class class_2497 extends class_2514 {
    public static class_2497 method_23247(int p0) { return null; } // of
}
