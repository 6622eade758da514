package de.alvera.preiswaechter.draw;

import de.alvera.preiswaechter.draw.arsenal.Ease;

/** Pose math for the paired tricks: scissors, boomerang, drumroll, swap,
 *  windmill and clockwork. Pure params */
public final class PairTricks {
    private PairTricks() {}

    /** how far the grip sits below the hand pose */
    private static final float GRIP_DOWN = 0.18f;

    /** rotate a hand pose about the grip point so the grip stays planted
     *  while the tool turns, with `length` scaling the lever */
    static DrawPose aboutGrip(float px, float py, float pz,
                              float yaw, float pitch, float roll,
                              float length) {
        // Each offset term is cancelled by the -GRIP_DOWN shift when length is 1, so with all
        // angles zero the result sits exactly at (px, py, pz). Angles are turned to radians once
        // and reused by every term below.
        double ay = Math.toRadians(yaw), ap = Math.toRadians(pitch),
            ar = Math.toRadians(roll);
        // grip offset turned by roll and yaw, then swung by pitch
        double rx = GRIP_DOWN * Math.sin(ar);
        double ry = -GRIP_DOWN * Math.cos(ar) * Math.cos(ay);
        double rz = -GRIP_DOWN * Math.cos(ar) * Math.sin(ay);
        // Pitch swings the offset in the x/z plane only. The y part keeps its roll and yaw value.
        double lx = rx * Math.cos(ap) + rz * Math.sin(ap);
        double lz = -rx * Math.sin(ap) + rz * Math.cos(ap);
        return new DrawPose(px - length * (float) lx,
            py - GRIP_DOWN - length * (float) ry,
            pz - length * (float) lz, yaw, pitch, roll, length);
    }

    /** a decaying pulse starting at `at`, cut off after five decay times */
    private static float knock(float t, float at, float decay) {
        // The cut-off drops the pulse to 0 from exp(-5), about 0.007, so the jump is not visible.
        // With decay 0.025 the pulse spans 0.125 of the timeline.
        return t < at || t > at + 5 * decay
            ? 0 : (float) Math.exp(-(t - at) / decay);
    }

    /** timeline phases of the two snips */
    public static final float[] SNIPS = {0.38f, 0.58f};
    public static final float SNIP_OPEN = 0.20f;
    private static final float MIDDLE = -0.56f;
    private static final float TOOL_OUT = 0.07f;

    /** time the blades take to snap shut before each snip */
    private static final float SNAP = 0.055f;

    /** blade openness 1 = wide, 0 = snipped closed */
    public static float blades(float t) {
        // The phases must stay in order, with the rebound that ends at s1 + 0.03 finishing before
        // s2 - SNAP (0.41 vs 0.525). Neighbouring segments meet at the same openness: 0.85, then
        // 1, then 0.
        float s1 = SNIPS[0], s2 = SNIPS[1];
        if (t < SNIP_OPEN)
            return 0.85f * Ease.outCubic(t / SNIP_OPEN);
        if (t < s1 - SNAP)
            return 0.85f + 0.15f * Ease.inOutSine(
                Ease.seg(t, SNIP_OPEN, s1 - SNAP));
        if (t < s1) { // snap shut at the first snip
            float u = Ease.seg(t, s1 - SNAP, s1);
            return 1 - u * u;
        }
        if (t < s2 - SNAP) { // small rebound, then reopen
            float m = Ease.seg(t, s1, s1 + 0.03f);
            return 0.10f * Ease.sin((float) Math.PI * m)
                + Ease.inOutSine(Ease.seg(t, s1 + 0.03f, s2 - SNAP));
        }
        if (t < s2) { // snap shut at the second snip
            float u = Ease.seg(t, s2 - SNAP, s2);
            return 1 - u * u;
        }
        // After the second snip only the rebound is added, so the blades stay closed.
        return 0.10f *
            Ease.sin((float) Math.PI * Ease.seg(t, s2, s2 + 0.03f));
    }

    public static final float SNIP_PART = 0.70f;

