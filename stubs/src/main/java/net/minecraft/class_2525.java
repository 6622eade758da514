// Stand-in for Minecraft 1.21.11's class_2525 (block/TallSeagrassBlock): plain, called members only.
package net.minecraft;

public class class_2525 extends class_2320 {
    public static class_2754 field_11616; // HALF
}
