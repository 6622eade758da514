// Stand-in for Minecraft 1.21.11's class_2381 (block/MushroomBlock): plain, called members only.
package net.minecraft;

public class class_2381 extends class_2248 {
    public static class_2746 field_11169; // DOWN
}
