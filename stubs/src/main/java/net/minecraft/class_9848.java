// Stand-in for Minecraft 1.21.11's class_9848 (util/math/ColorHelper): plain, called members only.
package net.minecraft;

public class class_9848 {
    public static int method_61317(float p0) { return 0; } // getWhite
    public static int method_61318(float p0, float p1, float p2, float p3) { return 0; } // fromFloats
}
