package de.alvera.preiswaechter.draw;

/**
 * Dragon courier draw: a portal opens, a small dragon swoops out of it to
 * a hover spot near the hand, hands over what it carries, gives off
 * hearts, turns and flies home, and the portal closes.
 *
 * <p>Stateless math over the progress {@code t ∈ [0,1]}; positions are
 * model-local.
 */
public final class DragonCourier {

    /** Portal fully open. */
    public static final float OPENED = 0.08f;
    /** The dragon starts out of the portal. */
    public static final float EMERGE = 0.07f;
    /** Fully through the portal. */
    public static final float THROUGH = 0.13f;
    /** Arrived at the hover spot. */
    public static final float ARRIVE = 0.42f;
    /** Carrying ends. */
    public static final float RELEASE = 0.52f;
    /** The first heart appears. */
    public static final float HEART_FIRST = 0.54f;
    /** Spacing between hearts. */
    public static final float HEART_GAP = 0.045f;
    public static final int HEARTS = 3;
    /** How long a heart lives. */
    public static final float HEART_LIFE = 0.22f;
    /** It turns away. */
    public static final float TURN = 0.70f;
    /** Fully turned away. */
    public static final float LEAVE = 0.76f;
    /** Out of sight; the portal starts closing. */
    public static final float GONE = 0.94f;
    /** Portal closed. */
    public static final float CLOSED = 0.985f;

    /** Sound cue times (progress). */
    public static final float OPEN_AT = 0.0f;
    public static final float SQUEAK_AT = 0.10f;
    public static final float GIVE_AT = 0.52f;
    public static final float FAREWELL_AT = 0.71f;
    public static final float CLOSE_AT = 0.95f;

    /** Wing flap cue times (progress). */
    public static final float[] FLAPS = {
            0.16f, 0.24f, 0.31f, 0.37f, 0.44f, 0.62f, 0.78f, 0.84f
    };

    /** The portal's position. */
    static final float PORTAL_X = -3.4f;
    static final float PORTAL_Y = 2.6f;
    static final float PORTAL_Z = -7.5f;
    public static final float PORTAL_RADIUS = 0.8f;
    /** The hover spot, where the swoop ends. */
    static final float HOVER_X = -0.07f;
    static final float HOVER_Y = 0.15f;
    static final float HOVER_Z = -0.1f;
    /** Bezier control points of the swoop. */
    private static final float[] SWOOP_A = {-2.2f, 0.9f, -5.2f};
    private static final float[] SWOOP_B = {1.0f, 0.55f, -1.7f};

    public static final float CARRY_Y = 0.095f;
    /** Dragon scale while carrying, before it grows to full size. */
    static final float CARRIED_SIZE = 0.60f;
    public static final float CLAWS_AHEAD = 0.03f;
    /** Wing flaps over the whole clip. */
    private static final float FLAPS_PER_RUN = 13f;

    private DragonCourier() {
    }

    /** Portal scale: opens with an overshoot, shimmers while open, then
     *  shrinks shut between {@link #GONE} and {@link #CLOSED}. */
    public static float open(float t) {
        if (t < OPENED) {
            // EMERGE (0.07) is before OPENED (0.08), so the dragon starts out while the portal is
            // still finishing its overshoot.
            return DrawStyle.outBack(DrawStyle.seg(t, 0, OPENED), 1.2f);
        }
        if (t < GONE) {
            return 1f + 0.03f * DrawStyle.sin(25f * t);
        }
        float c = DrawStyle.seg(t, GONE, CLOSED);
        // A cubic close: at the midpoint of GONE..CLOSED the scale is 1 - 0.125 = 0.875, so most
        // of the shrink comes at the end.
        return 1f - c * c * c;
    }

    /** Flash as the portal closes. */
    public static float pop(float t) {
        if (t < CLOSED || t >= CLOSED + 0.06f) return 0f;
        float u = (t - CLOSED) / 0.06f;
        return (1f - u) * (1f - u);
    }

    /** Dragon scale: grows while coming through the portal, shrinks away
     *  just before {@link #GONE}. */
    public static float through(float t) {
        // This is 0 before EMERGE; after THROUGH the scale holds at 1 until it shrinks over
        // 0.905..GONE.
        if (t < THROUGH) return DrawStyle.outCubic(DrawStyle.seg(t, EMERGE, THROUGH));
        return 1f - DrawStyle.seg(t, 0.905f, GONE);
    }

    /** Whether the dragon still carries its load. */
    public static boolean carrying(float t) {
        return t < RELEASE;
    }

    /** Ease-out progress of the swoop from the portal to the hover spot. */
    static float swoop(float t) {
        float u = DrawStyle.seg(t, EMERGE, ARRIVE);
        // Cubic ease-out: at u = 0.5 the swoop is 1 - 0.125 = 0.875 of the way.
        return 1f - (1f - u) * (1f - u) * (1f - u);
    }

