// Stand-in for Minecraft 1.21.11's class_2310 (block/HorizontalConnectingBlock): plain, called members only.
package net.minecraft;

public abstract class class_2310 extends class_2248 {
    public static class_2746 field_10903; // WEST
    public static class_2746 field_10904; // SOUTH
    public static class_2746 field_10905; // NORTH
    public static class_2746 field_10907; // EAST
}
