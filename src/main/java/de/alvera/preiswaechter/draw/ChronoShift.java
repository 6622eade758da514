package de.alvera.preiswaechter.draw;

/**
 * ChronoShift draw: a clock appears and winds up while the blade spins
 * in at the clock, growing; at the strike the clock vanishes and the
 * blade swings home to the hand.
 *
 * <p>Stateless math over the progress {@code t ∈ [0,1]}.
 */
public final class ChronoShift {

    /** Clock fully shown. */
    public static final float SHOWN = 0.12f;
    /** The blade appears at the clock. */
    public static final float GHOST = 0.16f;
    /** Clock gone; the blade leaves it. */
    public static final float STRIKE = 0.56f;
    /** Blade back at rest. */
    public static final float HOME = 0.82f;
    public static final int TURNS = 6;

    /** Where the blade sits at the clock. */
    static final float CLOCK_X = -0.28f;
    static final float CLOCK_Y = 0.25f;
    static final float CLOCK_Z = -0.22f;

    /** Sound cue times (progress). */
    public static final float APPEAR_AT = 0.0f;
    public static final float WIND_AT = 0.30f;
    public static final float STRIKE_AT = 0.56f;
    public static final float ECHO_AT = 0.66f;
    public static final float LAND_AT = 0.78f;

    public static final float CLOCK_RADIUS = 0.30f;
    /** Blade scale while at the clock. */
    static final float INSIDE = 0.62f;

    private ChronoShift() {
    }

    /** Clock scale: pops in, holds, gone at the strike. */
    public static float clock(float t) {
        if (t < SHOWN) return DrawStyle.outBack(DrawStyle.seg(t, 0.0f, SHOWN), 1.3f);
        // The clock vanishes at once at STRIKE, with no fade.
        if (t < STRIKE) return 1f;
        return 0f;
    }

    /** Clock turns so far, speeding up towards the strike. */
    public static float turns(float t) {
        float u = DrawStyle.seg(t, 0.04f, STRIKE);
        // At u = 1 this gives TURNS * 1 * 1 * 1 = 6 turns; turns(t) rises monotonically from 0.04
        // to the strike, which the bisection in tickAt relies on.
        return TURNS * u * u * (0.35f + 0.65f * u);
    }

    /** Inverse of {@link #turns}: when the clock reaches (tick + 1) / 2 turns. */
    public static float tickAt(int tick) {
        // Tick k falls at (k + 1) / 2 turns, so tick 11 is at 6 = TURNS, which is reached at
        // STRIKE.
        float r = (tick + 1) / 2f;
        float lo = 0.04f;
        float hi = STRIKE;
        // 24 halvings of a 0.52-wide interval leave an error well below float precision for t.
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) / 2f;
            if (turns(mid) < r) lo = mid;
            else hi = mid;
        }
        // Returns the upper bound, so turns(result) >= r, within the bisection error.
        return hi;
    }

    /** Number of ticks, two per turn. */
    public static int ticks() {
        // Must equal 2 * TURNS; it is hard-coded, not computed from TURNS.
        return 12;
    }

    /** Ghost opacity: solid until the strike, then fades out by 0.62. */
    public static float ghost(float t) {
        if (t < 0.56f) return 1f;
        return 1f - DrawStyle.seg(t, 0.56f, 0.62f);
    }

    /** Glow: rises while the blade spins in, fades out after the strike. */
    public static float glow(float t) {
        if (t < GHOST || t >= 0.90f) return 0f;
        if (t < 0.56f) return 0.55f + 0.45f * DrawStyle.seg(t, GHOST, 0.56f);
        return 1f - DrawStyle.seg(t, 0.56f, 0.90f);
    }

    /** Flash at the strike. */
    public static float flash(float t) {
        if (t < STRIKE || t >= STRIKE + 0.12f) return 0f;
        float u = (t - STRIKE) / 0.12f;
        return (1f - u) * (1f - u);
    }

    /** Blade root pose: hidden at the clock, then spinning in and growing
     *  there until the strike, then swinging home from 0.6 to
     *  {@link #HOME} with a small bump right after the strike. */
    static DrawPose pose(float t) {
        if (t < GHOST) {
            return new DrawPose(CLOCK_X, CLOCK_Y, CLOCK_Z, 0f, 0f,
                    0f, 0.001f);
        }
        if (t < STRIKE) {
            float u = DrawStyle.seg(t, GHOST, STRIKE);
            // The spin winds down from 720° to 0 as u reaches 1, so the spin is continuous with
            // the 0° roll after the strike.
            float spin = 720f * (1f - DrawStyle.outCubic(u));
            float size = INSIDE * (0.30f + 0.70f * DrawStyle.outCubic(u));
            float wobble = 0.008f * DrawStyle.sin(18.0f * t);
            return new DrawPose(CLOCK_X, CLOCK_Y + wobble, CLOCK_Z, 0f, 0f,
                    spin, size);
        }
        float p = DrawStyle.sin((float) Math.PI
                * DrawStyle.seg(t, STRIKE, 0.62f));
        // The swing starts at 0.60, so from STRIKE to 0.60 the blade stays at the clock and only
        // the bump p moves it.
        float strike = DrawStyle.outBack(DrawStyle.seg(t, 0.60f, HOME), 1.4f);
        float x = CLOCK_X * (1f - strike);
        float y = CLOCK_Y * (1f - strike) + 0.02f * p;
        float z = CLOCK_Z * (1f - strike);
        // Math.min keeps the size at INSIDE + 0.38 during the outBack overshoot, so the blade does
        // not overgrow; with the strike at 1 the size is 1.0.
        float size = INSIDE + 0.38f * Math.min(1f, strike);
        return new DrawPose(x, y, z, -12f * (1f - strike), 0f,
                14f * (1f - strike) * DrawStyle.sin((float) Math.PI * strike),
                size + 0.08f * p);
    }
}