    /** Model-local position: a cubic bezier from the portal to the hover
     *  spot, then in from the hover spot to the origin. */
    public static void path(float t, float[] out) {
        if (t < ARRIVE) {
            float u = swoop(t);
            float v = 1f - u;
            // Bernstein weights of a cubic bezier; they sum to 1, so at u = 0 the point is the
            // portal and at u = 1 the hover spot.
            float b0 = v * v * v, b1 = 3f * v * v * u;
            float b2 = 3f * v * u * u, b3 = u * u * u;
            out[0] = b0 * PORTAL_X + b1 * SWOOP_A[0] + b2 * SWOOP_B[0] + b3 * HOVER_X;
            out[1] = b0 * PORTAL_Y + b1 * SWOOP_A[1] + b2 * SWOOP_B[1] + b3 * HOVER_Y;
            out[2] = b0 * PORTAL_Z + b1 * SWOOP_A[2] + b2 * SWOOP_B[2] + b3 * HOVER_Z;
            return;
        }
        // From the hover spot in to the origin.
        float d = DrawStyle.inOutSine(DrawStyle.seg(t, ARRIVE, 0.52f));
        // After 0.52 (RELEASE) this holds at the origin for the rest of the clip.
        out[0] = HOVER_X * (1f - d);
        out[1] = HOVER_Y * (1f - d);
        out[2] = HOVER_Z * (1f - d);
    }

    /** Travel direction (not normalized), finite-differenced along
     *  {@link #path}. */
    public static void heading(float t, float[] dir) {
        float e = 0.004f;
        float[] a = new float[3];
        float[] b = new float[3];
        // The lower sample is clamped to EMERGE because the path is flat before that; at t =
        // EMERGE the difference uses only the forward half.
        path(Math.max(EMERGE, t - e), a);
        // Across ARRIVE the two samples come from different segments, so the direction there mixes
        // the swoop end and the move in.
        path(t + e, b);
        dir[0] = b[0] - a[0];
        dir[1] = b[1] - a[1];
        dir[2] = b[2] - a[2];
    }

    /** How much the dragon faces you: turns in before arriving, turns
     *  away again between {@link #TURN} and {@link #LEAVE}. */
    public static float facing(float t) {
        if (t < 0.35f) return 0f;
        // Finished turning by 0.44, just after ARRIVE, and held until TURN.
        if (t < TURN) return DrawStyle.inOutSine(DrawStyle.seg(t, 0.35f, 0.44f));
        return 1f - DrawStyle.inOutSine(DrawStyle.seg(t, TURN, LEAVE));
    }

    /** Progress of the way home. */
    public static float home(float t) {
        float u = DrawStyle.seg(t, 0.73f, GONE);
        // At u = 1: 1 * (2.2 - 1.2) = 1; the slope is 0 at the start and 2.2 at the end, so the
        // dragon speeds up as it leaves.
        return u * u * (2.2f - 1.2f * u);
    }

    /** Lift right after the release. */
    public static float rise(float t) {
        return DrawStyle.outCubic(DrawStyle.seg(t, RELEASE, RELEASE + 0.08f));
    }

    /** Wing phase in flaps: a steady rate plus an extra sway while
     *  hovering. */
    public static float flap(float t) {
        // Sway only while hovering: it ramps in over the 0.05 before ARRIVE and out over
        // TURN..LEAVE.
        float alive = DrawStyle.seg(t, ARRIVE - 0.05f, ARRIVE)
                * (1f - DrawStyle.seg(t, TURN, LEAVE));
        return t * FLAPS_PER_RUN + 1.6f * alive * DrawStyle.sin(2f * (float) Math.PI * t);
    }

    /** Heart i's progress in [0, 1), or -1 outside its life. */
    public static float heart(int i, float t) {
        // Hearts are spaced by HEART_GAP; the last one (i = 2) lives until 0.54 + 0.09 + 0.22 =
        // 0.85.
        float t0 = HEART_FIRST + i * HEART_GAP;
        if (t < t0 || t >= t0 + HEART_LIFE) return -1f;
        return (t - t0) / HEART_LIFE;
    }

    /** Heart scale: pops in with an overshoot, then stays full size. */
    public static float heartSize(float u) {
        // Math.max keeps the outBack start from going negative, so the scale never flips.
        return u < 0.2f ? Math.max(0f, DrawStyle.outBack(u / 0.2f, 2.2f)) : 1f;
    }

    /** Root pose: along the path, banked and flapping, growing to full
     *  size while moving in; after the release a short damped bob. */
    static DrawPose pose(float t) {
        float[] p = new float[3];
        path(t, p);
        if (t < RELEASE) {
            float walk = DrawStyle.inOutSine(DrawStyle.seg(t, ARRIVE, RELEASE));
            // Through() times the carry scale: grows to CARRIED_SIZE via the portal, then from
            // ARRIVE to RELEASE grows from 0.6 to 1; the floor avoids a zero scale.
            float scale = Math.max(0.001f, through(t) * (CARRIED_SIZE + (1f - CARRIED_SIZE) * walk));
            float beat = DrawStyle.sin(2f * (float) Math.PI * flap(t));
            // The bank, tilt and bob fade linearly to 0 by RELEASE, so they meet the bob branch
            // without a jump.
            float a = 1f - DrawStyle.seg(t, ARRIVE, RELEASE);
            return new DrawPose(p[0], p[1] + 0.006f * beat * a, p[2],
                    -25f * a, 15f * a, 6f * beat * a, scale);
        }
        // Damped bob after the release.
        float b = DrawStyle.seg(t, RELEASE, RELEASE + 0.10f);
        // sin(2πb) is 0 at b = 0 and b = 1, and the exp factor damps it, so the bob starts and
        // ends at rest; after RELEASE + 0.10 the pose is exactly at rest.
        float beat = (float) Math.exp(-4f * b) * DrawStyle.sin((float) Math.PI * b * 2f);
        return new DrawPose(0f, -0.025f * beat, 0f,
                8f * beat, 0f, 0f, 1f);
    }

}
