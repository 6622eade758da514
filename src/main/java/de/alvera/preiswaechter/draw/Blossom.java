package de.alvera.preiswaechter.draw;

/**
 * Blossom draw: petals spiral in around a centre point and close into a
 * cocoon; at the burst the blade springs out of it, twirls and settles
 * in hand.
 *
 * <p>Stateless math over the progress {@code t ∈ [0,1]}.
 */
public final class Blossom {

    public static final int PETALS = 90;

    /** Petals fully reeled in. */
    public static final float COCOON = 0.44f;
    /** Burst — the blade appears. */
    public static final float BURST = 0.52f;
    /** The blade starts moving to the hand. */
    public static final float FLOAT = 0.66f;

    /** Sound cue times (progress). */
    public static final float BREEZE_AT = 0.0f;
    public static final float RUSTLE_AT = 0.16f;
    public static final float HUM_AT = 0.36f;
    public static final float BURST_AT = 0.52f;

    /** Chime times (progress) and their pitches. */
    public static final float[] CHIMES = {0.53f, 0.57f, 0.62f};
    public static final float[] CHIME_PITCHES = {1.0f, 1.26f, 1.5f};

    /** Where the blade sits before the burst. */
    static final float CENTER_X = -0.24f;
    static final float CENTER_Y = 0.23f;
    static final float CENTER_Z = -0.12f;

    private Blossom() {
    }

    /** When petal {@code i} starts moving; lower indices go first. */
    public static float departure(int i) {
        // The square root packs the early departures closer together; departures range from about
        // 0.025 for i = 0 to 0.36 * 0.95 ≈ 0.34 for the last petal, so every petal starts before
        // COCOON.
        return 0.36f * (float) Math.sqrt((i + 0.5f) / (float) PETALS) * 0.95f;
    }

    /** Petal {@code i} at progress {@code t}, offset from
     *  {@code center[0..2]}: writes the position to {@code out[0..2]}
     *  and the spin angle to {@code out[3]}. Returns false before the
     *  petal departs and after the burst. */
    public static boolean petal(int i, float t, float[] center, float[] out) {
        float birth = departure(i);
        // Petals are hidden at the burst; callers must skip out when this returns false, because
        // it is not written.
        if (t < birth || t >= BURST) return false;

        // The reel-in ends at COCOON; after that s stays 1, so the radius holds at 0.075 and only
        // theta keeps growing.
        float s = DrawStyle.inOutSine(DrawStyle.seg(t, birth, COCOON));
        float h = i * 2.39996f;                                  // golden-angle spread
        // (i * 7) % 11 is in 0..10, so r runs 0.55..0.80 and varies between petals.
        float r = 0.55f + 0.25f * ((i * 7) % 11) / 10f;          // per-petal radius 0.55..0.80
        r = r * (1f - s) + 0.075f * s;                           // reel in to the cocoon
        float theta = h + 5.5f * s + 9f * Math.max(0f, t - COCOON);  // spin, faster after the cocoon
        // (i * 5) % 9 is in 0..8, which gives the bias range; the bias fades out as the petal
        // reels in.
        float bias = (((i * 5) % 9) / 8f - 0.5f) * 0.5f;         // per-petal height −0.25..0.25
        float lift = bias * (1f - s) + 0.045f * DrawStyle.sin(h * 3f + t * 12f) * s;
        out[0] = center[0] + r * (float) Math.cos(theta);
        out[1] = center[1] + lift + 0.03f * DrawStyle.sin(theta * 2f + i);
        out[2] = center[2] + r * 0.75f * (float) Math.sin(theta);
        out[3] = theta * 1.7f + i;
        return true;
    }

    /** Cocoon strength, ramping from 0.32 up to the burst. */
    public static float cocoon(float t) {
        // Returns 0 from the burst on; it reaches 1 only in the limit just before BURST.
        if (t < 0.32f || t >= BURST) return 0f;
        return DrawStyle.seg(t, 0.32f, BURST);
    }

    /** Burst flash, fading out over 0.14 after the burst. */
    public static float flash(float t) {
        if (t < BURST || t >= BURST + 0.14f) return 0f;
        float u = (t - BURST) / 0.14f;
        // Quadratic fade from 1 at the burst to 0 at BURST + 0.14.
        return (1f - u) * (1f - u);
    }

    /** Glow from the burst, fading out by 0.95. */
    public static float glow(float t) {
        if (t < BURST || t >= 0.95f) return 0f;
        // The glow holds at 1 for the first 0.02 after the burst, then fades out linearly.
        return 1f - DrawStyle.seg(t, BURST + 0.02f, 0.95f);
    }

    /** Root pose: hidden at the centre until the burst, then the blade
     *  springs to size and twirls, and from {@link #FLOAT} eases to rest
     *  with a few wobbles. */
    static DrawPose pose(float t) {
        if (t < BURST) {
            // This is the centre point at a tiny scale. The scale is 0.001, not 0, presumably to
            // avoid a degenerate transform.
            return new DrawPose(-0.24f, 0.23f, -0.12f, 0f, 0f, 0f, 0.001f);
        }
        float eruptU = DrawStyle.seg(t, BURST, BURST + 0.14f);
        // The scale overshoots elastically to 1 by BURST + 0.14; Math.max keeps it at least 0.001
        // if the curve goes below that.
        float s = DrawStyle.outElastic(eruptU);
        float twirl = 360f * DrawStyle.inOutSine(DrawStyle.seg(t, BURST, BURST + 0.22f));
        float d = DrawStyle.inOutSine(DrawStyle.seg(t, FLOAT, 1f));
        float r = 1f - d;
        // Three half-waves of wobble, damped by r, so it is 0 at FLOAT and again at rest.
        float land = DrawStyle.sin(3f * (float) Math.PI * d) * r;
        return new DrawPose(
                -0.24f * r + 0.05f * land, 0.23f * r, -0.12f * r,
                -8f * r, twirl * r, 18f * land, Math.max(0.001f, s));
    }
}
