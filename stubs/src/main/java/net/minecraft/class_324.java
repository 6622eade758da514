// Stand-in for Minecraft 1.21.11's class_324 (client/color/block/BlockColors): plain, called members only.
package net.minecraft;

/** Tints of blocks; the stand-in has no tinted blocks (-1: no tint). */
public class class_324 {
    public int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex) { return -1; } // getColor
}
