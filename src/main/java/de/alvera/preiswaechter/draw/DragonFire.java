package de.alvera.preiswaechter.draw;

/**
 * Das Drachenfeuer: der Drache holt Luft, sein Feuerstrahl bringt das Werkzeug zum Glühen, während es sich in
 * der Flamme dreht; ein Amboss-Schlag, dann taucht es zum Abschrecken ins Wasser, zischt, dampft und kehrt
 * abgekühlt an seinen Platz zurück.
 */
public final class DragonFire {

    // Zeitmarken der Sequenz (0..1).
    public static final float INHALE = 0.12f;    // der Drache hat Luft geholt
    /**
     * The marks must stay in rising order; ranges such as HOT..ANVIL and DIVE..SPLASH, and the
     * hand-overs between the phases, depend on it.
     */
    public static final float FIRE = 0.22f;      // der Feuerstrahl beginnt
    public static final float HOT = 0.45f;       // das Werkzeug glüht voll
    public static final float ANVIL = 0.50f;     // der Amboss-Schlag
    public static final float DIVE = 0.58f;      // es taucht ab ins Wasser
    public static final float SPLASH = 0.675f;   // es trifft das Wasser
    public static final float BACK = 0.80f;      // es steigt wieder auf
    public static final float READY = 0.96f;     // zurück an seinem Platz

    /** Die Haltung im Feuer und die Tiefe im Wasser, für ein Werkzeug und für zwei. */
    private static final float[] HOLD = {-0.22f, 0.10f, -0.30f, 20f};
    /**
     * The first three entries weigh x, y and z of the pose and the fourth scales the sixth pose
     * value; DEPTH carries only the three positions.
     */
    private static final float[] PAIR_HOLD = {0.10f, 0.12f, -0.25f, -15f};
    private static final float[] DEPTH = {0.0f, -0.75f, -0.20f};

    private DragonFire() {}

    // ── Leibhaftig ──────────────────────────────────────────────────────

    static DrawPose pose(float t) {
        return pose(t, HOLD);
    }

    /** Beide Klingen des Doppel-Drachen: dieselbe Bahn, etwas weiter außen gehalten. */
    public static DrawPose pairPose(float t) {
        return pose(t, PAIR_HOLD);
    }

    private static DrawPose pose(float t, float[] hold) {
        // Reach the fire, hold in it, dive into the water, rise back: weights of the hold and the depth.
        float reach = DrawStyle.outCubic(DrawStyle.seg(t, 0.02f, 0.20f));
        float dive = DrawStyle.seg(t, DIVE, SPLASH);
        // Cubing makes the plunge start slowly and end fast: halfway through the dive the weight
        // is only 0.125.
        dive = dive * dive * dive;
        float rise = DrawStyle.outBack(DrawStyle.seg(t, BACK, READY), 1.2f);
        // The hold fades exactly as the depth grows, so the tool goes from the flame straight into
        // the water without passing its resting place.
        float held = reach * (1f - dive);
        float deep = dive * (1f - rise);
        // The anvil jolts the tool down and tips it for a moment.
        float jolt = t >= ANVIL ? 1f - DrawStyle.seg(t, ANVIL, ANVIL + 0.06f) : 0f;
        // A slight tremble in the heat of the fire.
        float tremble = t > FIRE && t < DIVE ? 0.004f * DrawStyle.sin(90f * t) : 0f;
        return new DrawPose(
                hold[0] * held + DEPTH[0] * deep + tremble,
                hold[1] * held + DEPTH[1] * deep - 0.05f * jolt,
                hold[2] * held + DEPTH[2] * deep,
                70f * deep + 18f * jolt,
                spin(t),
                hold[3] * held,
                1f);
    }

    // ── Erzählform ─────────────────────────────────────────────────────

    /**
     * Ob die Marke zwischen dem letzten und dem jetzigen Fortschritt liegt. Der erste Schritt (lastT −1) und
     * große Sprünge zählen nicht.
     */
    public static boolean passed(float lastT, float t, float at) {
        // A first step (lastT of -1) never counts, and neither does a jump of 0.3 or more, so
        // seeking does not set off effects. For example, 0.49 to 0.51 passes 0.50.
        return lastT >= 0f && lastT < at && t >= at && (t - lastT) < 0.3f;
    }

    /** Die Hitze des Werkzeugs (0..1): steigt im Feuer, hält bis zum Wasser und fällt dann ab. */
    public static float glow(float t) {
        if (t < 0.26f) return 0f;
        if (t < SPLASH) return DrawStyle.inOutSine(DrawStyle.seg(t, 0.26f, HOT));
        // Quenched: most of the heat is gone at once, the rest fades until 0.92.
        if (t < 0.72f) return 1f - 0.7f * DrawStyle.seg(t, SPLASH, 0.72f);
        return 0.3f * (1f - DrawStyle.seg(t, 0.72f, 0.92f));
    }

    /** Die Farbe zu einer Hitze (0..1) als rgb 0..1: dunkelrot, orange, gelb, fast weiß. */
    public static float[] hue(float level) {
        float[][] stops = {
                {0.45f, 0.05f, 0.02f},
                {0.90f, 0.20f, 0.03f},
                {1.00f, 0.55f, 0.10f},
                {1.00f, 0.92f, 0.62f}};
        // For example, level 0.5 gives at 1.5, which is halfway from the second stop to the third.
        // Level 1 gives at 3, which is clamped to the segment from 2 with k = 1, which is the last
        // stop.
        float at = Math.max(0f, Math.min(1f, level)) * (stops.length - 1);
        int from = Math.min(stops.length - 2, (int) at);
        float k = at - from;
        float[] a = stops[from], b = stops[from + 1];
        return new float[] {a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }

    /** Das Glimmen im Rachen: wächst beim Luftholen, lodert während des Strahls, verlischt danach. */
    public static float mouth(float t) {
        if (t < INHALE) return 0.7f * DrawStyle.outCubic(DrawStyle.seg(t, 0f, INHALE));
        if (t < FIRE) return 0.7f + 0.3f * DrawStyle.seg(t, INHALE, FIRE);
        // At FIRE the glow has reached 1, and it stays there until HOT, then dies out by 0.52.
        return 1f - DrawStyle.seg(t, HOT, 0.52f);
    }

    /** Der Feuerstrahl vom Maul zum Werkzeug (0..1). */
    public static float breath(float t) {
        if (t < FIRE) return 0f;
        // Fades in over 0.03 and out between HOT and ANVIL, so the stream is gone when the anvil
        // strikes.
        return DrawStyle.seg(t, FIRE, FIRE + 0.03f) * (1f - DrawStyle.seg(t, HOT, ANVIL));
    }

    /** Die Drehung des Werkzeugs in der Flamme, in Grad; 0 heißt keine. */
    public static float spin(float t) {
        // 720 degrees is two whole turns, so dropping back to 0 at 0.48 shows no jump.
        if (t <= 0.30f || t >= 0.48f) return 0f;
        return 720f * DrawStyle.inOutSine(DrawStyle.seg(t, 0.30f, 0.48f));
    }

    /** Der Dampf beim Abschrecken (0..1). */
    public static float steam(float t) {
        if (t < SPLASH) return 0f;
        return DrawStyle.seg(t, SPLASH, 0.70f) * (1f - DrawStyle.seg(t, 0.78f, 0.92f));
    }
}