    /** the scissors: come into the hand, snip twice, fan out, fold away */
    static DrawPose scissors(float t, boolean right) {
        float in = Ease.outCubic(Ease.seg(t, 0.00f, 0.20f));
        float fold = Ease.outBack(Ease.seg(t, 0.76f, 1.00f), 1.2f);
        // fan: eases out a little after each snip
        float fan = 0.50f * Ease.inOutSine(
            Ease.seg(t, SNIPS[0] + 0.02f, SNIPS[0] + 0.14f))
            + 0.50f * Ease.inOutSine(Ease.seg(t, SNIPS[1] + 0.02f,
            SNIPS[1] + 0.10f));
        // tsk: a short knock at each snip
        float tsk = knock(t, SNIPS[0], 0.025f) + knock(t, SNIPS[1], 0.025f);
        // This pulse spans 0.70 to 0.88 and overlaps the fold, which starts at 0.76.
        float scale = Ease.sin((float) Math.PI * Ease.seg(t, 0.70f, 0.88f));
        float open = blades(t);
        // Every offset and angle is scaled by a, so they all shrink together as fold grows.
        float a = 1 - fold;
        return new DrawPose(-0.645f * in * a,
            (-0.55f * (1 - in) + 0.3f * in + 0.06f * fan
                - 0.025f * tsk) * a,
            (-0.04f * in - 0.14f * fan + 0.02f * tsk) * a,
            -16 * in * a, 0, (-4 - 40 * open - 30 * scale) * in * a, 1);
    }

    /** catch phases, right hand first, then left */
    private static final float[] CAUGHT = {0.76f, 0.87f};
    public static final float THROW = 0.12f;
    private static final float THROW_LAG = 0.05f;

    /**
     * Only 0 (right) or 1 (left) are valid indexes.
     */
    public static float caught(int right0left1) {
        return CAUGHT[right0left1];
    }

    public static float loop(float t, boolean right) {
        // The right hand flies from 0.12 to 0.76 and the left from 0.17 to 0.87.
        float s = right ? 0f : THROW_LAG;
        return Ease.seg(t, THROW + s, CAUGHT[right ? 0 : 1]);
    }

    /** whether the boomerang is out of the hand */
    public static boolean flying(float t, boolean right) {
        float l = loop(t, right);
        return l > 0.04f && l < 0.96f;
    }

    /** the boomerang: thrown out, one spinning loop, shake at the catch */
    static DrawPose boomerang(float t, boolean right) {
        float in = Ease.outCubic(Ease.seg(t, 0f, 0.10f));
        float rel = Ease.sin((float) Math.PI * Ease.seg(t, 0.02f, 0.16f));
        float l = loop(t, right);
        float ce = CAUGHT[right ? 0 : 1];
        float shake = Ease.sin((float) Math.PI
            * Ease.seg(t, ce, ce + 0.10f));
        float wind = 2 * (float) Math.PI * l;
        float sw = Ease.sin((float) Math.PI * l);
        // Over one loop x starts and ends at 0 and reaches -0.9 at the halfway point.
        float x = 0.75f * Ease.sin(wind)
            - 0.90f * (1 - Ease.cos(wind)) / 2;
        // The yaw of -1440 gives four full spins per loop. Pitch rises over the first 12% of the
        // loop and falls over the last 15%.
        return new DrawPose(x + 0.06f * rel,
            -0.55f * (1 - in) + (right ? 0.75f : 0.15f) * sw
                + 0.04f * rel - 0.06f * shake,
            -(right ? 2.2f : 1.9f) * sw
                + 0.05f * rel + 0.04f * shake,
            -1440 * l + 14 * rel + 12 * shake, 75 * Ease.inOutSine(
            Ease.seg(l, 0f, 0.12f)) * (1 - Ease.inOutSine(Ease.seg(l, 0.85f,
            1f))), 0, 1);
    }

    /** drum beat phases per hand */
    public static final float[] BEATS_RIGHT =
        {0.2f, 0.32f, 0.415f, 0.49f, 0.55f, 0.60f};
    public static final float[] BEATS_LEFT =
        {0.26f, 0.37f, 0.455f, 0.52f, 0.575f, 0.623f};
    public static final float DRUM_IN = 0.15f;
    public static final float DRUM_RAISE = 0.645f;
    public static final float CRASH = 0.77f;
    public static final float DRUM_HOME = 0.85f;

