package de.alvera.preiswaechter.draw;

/**
 * The landing from the sky.
 *
 * Timing (progress p in [0,1]):
 *   0.00-0.18  the world goes dark, the pillar rises
 *   0.20-0.40  the fall from the sky, accelerating toward the ground
 *   0.40       impact: flash + shockwave ring + cracks
 *   0.55-0.70  the motes leave, the world shrinks away; the cracks close until 0.70
 *   0.74-0.86  the figure springs into shape, then sways and settles
 */
public final class SkyFall {
    private SkyFall() {}

    // the beats of the progress

    public static final float LIT       = 0.18f;
    /**
     * DROP and FALL_AT are both 0.2, IMPACT and IMPACT_AT both 0.4, DISSOLVE and RISE_AT both
     * 0.55; each pair must change together or the phases will drift apart.
     */
    public static final float DROP      = 0.2f;
    public static final float IMPACT    = 0.4f;
    public static final float DISSOLVE  = 0.55f;
    public static final float GONE      = 0.7f;

    public static final float RUMBLE_AT = 0f;
    public static final float FALL_AT   = 0.2f;
    public static final float IMPACT_AT = 0.4f;
    public static final float RISE_AT   = 0.55f;
    public static final float FORM_AT   = 0.74f;
    /** Number of motes that leave and gather. */
    public static final int MOTES = 70;

    // where in front of you the ground is and from where the sky comes down
    /** Distance of the ground point in front of you. */
    public static final float AHEAD  = 5f;
    /** Eye height over the ground. */
    public static final float EYES   = 1.62f;
    /** Height from which the sky comes down. */
    public static final float SKY    = 24f;
    /** Horizontal distance of the sky's column from the ground point. */
    public static final float BEYOND = 35f;

    /** the hand position in view space. */
    public static final float[] HAND = {0.56f, -0.34f, -0.72f};

    // --- camera direction + viewer-keyed world anchor, shared by all layers ---------

    /** camera pitch in degrees. */
    public static volatile float pitch;

    /**
     * Looking straight ahead (pitch 0) this is (0, 0, -1); the view faces -z.
     */
    public static float[] forward() {
        double p = Math.toRadians(pitch);
        return new float[] { 0, (float) Math.sin(p), (float) -Math.cos(p) };
    }
    public static float[] up() {
        double p = Math.toRadians(pitch);
        return new float[] { 0, (float) Math.cos(p), (float) Math.sin(p) };
    }
    /** ground point AHEAD in front of the eyes, EYES below them. */
    public static float[] ground() {
        float[] f = forward(), u = up();
        // At pitch 0: (0, -1.62, -5), the spot on the ground five units ahead.
        return new float[] { f[0] * AHEAD - u[0] * EYES,
                             f[1] * AHEAD - u[1] * EYES,
                             f[2] * AHEAD - u[2] * EYES };
    }
    public static float[] above(float h) {
        float[] g = ground(), u = up();
        return new float[] { g[0] + u[0] * h, g[1] + u[1] * h, g[2] + u[2] * h };
    }
    /** the fall column's top point in the sky. */
    public static float[] sky() {
        float[] a = above(SKY), f = forward();
        // At pitch 0: ground (0,-1.62,-5) raised 24 and pushed 35 further gives (0, 22.38, -40).
        return new float[] { a[0] + f[0] * BEYOND, a[1] + f[1] * BEYOND, a[2] + f[2] * BEYOND };
    }

    /** Darkness: comes in until LIT, lifts again from shortly after the impact until
     *  FORMED. */
    public static float dark(float p) {
        if (p < IMPACT_AT) return DrawStyle.inOutSine(DrawStyle.seg(p, 0f, 0.18f));
        // Lifting starts at 0.45 and is fully clear at 0.86, which is FORMED.
        return 1f - DrawStyle.seg(p, IMPACT + 0.05f, 0.86f);
    }

