package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Arsenal show: a cat carries a letter to the player, sits down, tosses the letter and then
 * walks off again.
 *
 * The cat walks along cubic Bezier paths (way parameter in [0,1]) with its own easing: IN
 * (towards the player) and OUT (away from the player) are separate paths. Waypoints are
 * player-local (s, f).
 */
public final class CatCourier implements ArsenalShow {

    public static final CatCourier SHOW = new CatCourier();
    public static final int MILLIS = 7400;

    // ---- choreography seconds ----
    public static final float ENTER = 0.35f;      // starts walking
    public static final float ARRIVE = 2.75f;     // reaches the player
    public static final float SIT = 3.00f;
    public static final float PURR = 3.10f;
    public static final float TOSS = 4.35f;       // letter leaves the back
    public static final float HANDOVER = 4.60f;
    public static final float REFORM = 5.30f;
    public static final float LEAVE = 5.45f;
    public static final float GONE = 7.00f;

    /** Control points of the approach path. */
    private static final float[][] IN =
            {{5.4f, 7.0f}, {4.8f, 2.8f}, {0.8f, 4.4f}, {0.0f, 2.3f}};
    /** Control points of the departure path. */
    private static final float[][] OUT =
            {{0.0f, 2.3f}, {-1.2f, 3.2f}, {-3.0f, 3.0f}, {-5.8f, 5.0f}};

    public record Print(float s, float f, float way, float at) {}

    /** Paw prints alternating left and right, stamped along the approach path. */
    public static final List<Print> PRINTS;

    private static final Cue[] CUES;

    static {
        List<Print> prints = new ArrayList<>();
        int i = 0;
        // Stamps a print every 0.075 of the path parameter from 0.03 up to below 0.97, which gives
        // 13 prints, w = 0.03, 0.105, ..., 0.93.
        for (float w = 0.03f; w < 0.97f; w += 0.075f) {
            float[] pt = bezier(IN, w);
            float[] d = bezierWay(IN, w);
            // atan2(s, f) measures the heading from the f axis, the same convention cat() uses for
            // its yaw.
            double yaw = Math.atan2(d[0], d[1]);
            // Even-indexed prints go to one side and odd ones to the other, 0.13 off the path, so
            // the track alternates.
            float side = (i % 2 == 0 ? -1 : 1) * 0.13f;
            // Moves the print sideways, square to the heading. The time uses walked(), and its
            // exponent 0.625 makes prints near the start come faster.
            prints.add(new Print(pt[0] + (float) Math.cos(yaw) * side,
                    pt[1] - (float) Math.sin(yaw) * side, (float) yaw,
                    ENTER + 2.40f * walked(w)));
            i++;
        }
        // Published unmodifiable, so callers cannot change the shared print list.
        PRINTS = List.copyOf(prints);
        // Must run after the print loop; both depend only on the static constants above.
        CUES = buildCues();
    }