    /** glow at the crash, fading out */
    public static float crashGlow(float t) {
        return t < CRASH ? 0 : 1 - Ease.seg(t, CRASH, CRASH + 0.14f);
    }

    /** drum stroke strength: each beat swells in, hits, then decays;
     *  later beats are weaker */
    public static float stroke(float t, boolean right) {
        float[] beats = right ? BEATS_RIGHT : BEATS_LEFT;
        float m = 0;
        for (int i = 0; i < beats.length; i++) {
            // Each window spans the gap to the next beat; the last beat has no next one and uses w
            // instead. For right beat 0 the window runs from 0.152, hits at 0.2 and decays by
            // 0.272.
            float w = 0.05f, len = i + 1 < beats.length
                ? beats[i + 1] - beats[i] : w;
            // Strength falls linearly from 1 at the first beat to 0.6 at the last.
            float strength = 1 - 0.4f * i / (beats.length - 1);
            // swell from a rest to the onset, then decay away
            float swell = beats[i] - 0.4f * len, end = beats[i] + 0.6f * len;
            if (t > swell && t < end) {
                float u = t < beats[i]
                    ? Ease.seg(t, swell, beats[i]) : 0; // ramp up to the hit
                float v = t < beats[i]
                    ? u * u
                    : 1 - Ease.outCubic(Ease.seg(t, beats[i], end));
                // Neighbouring windows overlap, so the strongest one wins.
                m = Math.max(m, strength * v);
            }
        }
        return m;
    }

    /** the drum: come in, strokes, raise, crash, fold away */
    static DrawPose drumroll(float t, boolean right) {
        float in = Ease.outCubic(Ease.seg(t, 0f, 0.15f));
        // Each coordinate mixes three stages: base pose, then the raise target, then the slam
        // target. Raise runs from 0.645 to 0.73 and slam from 0.73 to CRASH.
        float rise = Ease.inOutSine(Ease.seg(t, DRUM_RAISE, DRUM_RAISE + 0.085f));
        // the crash: an accelerating drop
        float slam = Ease.seg(t, DRUM_RAISE + 0.085f, CRASH);
        slam *= slam;
        float fold = Ease.inOutSine(Ease.seg(t, DRUM_HOME, 1.00f));
        // knock is 0 before CRASH, so this oscillation, with a period of 0.022, only sounds after
        // the crash.
        float poke = knock(t, CRASH, 0.035f) * Ease.sin(
            2 * (float) Math.PI * (t - CRASH) / 0.022f);
        float roll = stroke(t, right);
        float a = 1 - fold;
        return aboutGrip(Ease.mix(Ease.mix(-0.26f * in, -0.14f, rise), -0.10f, slam) * a,
            Ease.mix(Ease.mix(-0.55f * (1 - in) + 0.05f * in - 0.03f * roll,
                0.18f, rise), 0.28f, slam) * a,
            Ease.mix(Ease.mix(-0.06f * in, -0.02f, rise), -0.08f, slam) * a,
            Ease.mix(Ease.mix((-66 - 56 * roll) * in, -5, rise), -92, slam) * a,
            0,
            (Ease.mix(Ease.mix(6 * in, -16, rise), -55, slam) + 6 * poke) * a, 1);
    }

    /** distance between the hands */
    private static final float HANDS = 1.12f;
    private static final float[] SWAP_CAUGHT = {0.72f, 0.78f};
    public static final float SWAP_TOSS = 0.3f;
    private static final float SWAP_LAG = 0.025f;

    public static float swapCaught(int right0left1) {
        return SWAP_CAUGHT[right0left1];
    }

    /** toss progress, the left hand slightly later */
    public static float toss(float t, boolean right) {
        return Ease.seg(t, SWAP_TOSS + (right ? 0 : SWAP_LAG),
            SWAP_CAUGHT[right ? 0 : 1]);
    }