    /** Beam strength: grows until LIT, fades from the impact until DISSOLVE. */
    public static float pillar(float p) {
        if (p < IMPACT_AT) return DrawStyle.outCubic(DrawStyle.seg(p, 0.03f, 0.18f));
        return 1f - DrawStyle.seg(p, IMPACT_AT, DISSOLVE);
    }
    /** Fall progress from the sky to the ground. */
    public static float fall(float p) {
        float t = DrawStyle.seg(p, FALL_AT, IMPACT_AT); // accelerating toward the ground
        return t * t;
    }
    /** Impact flash: full at the impact, gone a tenth later. */
    public static float flash(float p) {
        if (p < IMPACT_AT || p >= 0.5f) return 0f;
        // At p=0.45, t=0.5 and the flash is 0.25; it reaches 0 at 0.5.
        float t = (p - IMPACT_AT) / 0.10f;
        return (1f - t) * (1f - t);
    }
    /** Expanding ring after the impact; -1 when there is none. */
    public static float wave(float p) {
        if (p < IMPACT_AT || p >= 0.60f) return -1f;
        // Runs from 0 at the impact to just under 1 at 0.6.
        return (p - IMPACT_AT) / 0.20f;
    }
    /** Cracks through the world: open at the impact, closed at GONE. */
    public static float cracks(float p) {
        if (p < IMPACT_AT || p >= GONE) return 0f;
        return 1f - DrawStyle.seg(p, IMPACT_AT, GONE);
    }
    /** Energy gather: rises until FORM_AT, falls off until FORMED. */
    public static float gather(float p) {
        // Begins at 0.6 (GONE minus 0.1) and peaks at FORM_AT 0.74.
        if (p < GONE - 0.1f || p >= FORMED) return 0f;
        if (p < FORM_AT) return DrawStyle.seg(p, GONE - 0.1f, FORM_AT);
        return 1f - DrawStyle.seg(p, FORM_AT, FORMED);
    }
    /** Glow of the object: from the fall on, growing after the impact, full through
     *  the reform, fading after FORMED. */
    public static float glow(float p) {
        if (p < DROP) return 0f;
        // Goes from 0.55 at the impact to 1 at DISSOLVE; between DROP and the impact seg gives 0,
        // so it holds at 0.55.
        if (p < GONE) return 0.55f + 0.45f * DrawStyle.seg(p, IMPACT_AT, DISSOLVE);
        if (p < FORM_AT) return 1f;
        return 1f - DrawStyle.seg(p, FORMED, 0.98f);
    }

    /** departure time of a mote, spread evenly between DISSOLVE and GONE */
    public static float departure(int index) {
        // Example: with 70 motes, mote 0 leaves at about 0.551 and mote 69 at about 0.699.
        return 0.55f + (GONE - DISSOLVE) * (index + 0.5f) / MOTES;
    }
    /** arrival time of a mote */
    public static float arrival(int index) {
        // Capped at 0.735 so every mote has arrived before the reform at 0.74.
        return Math.min(0.735f, departure(index) + 0.16f);
    }
    /** The world's overall size: grows in just before the fall, stays until DISSOLVE,
     *  then shrinks away until GONE. */
    public static float worldSize(float p) {
        if (p < 0.16f) return 0f;
        if (p < DROP) return DrawStyle.seg(p, 0.16f, DROP);
        if (p < DISSOLVE) return 1f;
        float t = DrawStyle.seg(p, DISSOLVE, GONE);
        // Squared so the shrink slows as it nears zero; at the halfway point (0.625) the size is
        // 0.25.
        return (1f - t) * (1f - t);
    }

    /** When the reform starts. */
    public static final float REFORM = 0.74f;
    /** When the figure stands formed. */
    public static final float FORMED = 0.86f;

    /** root pose of the character over the progress */
    static DrawPose pose(float p) {
        // hidden until the reform
        if (p < REFORM) return new DrawPose(0, 0, 0, 0, 0, 0, 0.001f);
        // springs into size between REFORM and FORMED
        float c = Math.max(0.001f, DrawStyle.outElastic(DrawStyle.seg(p, REFORM, FORMED)));
        // a gentle sway that dies out toward the end
        float sway = 0.004f * DrawStyle.sin(90f * p) * (1f - DrawStyle.seg(p, FORMED, 1f));
        // Scale never falls below 0.001, because outElastic can overshoot below zero early on.
        return new DrawPose(sway, 0, 0, 0, 0, 0, c);
    }
}
