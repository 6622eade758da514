package de.alvera.preiswaechter.draw.arsenal;

/**
 * Scalar easing and envelope helpers shared by the shows.
 */
public final class Ease {
    public static final float PI = (float) Math.PI;

    private Ease() {}

    /** Re-normalizes {@code t} into a segment: 0 before {@code from}, 1 after {@code to}. */
    public static float seg(float t, float from, float to) {
        return Math.max(0.0F, Math.min(1.0F, (t - from) / (to - from)));
    }

    public static float outCubic(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u;
    }

    public static float inCubic(float t) {
        return t * t * t;
    }

    public static float outQuart(float t) {
        float u = 1.0F - t;
        return 1.0F - u * u * u * u;
    }

    public static float inOutSine(float t) {
        return (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
    }

    /**
     * Equals 0 at t = 0 and 1 at t = 1 and overshoots above 1 in between; a larger overshoot makes
     * the bump higher.
     */
    public static float outBack(float t, float overshoot) {
        float c3 = overshoot + 1.0F;
        float u = t - 1.0F;
        return 1.0F + c3 * u * u * u + overshoot * u * u;
    }

    public static float outElastic(float t) {
        if (t <= 0.0F) return 0.0F;
        if (t >= 1.0F) return 1.0F;
        double c4 = 2.0 * Math.PI / 3.0;
        return (float) (Math.pow(2.0, -10.0F * t) * Math.sin((10.0F * t - 0.75) * c4) + 1.0);
    }

    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }

    /** A sine envelope that rises and falls smoothly over the given span. */
    public static float window(float t, float in0, float in1, float out0, float out1) {
        // Rises over in0 to in1 and falls over out0 to out1; the rise must end before the fall
        // begins, or the peak stays below 1.
        return inOutSine(seg(t, in0, in1)) * (1.0F - inOutSine(seg(t, out0, out1)));
    }

    /** An exponentially decaying impulse starting at {@code at}, cut off after four time constants. */
    public static float impulse(float t, float at, float amp, float cycle) {
        if (t < at || t > at + 4.0F * cycle) return 0.0F;
        return amp * (float) Math.exp(-(t - at) / cycle);
    }

    /** A brief brightening bump snapping on at {@code at} and fading out over {@code decay}. */
    public static float flash(float t, float at, float amp, float decay) {
        float rise = 0.03F;
        // Ramps linearly over 0.03 s before at, then falls off as a square to 0 at at + decay.
        if (t < at - rise || t > at + decay) return 0.0F;
        if (t < at) return amp * (t - at + rise) / rise;
        float c = (t - at) / decay;
        return amp * (1.0F - c) * (1.0F - c);
    }

    public static float clamp(float value, float lo, float hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    public static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