    static DrawPose swap(float t, boolean right) {
        float in = Ease.outCubic(Ease.seg(t, 0.00f, 0.16f));
        float open = Ease.sin((float) Math.PI
            * Ease.seg(t, 0.17f, SWAP_TOSS + 0.02f)); // swing out to the side
        float toss = toss(t, right);          // 0 side, 1 receiving hand
        float ce = SWAP_CAUGHT[right ? 0 : 1];
        float shake = Ease.sin((float) Math.PI * Ease.seg(t, ce, ce + 0.12f));
        // Side moves from -HANDS at the start of the toss to 0 at the catch.
        float side = -HANDS * (1 - toss);
        float y = -0.55f * (1 - in) - 0.07f * open
            // the toss arc
            + 4 * (right ? 0.6f : 0.4f) * toss * (1 - toss)
            - 0.07f * shake;
        float fwd = (right ? -0.28f : 0.03f) * Ease.sin(
            (float) Math.PI * toss) + 0.04f * shake;
        float roll = -360 * Ease.inOutSine(toss);
        return new DrawPose(side, y, fwd, 10 * open + 8 * shake, 0, roll, 1);
    }

    /** windmill spin angle in degrees: three full turns between MILL_UP
     *  and MILL_STOP */
    public static float millAngle(float t) {
        // The literals 0.20, 0.78 and 3 turns must stay equal to MILL_UP, MILL_STOP and
        // MILL_TURNS. millPass and millSpeed rely on them.
        return 3 * 360 * Ease.inOutSine(Ease.seg(t, 0.20f, 0.78f));
    }

    public static final float MILL_UP = 0.20f;
    public static final float MILL_STOP = 0.78f;
    private static final float MILL_TURNS = 3f;

    /** number of half turns of the windmill */
    public static int millPasses() {
        return Math.round(2 * MILL_TURNS);
    }

    /** timeline phase at which the given half turn is reached */
    public static float millPass(int crossing) {
        // u is the fraction of the spin done, and acos(1 - 2u)/π solves (1 - cos πs)/2 = u for s.
        // Crossing 3 of 6 gives u = 0.5 and phase 0.49. It is only valid for 0..millPasses();
        // beyond that acos gives NaN.
        float u = crossing / (2 * MILL_TURNS);
        return MILL_UP + (float) (Math.acos(1 - 2 * u) / Math.PI)
            * (MILL_STOP - MILL_UP);
    }

    /** sine speed envelope over the whole spin */
    public static float millSpeed(float t) {
        float s = Ease.seg(t, MILL_UP, MILL_STOP);
        return s <= 0f || s >= 1f ? 0f : Ease.sin((float) Math.PI * s);
    }

    /** right hand position the clock hub is placed from */
    private static final float[] RIGHT_HAND = {0.56f, -0.52f, -0.72f};

    /** clockwork timeline: the hands tick round to twelve */
    public static final float CLOCK_UP = 0.13f;
    public static final float TWELVE = 0.74f;
    public static final float CLOCK_DONE = 0.84f;
    private static final int CLOCK_TICKS = 33;
    // dial angles in degrees
    private static final float MINUTE_FROM = 90, MINUTE_RUN = 990,
        HOUR_FROM = 277.5f, HOUR_RUN = 82.5f;
    public static final float HOUR_SIZE = 0.72f;
    private static final float HUB_Y = 0.50f, HUB_Z = -0.70f;
    public static final float MINUTE_REACH = 0.64f;

    public static int ticks() {
        return CLOCK_TICKS;
    }

    public static float tick(int i) {
        // This inverts clockRun's q = r²·CLOCK_TICKS, so tick i is the phase where q reaches i.
        // Tick 0 is at 0.13 and tick 33 at TWELVE.
        return CLOCK_UP + (float) Math.sqrt(i / (float) CLOCK_TICKS)
            * (TWELVE - CLOCK_UP);
    }

