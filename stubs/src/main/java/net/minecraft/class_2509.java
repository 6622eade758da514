// Stand-in for Minecraft 1.21.11's class_2509 (nbt/NbtOps): plain, called members only.
package net.minecraft;

public class class_2509 {
    public static class_2509 field_11560; // INSTANCE
}
