// Stand-in for Minecraft 1.21.11's class_2429 (block/ConnectingBlock): plain, called members only.
package net.minecraft;

public abstract class class_2429 extends class_2248 {
    public static class_2746 field_11327; // UP
    public static class_2746 field_11330; // DOWN
}