    /** how far round the dial (0→1): the ticks quicken toward twelve */
    public static float clockRun(float t) {
        float r = Ease.seg(t, CLOCK_UP, TWELVE);
        // q counts ticks passed and quickens as r² grows. For example r = 0.5 gives q = 8.25, so n
        // = 8.
        float q = r * r * CLOCK_TICKS;
        int n = (int) Math.floor(q);
        if (n >= CLOCK_TICKS) return 1f;
        // each tick hops with an overshoot that shrinks toward twelve
        float engage = 1f - (0.35f + 0.65f * r * r);
        float wind = Ease.outBack(Ease.seg(q - n, engage, 1f),
            2.2f * (1f - r) * (1f - r));
        return (n + wind) / CLOCK_TICKS;
    }

    /** progress while the hands are running, 0 otherwise */
    public static float racing(float t) {
        return t <= CLOCK_UP || t >= TWELVE
            ? 0 : Ease.seg(t, CLOCK_UP, TWELVE);
    }

    public static float minuteAngle(float t) {
        // 90 + 990 = 1080 lands on a whole turn. The hour hand's 82.5 is 990/12 and ends at 360,
        // so both hands meet at twelve.
        return MINUTE_FROM + MINUTE_RUN * clockRun(t);
    }

    public static float hourAngle(float t) {
        return HOUR_FROM + HOUR_RUN * clockRun(t);
    }

    public static float clockHeld(float t) {
        // The literals 0.13 and 0.84 match CLOCK_UP and CLOCK_DONE.
        return Ease.outCubic(Ease.seg(t, 0.00f, 0.13f))
            * (1 - Ease.inOutSine(Ease.seg(t, 0.84f, 1.00f)));
    }

    /** how far the clock face is shown */
    public static float clockFace(float t) {
        return Ease.inOutSine(Ease.seg(t, 0.06f, 0.18f))
            * (1 - Ease.inOutSine(Ease.seg(t, 0.79f, 0.88f)));
    }

    /** flash when the hands reach twelve, fading out */
    public static float twelveFlash(float t) {
        return t < TWELVE ? 0 : 1 - Ease.seg(t, TWELVE, TWELVE + 0.12f);
    }

    /** the clock hub position */
    public static float[] clockHub() {
        // This works out to (0, -0.02, -1.42). A new array is built on each call.
        return new float[] {RIGHT_HAND[0] + MIDDLE, RIGHT_HAND[1] + HUB_Y,
            RIGHT_HAND[2] + HUB_Z};
    }

    static DrawPose clockwork(float t, boolean right) {
        float in = Ease.outCubic(Ease.seg(t, 0.00f, 0.13f));
        float fly = Ease.inOutSine(Ease.seg(t, 0.84f, 1.00f));
        float face = in * (1 - fly);
        float run = clockRun(t);
        // a short shake when twelve strikes
        float buzz = Ease.sin(2 * (float) Math.PI * (t - TWELVE) / 0.018f);
        return aboutGrip(MIDDLE * face,
            -0.55f * (1 - in) * (1 - fly) + 0.50f * face,
            (-0.7f + (right ? 0f : 0.03f)) * face,
            // right turns with the minute hand, left against it with the
            // hour hand
            (right ? 70 * in + MINUTE_RUN * run + 20 * fly
                : 62.5f * in - HOUR_RUN * run
            + 20 * fly) + 3 * knock(t, TWELVE, 0.03f) * buzz,
            90 * face, 0, right ? 1 : 1 - (1 - HOUR_SIZE) * face);
    }

    /** the windmill: spins the tool, opposite ways per hand */
    static DrawPose windmill(float t, boolean right) {
        float gather = Ease.outCubic(Ease.seg(t, 0.00f, 0.20f));
        float trick = Ease.inOutSine(Ease.seg(t, 0.78f, 1.00f));
        float q = gather * (1 - trick);
        float spin = millAngle(t);
        // The right hand negates the spin so the two hands turn opposite ways.
        spin = right ? -spin : spin;
        return new DrawPose(MIDDLE * q, -0.55f * (1 - gather)
            * (1 - trick) + 0.3f * q, (right ? -0.40f : -0.36f) * q,
            25 * q + spin, 90 * q, 0, 1);
    }
}
