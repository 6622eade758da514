// Stand-in for Minecraft 1.21.11's class_1163 (client/color/world/BiomeColors): plain, called members only.
package net.minecraft;

/** Biome tints; the stand-in world has one biome with the default water colour. */
public class class_1163 {
    public static int method_4961(class_1920 world, class_2338 pos) { return 0x3F76E4; } // getWaterColor
}
