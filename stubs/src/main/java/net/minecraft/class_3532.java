// Stand-in for Minecraft 1.21.11's class_3532 (util/math/MathHelper): plain, called members only.
package net.minecraft;

public class class_3532 {
    /**
     * Sine and cosine are computed exactly with Math here, unlike Minecraft, which reads them from
     * a precomputed table, so results can differ slightly.
     */
    public static float method_15374(float f) { return (float) Math.sin(f); } // sin
    public static float method_15362(float f) { return (float) Math.cos(f); } // cos
    public static int method_15357(double d) { return (int) Math.floor(d); } // floor
    public static int method_15375(float f) { return (int) Math.floor(f); } // floor
    public static int method_15340(int v, int min, int max) { return Math.min(Math.max(v, min), max); } // clamp
    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); } // clamp
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); } // lerp
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); } // lerp
    public static float method_15393(float deg) { // wrapDegrees
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    public static float method_17821(float delta, float start, float end) { return start + delta * method_15393(end - start); } // lerpAngleDegrees
    public static float method_15348(float from, float to, float step) { // stepTowards
        step = Math.abs(step);
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }
    public static float method_15388(float from, float to, float step) { // stepUnwrappedAngleTowards
        return method_15348(from, from + method_15393(to - from), step);
    }
}
