package de.alvera.preiswaechter.draw;

/**
 * Der Riss: ein Durchgang öffnet sich, der Stab tritt gedreht und verkleinert hindurch, der Riss fällt zusammen und
 * der Stab kehrt an seinen Platz zurück.
 */
public final class VoidRift {

    // Zeitmarken der Sequenz (0..1).
    public static final float OPENED = 0.22f;    // der Durchgang ist offen
    public static final float EMERGE = 0.26f;   // der Stab beginnt hindurchzutreten
    public static final float OUT = 0.62f;       // der Stab ist hindurch
    public static final float POP = 0.76f;       // der Durchgang fällt zusammen

    public static final float TEAR_AT = 0.0f;
    public static final float PULL_AT = 0.10f;
    public static final float THROUGH_AT = EMERGE;
    public static final float POP_AT = POP;
    public static final float SHIMMER_AT = POP + 0.10f;

    // Wo der Durchgang liegt.
    static final float RIFT_X = -0.24f, RIFT_Y = 0.26f, RIFT_Z = -0.28f;

    private VoidRift() {}

    // ── Gestaltform ────────────────────────────────────────────────────────────────────────────

    public static float open(float seq) {
        if (seq < OPENED) return DrawStyle.outBack(DrawStyle.seg(seq, 0.00f, OPENED), 1.1f);
        // While open, a small ±4 percent pulse; after OUT it collapses cubically, slowly at first,
        // and is closed by POP.
        if (seq < OUT) return 1.0f + 0.04f * DrawStyle.sin(30f * seq);
        if (seq < POP) {
            float c = DrawStyle.seg(seq, OUT, POP);
            return 1f - c * c * c;
        }
        return 0f;
    }

    /** Die Drehgeschwindigkeit des Risses, steigt beim Zusammenfallen an. */
    public static float swirl(float seq) {
        return 0.6f + 2.4f * DrawStyle.seg(seq, OUT, POP);
    }

    /** Das Zusammenfallen: kurzer, abklingender Burst (0..1). */
    public static float pop(float seq) {
        if (seq < POP || seq >= POP + 0.12f) return 0f;
        float t = (seq - POP) / 0.12f;
        return (1f - t) * (1f - t);
    }

    /**
     * Der Schatten: voll, solange der Stab hindurchtritt, danach klingt er bis 0.95 ab.
     */
    public static float shadow(float seq) {
        // Full while the staff passes through, then fades linearly from OUT to 0.95 and is 0 from
        // there on.
        if (seq < EMERGE || seq >= POP + 0.19f) return 0f;
        if (seq < OUT) return 1f;
        return 1f - DrawStyle.seg(seq, OUT, POP + 0.19f);
    }

    /** Der Austritt (0..1) zwischen THROUGH_AT und OUT. */
    public static float emerge(float seq) {
        return DrawStyle.inOutSine(DrawStyle.seg(seq, THROUGH_AT, OUT));
    }

    // ── Leibhaftig ─────────────────────────────────────────────────────────────────────────────

    static DrawPose pose(float seq) {
        if (seq < EMERGE) {
            // Noch im Riss: um 180 Grad gedreht und unsichtbar klein
            return new DrawPose(RIFT_X, RIFT_Y, RIFT_Z - 0.20f, 0f, 180f, 0f, 0.001f);
        }
        float g = emerge(seq);
        // Until OUT, out is 1, so the staff stays at the rift; after that it returns home with an
        // overshoot of 1.5.
        float out = 1f - DrawStyle.outBack(DrawStyle.seg(seq, OUT, 1.0f), 1.5f);
        float dx = RIFT_X * out;
        float dy = RIFT_Y * out + 0.030f * DrawStyle.sin((float) Math.PI * g); // leichtes Aufschaukeln im Gleiten
        float dz = (RIFT_Z - 0.20f * (1f - g)) * out;
        // aus der Rückenansicht (180 Grad) zurück nach vorn
        float yaw = 180f * (1f - g) * (1f - g);
        float roll = -25f * DrawStyle.sin((float) Math.PI * g) * out;
        // Scale grows from 0.35 at EMERGE to 1 at OUT; this lets EMERGE jump from 0.001 to 0.35.
        float scale = 0.35f + 0.65f * DrawStyle.outCubic(g);
        return new DrawPose(dx, dy, dz, roll, yaw, 10f * out * DrawStyle.sin(6f * seq), scale);
    }
}
