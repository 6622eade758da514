package de.alvera.preiswaechter.draw;

/**
 * Pose math for the reaper draw: the thrown shears, the smoke and the
 * hand pose of the scythe.
 */
public final class ReaperDraw {

    private ReaperDraw() {
    }

    /** duration of the throw in milliseconds */
    public static final long THROW_MS = 560L;

    /** timeline fractions */
    public static final float LANDS = 0.80f;
    public static final float APPEAR = 0.22f;
    public static final float CAUGHT = 0.68f; // end of the swing in
    public static final float PUMP = 0.80f;

    /** start pose before the scythe appears */
    private static final float FROM_X = -0.22f;
    private static final float FROM_Y = -0.42f;
    private static final float FROM_Z = 0.05f;

    public static DrawPose thrown(float t) {
        // elapsed seconds of the throw: drifts sideways, rises and falls
        float s = Math.max(0f, Math.min(1f, t)) * THROW_MS / 1000f;
        return new DrawPose(0.85f * s,
            1.5f * s - 5.0f * s * s, 0.12f * s,
            -760f * t, 0f, -95f * t, 1f);
    }

    /** smoke: swells in up to APPEAR, then fades out */
    public static float smoke(float t) {
        // Smoke is only non-zero from 0.08 to 0.52, peaking at APPEAR.
        if (t < APPEAR - 0.14f || t >= APPEAR + 0.30f) {
            return 0f;
        }
        if (t < APPEAR) {
            return DrawStyle.seg(t, APPEAR - 0.14f, APPEAR);
        }
        return 1f - DrawStyle.seg(t, APPEAR, APPEAR + 0.30f);
    }

    static DrawPose pose(float t) {
        if (t < APPEAR) {
            // start pose at near-zero scale
            return new DrawPose(FROM_X, FROM_Y, FROM_Z,
                30f, 0f, 140f, 0.001f);
        }
        float a = DrawStyle.seg(t, APPEAR, CAUGHT);
        float p = DrawStyle.outBack(a, 1.4f);
        float q = DrawStyle.outCubic(a); // roll settles without overshoot
        float r = DrawStyle.outCubic(DrawStyle.seg(t, APPEAR, APPEAR + 0.16f));
        // The bump spans 0.75 to 0.90 around PUMP.
        float s = DrawStyle.sin((float) Math.PI
            * DrawStyle.seg(t, PUMP - 0.05f, PUMP + 0.10f)); // short bump
        return new DrawPose(FROM_X * (1 - p), FROM_Y * (1 - p) - 0.04f * s,
            FROM_Z * (1 - p) + 0.05f * s,
            30f * (1 - p) + 14f * s, 0f, 140f * (1 - q), 0.25f + 0.75f * r);
    }
}
