// Stand-in for Minecraft 1.21.11's class_5611 (client/util/math/Vector2f): plain, called members only.
package net.minecraft;

/** Two floats packed into a long (high bits the first, low bits the second). */
public class class_5611 {
    public static long pack(float first, float second) {
        return (long) Float.floatToRawIntBits(first) << 32 | Float.floatToRawIntBits(second) & 0xFFFFFFFFL;
    }

    public static float method_76641(long packed) { return Float.intBitsToFloat((int) (packed >>> 32)); } // first
    public static float method_76642(long packed) { return Float.intBitsToFloat((int) packed); } // second
}
