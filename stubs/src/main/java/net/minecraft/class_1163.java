// Stand-in for Minecraft 1.21.11's class_1163 (client/color/world/BiomeColors): plain, called members only.
package net.minecraft;

public class class_1163 {
    public static int method_4961(class_1920 p0, class_2338 p1) { return 0; } // getWaterColor
}
