// Stand-in for Minecraft 1.21.11's class_2472 (block/SeaPickleBlock): plain, called members only.
package net.minecraft;

public class class_2472 extends class_2261 {
    public static class_2758 field_11472; // PICKLES
}
