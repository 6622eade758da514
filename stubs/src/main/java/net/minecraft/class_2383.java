// Stand-in for Minecraft 1.21.11's class_2383 (block/HorizontalFacingBlock): plain, called members only.
package net.minecraft;

public abstract class class_2383 extends class_2248 {
    public static class_2754 field_11177; // FACING
}
