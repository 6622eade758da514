package de.alvera.preiswaechter.draw;

/**
 * Paired motion built from the {@link DrawStyle} primitives, keyed as
 * fractions of the loop.
 *
 * <p>This is pure math: it produces poses and their timing keys. Every pose
 * method returns values for the {@code (time, side)} of one rig; {@code side}
 * only mirrors chirality or picks which rig lags.
 */
public final class PairMoves {
    private static final float PI = (float) Math.PI;

    // ── WHET ────────────────────────────────────────────────────────────
    public static final float WHET_CROSSED = 0.22f;  // blades cross
    public static final float WHET_DONE = 0.68f;     // blades part
    public static final int WHET_STROKES = 2;

    private PairMoves() {}

    /**
     * The strain of the strokes: zero outside the whet window,
     * {@link #WHET_STROKES} full sine cycles inside it.
     */
    public static float stroke(float time) {
        float active = DrawStyle.seg(time, WHET_CROSSED, WHET_DONE);
        // Returning zero at both ends keeps the strain off outside the window, so the pose only
        // trembles between WHET_CROSSED and WHET_DONE.
        if (active <= 0 || active >= 1) return 0;
        // WHET_STROKES * 2 * PI means the sine runs through whole cycles across the window, 4 * PI
        // for two strokes.
        return DrawStyle.sin(WHET_STROKES * 2 * PI * active);
    }

    /**
     * The time of the index-th scrape: the centre of one of four equal
     * slices of the whet window.
     */
    public static float scrape(int index) {
        // Centre of slice index out of four: index 0 gives 0.22 + 0.125 * 0.46 = 0.2775, and index
        // 3 gives 0.22 + 0.875 * 0.46 = 0.6225. The divisor 4 must stay equal to scrapes().
        return WHET_CROSSED + (index + 0.5f) / 4 * (WHET_DONE - WHET_CROSSED);
    }

    /** The number of scrapes. */
    public static int scrapes() {
        // Must match the divisor in scrape(); if one changes without the other, the scrape times
        // no longer cover the whet window evenly.
        return 4;
    }

