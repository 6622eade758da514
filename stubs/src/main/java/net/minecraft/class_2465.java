// Stand-in for Minecraft 1.21.11's class_2465 (block/PillarBlock): plain, called members only.
package net.minecraft;

public class class_2465 extends class_2248 {
    public static class_2754 field_11459; // AXIS
}
