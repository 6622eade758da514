// Stand-in for Minecraft 1.21.11's class_3532 (util/math/MathHelper): plain, called members only.
package net.minecraft;

public class class_3532 {
    public static int method_15340(int p0, int p1, int p2) { return 0; } // clamp
    public static float method_15348(float p0, float p1, float p2) { return 0; } // stepTowards
    public static double method_15350(double p0, double p1, double p2) { return 0; } // clamp
    public static int method_15357(double p0) { return 0; } // floor
    public static float method_15362(float p0) { return 0; } // cos
    public static float method_15363(float p0, float p1, float p2) { return 0; } // clamp
    public static float method_15374(float p0) { return 0; } // sin
    public static int method_15375(float p0) { return 0; } // floor
    public static float method_15388(float p0, float p1, float p2) { return 0; } // stepUnwrappedAngleTowards
    public static float method_15393(float p0) { return 0; } // wrapDegrees
    public static double method_16436(double p0, double p1, double p2) { return 0; } // lerp
    public static float method_16439(float p0, float p1, float p2) { return 0; } // lerp
    public static float method_17821(float p0, float p1, float p2) { return 0; } // lerpAngleDegrees
}
