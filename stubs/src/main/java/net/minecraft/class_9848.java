// Stand-in for Minecraft 1.21.11's class_9848 (util/math/ColorHelper): plain, called members only.
package net.minecraft;

public class class_9848 {
    /**
     * This rounds and clamps, while the game floors f × 255: 0.999 gives 255 here and 254 there.
     */
    private static int channel(float f) { return Math.round(Math.max(0f, Math.min(1f, f)) * 255f); }

    public static int method_61318(float a, float r, float g, float b) { // fromFloats
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }
    public static int method_61317(float alpha) { return channel(alpha) << 24 | 0xFFFFFF; } // getWhite
}
