// Stand-in for Minecraft 1.21.11's class_2199 (block/AnvilBlock): plain, called members only.
package net.minecraft;

public class class_2199 extends class_2346 {
    public static class_2754 field_9883; // FACING
}
