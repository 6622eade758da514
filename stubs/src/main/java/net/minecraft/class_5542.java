// Stand-in for Minecraft 1.21.11's class_5542 (block/AmethystClusterBlock): plain, called members only.
package net.minecraft;

public class class_5542 extends class_5541 {
    public static class_2754 field_27087; // FACING
}