    private CatCourier() {}

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }

    /**
     * Same value for every call; it does not depend on time.
     */
    @Override public float spin() { return 0.5f; }

    /** All sound cues, sorted by time. */
    @Override public Cue[] cues() { return CUES; }

    // ---- geometry: cubic Bezier (player-local) + eased motion ----

    /** Point on a cubic Bezier (s, f). */
    private static float[] bezier(float[][] p, float w) {
        // Bernstein weights; they always add up to 1, so w = 0 gives p[0] and w = 1 gives p[3].
        float u = 1 - w, a = u * u * u, b = 3 * u * u * w, c = 3 * u * w * w, d = w * w * w;
        return new float[]{
                a * p[0][0] + b * p[1][0] + c * p[2][0] + d * p[3][0],
                a * p[0][1] + b * p[1][1] + c * p[2][1] + d * p[3][1]};
    }

    /** Derivative (way-direction) at w — the cat's heading. */
    private static float[] bezierWay(float[][] p, float w) {
        float u = 1 - w;
        return new float[]{
                3 * u * u * (p[1][0] - p[0][0]) + 6 * u * w * (p[2][0] - p[1][0]) + 3 * w * w * (p[3][0] - p[2][0]),
                3 * u * u * (p[1][1] - p[0][1]) + 6 * u * w * (p[2][1] - p[1][1]) + 3 * w * w * (p[3][1] - p[2][1])};
    }

    /** Walking progress ease used to time the paw prints. */
    private static float walked(float w) { return 1 - (float) Math.pow(1 - w, 0.625); }

    /** Path-traversal ease for the approach: decelerates towards the player. */
    private static float way(float w) { return 1 - (float) Math.pow(1 - w, 1.6); }

    /** Visibility window of the whole show. */
    public static float present(float t) {
        // Fades in from 0.15 to 0.65 and out from 6.4 to 6.8.
        return Ease.window(t, ENTER - 0.2f, 0.65f, 6.4f, 6.8f);
    }

    /**
     * [s, f, yaw°, walk-phase, opacity]. Approach and departure are separate Bezier paths; yaw
     * turns the short way between the path direction and 180°. Opacity drops to zero on arrival
     * and comes back once the cat leaves.
     */
    public static float[] cat(float t) {
        if (t < LEAVE) {
            float a = Ease.seg(t, ENTER, ARRIVE);
            float w = way(a);
            float[] pos = bezier(IN, w);
            // Capped at 0.98, close to the path end where the derivative of IN is nearly flat, so
            // the heading stays steady.
            float[] dir = bezierWay(IN, Math.min(w, 0.98f));
            float pointed = (float) Math.toDegrees(Math.atan2(dir[0], dir[1]));
            // Over ARRIVE-0.3 to SIT the yaw swings from the path heading round to 180 degrees,
            // facing back along f.
            float yaw = shortest(pointed, 180f, Ease.inOutSine(Ease.seg(t, ARRIVE - 0.3f, SIT)));
            // Full opacity until a > 2/3, then fades linearly to 0 at arrival and stays 0 until
            // LEAVE.
            float op = t < ARRIVE ? Math.min(1f, (1 - a) * 3f) : 0f;
            // Walk phase keeps running through the sitting stretch, so the gait goes on without a
            // jump when the cat leaves.
            return new float[]{pos[0], pos[1], yaw, (t - ENTER) * 7.5f, op};
        }
        // Leaving runs from LEAVE to 6.8, which is also where present() reaches zero.
        float r = Ease.seg(t, LEAVE, 6.8f);
        float rr = Ease.inOutSine(r);
        float[] pos = bezier(OUT, rr);
        // heading is floored so the derivative at the very start still gives a direction
        float[] dir = bezierWay(OUT, Math.max(rr, 0.02f));
        float pointed = (float) Math.toDegrees(Math.atan2(dir[0], dir[1]));
        float yaw = shortest(180f, pointed, Ease.seg(t, LEAVE, LEAVE + 0.35f));
        // Comes back to full opacity within the first sixth of the departure.
        float op = Math.min(1f, r * 6f);
        return new float[]{pos[0], pos[1], yaw, (t - ENTER) * 7.5f, op};
    }

    /** Interpolates from {@code from} towards {@code to} along the shorter way round. */
    private static float shortest(float from, float to, float u) {
        // Wraps the difference into [-180, 180). From 170 to -170 gives d = 20, not -340.
        float d = ((to - from) % 360f + 540f) % 360f - 180f;
        return from + d * u;
    }

    /** How much the cat is sitting. */
    public static float sitting(float t) {
        // Rises over SIT-0.3 to SIT and falls away over LEAVE-0.15 to REFORM+0.2, which overlaps
        // the start of the walk off.
        return Ease.window(t, SIT - 0.3f, SIT, LEAVE - 0.15f, REFORM + 0.2f);
    }

    /**
     * Head pose while sitting: a glance back, a swaying follow motion and a look up at the toss.
     * [outlook°, nod°].
     */
    public static float[] look(float t) {
        float seat = Ease.window(t, SIT - 0.1f, SIT + 0.1f, LEAVE - 0.9f, LEAVE);
        float glance = 28f * seat;
        // The sway is switched on only over about 3.4 to 4.2 seconds, and its phase is counted
        // from PURR.
        float follow = 18f * Ease.window(t, 3.3999999f, 3.6999998f, 3.9499998f, 4.2f)
                * Ease.sin((t - PURR) * 3f);
        glance += 25f * Ease.impulse(t, TOSS, 1f, 0.35f);       // looks up at the toss
        return new float[]{glance, follow};
    }

    // ---- the letter prop ----

    /** The letter rides on the back until the toss. */
    public static boolean carrying(float t) { return t < TOSS; }

    /** Toss height, rising between the toss and the handover. */
    public static float tossed(float t) { return 1.1f * Ease.outCubic(Ease.seg(t, TOSS, HANDOVER)); }

    /** Fade of a print (0.15s appearing, lingering, then dissolving). */
    public static float print(Print p, float t) {
        // The print appears 0.15 s after its stamp time, holds until 1.6 s and has dissolved by
        // 3.2 s.
        return Ease.window(t, p.at(), p.at() + 0.15f, p.at() + 1.6f, p.at() + 3.2f);
    }

    // ---- contract ----
    @Override public float shake(float t) { return 0f; }
    /**
     * The flash lands at 4.4, just after TOSS, in time with the pop.
     */
    @Override public float flash(float t) { return Ease.flash(t, 4.4f, 0.12f, 0.5f); }
    @Override public int flashColor() { return 0xFFE8F0; }
    @Override public float veil(float t) { return 0f; }
    @Override public int veilColor() { return 0x000000; }

    // ---- audio ----

    private static Cue[] buildCues() {
        List<Cue> c = new ArrayList<>();
        c.add(Cue.at(0.05f, "block/amethyst/shimmer", 1.6f, 0.50f));
        // chime arpeggio while the cat walks in
        float[] fall = {1.50f, 1.78f, 2.00f, 1.78f, 1.50f, 1.78f, 2.00f};
        // One chime every 0.30 s from ENTER; 7 notes fill 0.35 to 2.15, ahead of ARRIVE.
        for (int i = 0; i < fall.length; i++) c.add(Cue.at(ENTER + 0.30f * i, "note/icechime", fall[i], 0.18f));
        c.add(Cue.at(0.75f, "mob/cat/meow1", 1.15f, 0.60f));
        c.add(Cue.at(SIT, "mob/cat/purreow1", 1.10f, 0.60f));
        c.add(Cue.at(PURR + 0.20f, "mob/cat/purr1", 1.00f, 0.80f));
        c.add(Cue.at(4.0f, "mob/cat/purr2", 1.00f, 0.70f));
        // toss
        c.add(Cue.at(4.25f, "mob/cat/meow3", 1.30f, 0.60f));
        c.add(Cue.at(TOSS, "random/pop", 1.20f, 0.60f));
        c.add(Cue.at(TOSS + 0.05f, "block/amethyst/resonate2", 1.60f, 0.50f));
        c.add(Cue.at(5.0f, "note/bell", 1.50f, 0.30f));
        // exit
        c.add(Cue.at(LEAVE + 0.2f, "mob/cat/meow2", 1.25f, 0.50f));
        c.add(Cue.at(GONE - 0.5f, "block/amethyst/shimmer", 1.80f, 0.50f));
        // Cues are added out of time order (the meow at 4.25 comes after TOSS-based ones), so
        // sorting keeps the promise that cues() is sorted by time.
        c.sort(Comparator.comparingDouble(Cue::at));
        return c.toArray(new Cue[0]);
    }
}