    static DrawPose whet(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, 0.22f));
        float apart = DrawStyle.outBack(DrawStyle.seg(time, 0.68f, 1), 1.4f);
        // Opposite signs make the two rigs strain against each other instead of moving in step.
        float strain = stroke(time) * (side ? 1 : -1);
        float x = (-0.60f + 0.07f * strain) * dart * (1 - apart);
        float y = (-0.55f * (1 - dart) + 0.16f * dart + 0.07f * strain) * (1 - apart);
        float roll = (-48 + 6 * strain) * dart * (1 - apart);

        // a full turn that unwinds while the blades part
        float spin = time < 0.68f ? 0
                : 360f * (1 - DrawStyle.outCubic(DrawStyle.seg(time, 0.68f, 1)));
        return new DrawPose(x, y, 0, 0, 0, roll + spin, 1);
    }

    // ── GUNSLINGER ──────────────────────────────────────────────────────
    public static final float GUN_LAG = 0.07f;    // the second arm's delay
    public static final float GUN_SPUN = 0.72f;

    /** Click time for each arm; the second one lags by {@link #GUN_LAG}. */
    public static float click(int index) {
        // Index 1 clicks at 0.72 + 0.07 = 0.79; every other index clicks at 0.72.
        return GUN_SPUN + (index == 1 ? GUN_LAG : 0);
    }

    static DrawPose gunslinger(float time, boolean side) {
        // Both rigs get a window 0.93 long. The lagging side is shifted to start at 0.07, so its
        // motion trails by GUN_LAG without being slowed down.
        float t = DrawStyle.seg(time, side ? 0 : GUN_LAG, 1 - (side ? GUN_LAG : 0));
        // rise and clear, spin, then snap back on the settle
        float clear = DrawStyle.outCubic(DrawStyle.seg(t, 0, 0.15f));
        float ease = DrawStyle.inOutSine(DrawStyle.seg(t, 0.10f, 0.68f));
        float settle = DrawStyle.seg(t, 0.68f, 1);
        // two full turns
        float roll = -720f * ease;
        // hammer: one overshooting snap once the spin has finished
        float hammer = DrawStyle.sin(PI * DrawStyle.seg(settle, 0, 0.45f));
        float cock = DrawStyle.outBack(settle, 2.2f);
        // The hammer kick is added only once the spin has fully eased in, so it never disturbs the
        // two turns.
        roll += ease >= 1 ? 22 * hammer * (1 - cock) : 0;

        float y = -0.5f * (1 - clear) + 0.06f * hammer;
        float z = 0.05f * hammer;
        float x = 0.08f * DrawStyle.sin(PI * ease) * (1 - settle);
        return new DrawPose(x, y, z, roll, 0, 0, 1);
    }

    // ── STORM ───────────────────────────────────────────────────────────
    public static final float STORM_CROSSED = 0.16f;
    public static final float STORM_STRIKE = 0.46f;  // the strike
    public static final float STORM_APART = 0.62f;
    public static final float STORM_SETTLED = 0.86f;

    /** The build-up before the strike; zero from the strike on. */
    public static float charge(float time) {
        // Multiplying by zero from STORM_STRIKE on makes the charge drop at once at the strike
        // instead of fading.
        return DrawStyle.outCubic(DrawStyle.seg(time, 0.12f, STORM_STRIKE))
                * (time < STORM_STRIKE ? 1 : 0);
    }

    /** Drops from 1 to 0 over 0.12 of the loop after the strike. */
    public static float strike(float time) {
        if (time < STORM_STRIKE) return 0;
        // Example: at 0.52 this gives 1 - 0.06 / 0.12 = 0.5, and from 0.58 on it stays at 0.
        return Math.max(0, 1 - (time - STORM_STRIKE) / 0.12f);
    }

    /** The arc fading out after the strike. */
    public static float arc(float time) {
        return time < STORM_STRIKE ? 0
                : 1 - DrawStyle.seg(time, 0.58f, 0.82f);
    }

    /** Glows with the charge, flares at the strike, dies slowly. */
    public static float glow(float time) {
        // The charge is capped at 0.7, so only the post-strike term can reach full glow.
        return Math.max(0.7f * charge(time),
                time < STORM_STRIKE ? 0 : 1 - DrawStyle.seg(time, 0.56f, 1));
    }

    static DrawPose storm(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, STORM_CROSSED));
        float charging = charge(time);
        // tremor while charging
        float tremor = 0.012f * charging * DrawStyle.sin(260 * time + (side ? 0 : 1.7f));

        float anglait = DrawStyle.outCubic(DrawStyle.seg(time, STORM_STRIKE, STORM_APART));
        float apart = DrawStyle.outBack(DrawStyle.seg(time, STORM_APART, 0.86f), 1.3f);
        float settle = DrawStyle.inOutSine(DrawStyle.seg(time, STORM_SETTLED, 1));

        float x = (-0.48f * dart + 0.62f * anglait) * (1 - apart)
                + 0.14f * apart * (1 - settle);
        float y = (-0.60f * (1 - dart) + 0.16f * dart + 0.05f * charging
                - 0.32f * anglait) * (1 - apart)
                - 0.06f * apart * (1 - settle)
                + tremor;
        float z = -0.08f * dart * (1 - anglait);
        float roll = (-52 * dart + 40 * anglait) * (1 - apart);
        // one full turn between 0.56 and 0.86
        float spin = 360 * DrawStyle.inOutSine(DrawStyle.seg(time, 0.56f, 0.86f));
        // The % binds to spin alone, before the addition to roll.
        return new DrawPose(x, y, z, 0, 0, roll + spin % 360, 1);
    }

    // ── ORBIT ───────────────────────────────────────────────────────────
    public static final float ORBIT_IN = 0.18f;   // both hands arrive
    public static final float ORBIT_OUT = 0.80f;  // orbit over, hands drop

    private static final float ORBIT_TURNS = 2.5f;

    /** The shared orbit angle, {@link #ORBIT_TURNS} turns over the orbit. */
    public static float orbitAngle(float time) {
        return ORBIT_TURNS * 2 * PI * DrawStyle.inOutSine(
                DrawStyle.seg(time, 0.10800001f, ORBIT_OUT));
    }

    /** Fades in as the hands arrive and out before they drop. */
    public static float orbitGlow(float time) {
        return DrawStyle.seg(time, 0.09f, ORBIT_IN)
                * (1 - DrawStyle.seg(time, 0.75f, 0.90000004f));
    }

    static DrawPose orbit(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, ORBIT_IN));
        float apart = DrawStyle.outBack(DrawStyle.seg(time, ORBIT_OUT, 1), 1.3f);
        float angle = orbitAngle(time);

        float apex = 0.13f * dart * (1 - apart);
        float x = -0.56f * dart * (1 - apart) + apex * (float) Math.cos(angle);
        // The sign flip mirrors the vertical part of the orbit, so the two hands circle in
        // opposite directions.
        float y = (-0.50f * (1 - dart) + 0.04f * dart) * (1 - apart)
                + (side ? 1 : -1) * apex * DrawStyle.sin(angle);
        // the wrist turns with the orbit
        float spin = (-35 + 18 * DrawStyle.sin(angle)) * dart * (1 - apart);
        return new DrawPose(x, y, 0, 0, 0, spin, 1);
    }

    // ── CLAP ────────────────────────────────────────────────────────────
    public static final float[] CLANGS = {0.30f, 0.52f};
    private static final float CLAP_UP = 0.18f;
    private static final float CLAP_BACK = 0.62f;
    public static final float DANCE_IN = 0.12f;
    public static final float DANCE_OUT = 0.84f;

    static DrawPose clap(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, CLAP_UP));
        float apart = DrawStyle.outBack(DrawStyle.seg(time, CLAP_BACK, 1), 1.5f);

        // each clang: a quick in-and-out squeeze
        float clang = 0;
        for (float beat : CLANGS) {
            // Each clang lasts from 0.08 before its beat to 0.08 after it. For 0.30 that is 0.22
            // to 0.38, which ends before the 0.44 start of the next one.
            float strike = DrawStyle.seg(time, beat - 0.08f, beat + 0.08f);
            if (strike <= 0 || strike >= 1) continue;
            // The squeeze closes during the first half of the window and opens again during the
            // second.
            float shut = strike < 0.5f
                    ? DrawStyle.inOutSine(strike * 2)
                    : 1 - DrawStyle.outCubic((strike - 0.5f) * 2);
            // Taking the maximum keeps the squeeze continuous if clang windows are moved so that
            // they overlap.
            clang = Math.max(clang, shut);
        }

        float x = (-0.40f - 0.13f * clang) * dart * (1 - apart);
        float y = (-0.55f * (1 - dart) + 0.10f * dart + 0.03f * clang) * (1 - apart);
        float roll = (-38 - 10 * clang) * dart * (1 - apart);
        float drei60 = time < CLAP_BACK ? 0
                : 360 * (1 - DrawStyle.outCubic(DrawStyle.seg(time, CLAP_BACK, 1)));
        return new DrawPose(x, y, 0, 0, 0, roll + drei60, 1);
    }

    // ── DANCE ───────────────────────────────────────────────────────────
    /** Progress through the dance window, zero outside it. */
    public static float dance(float time) {
        float active = DrawStyle.seg(time, DANCE_IN, DANCE_OUT);
        // Zero at both ends of the window, like stroke(), so anything driven by the dance rests
        // outside it.
        if (active <= 0 || active >= 1) return 0;
        return active;
    }

    static DrawPose mirror(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, DANCE_IN));
        float apart = DrawStyle.inOutSine(DrawStyle.seg(time, DANCE_OUT, 1));
        // two full sway cycles across the dance window
        float stroll = 4 * PI * DrawStyle.inOutSine(DrawStyle.seg(time, DANCE_IN, DANCE_OUT));
        float x = (-0.42f + 0.15f * DrawStyle.sin(stroll)) * dart * (1 - apart);
        float y = (-0.50f * (1 - dart) + 0.06f * dart
                + 0.11f * DrawStyle.sin(2 * stroll) * dart) * (1 - apart);
        float roll = 35 * DrawStyle.sin(stroll) * dart * (1 - apart);
        // a lean running slightly ahead of the sway
        float swap = 25 * DrawStyle.sin(stroll + 1) * dart * (1 - apart);
        return new DrawPose(x, y, 0, 0, swap, roll, 1);
    }

    /** The two wing beats. */
    public static final float[] BEATS = {0.42f, 0.70f};

    // ── WINGS ───────────────────────────────────────────────────────────
    public static final float FLAME_LIT = 0.22f;
    public static final float FLAME_APART = 0.62f;

    static DrawPose wings(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, 0.28f));
        float apart = DrawStyle.outBack(DrawStyle.seg(time, 0.74f, 1), 1.6f);

        // flap: fold down into the first beat, up again, down into the second
        float lifting = dart * (1 - 0.8f * DrawStyle.inOutSine(
                DrawStyle.seg(time, 0.32f, BEATS[0])))
                + 0.8f * DrawStyle.inOutSine(DrawStyle.seg(time, BEATS[0], 0.58f))
                * (1 - DrawStyle.inOutSine(DrawStyle.seg(time, 0.60f, BEATS[1])));
        float flap = lifting * (1 - apart);

        float x = -0.06f * flap - 0.10f * (1 - flap) * dart * (1 - apart);
        float y = -0.55f * (1 - dart) + 0.06f * flap - 0.04f * (1 - flap) * dart * (1 - apart);
        float roll = -10 * flap;                        // dip to the beat
        float wave = 55 * flap - 18 * (1 - flap) * dart * (1 - apart);
        return new DrawPose(x, y, 0, roll, 0, wave, 1);
    }

    /** Lights up quickly, fades out slowly over the end of the loop. */
    public static float flame(float time) {
        return DrawStyle.outCubic(DrawStyle.seg(time, 0.08f, FLAME_LIT))
                * (1 - DrawStyle.seg(time, 0.72f, 1));
    }

    // ── TWIN FLAME ──────────────────────────────────────────────────────
    static DrawPose twinFlame(float time, boolean side) {
        float dart = DrawStyle.outCubic(DrawStyle.seg(time, 0, FLAME_LIT));
        float puff = DrawStyle.outBack(DrawStyle.seg(time, 0.62f, 1), 1.3f);

        // three quarters of a turn between lighting and the puff
        float turn = 1.5f * PI * DrawStyle.inOutSine(DrawStyle.seg(time, FLAME_LIT, 0.62f));
        // a small flutter after lighting
        float flutter = 0.04f * DrawStyle.sin(turn * 2);

        float x = (-0.46f + 0.06f * DrawStyle.sin(turn)) * dart * (1 - puff);
        float y = (-0.55f * (1 - dart) + 0.18f * dart + flutter) * (1 - puff);
        float z = -0.06f * dart * (1 - puff);           // cupping forward
        float roll = -50 * dart * (1 - puff);
        // one and a half turns unwinding during the puff
        float spin = time < 0.62f ? 0 : -540 * (1 - DrawStyle.outCubic(DrawStyle.seg(time, 0.62f, 1)));
        return new DrawPose(x, y, z, 0, 0, roll + spin, 1);
    }
}
