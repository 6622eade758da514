package de.alvera.preiswaechter.draw;

/**
 * Der Donnerruf: die Arme greifen, der Stab lädt sich auf, fliegt aus dem Himmel heran, wird beim Treffer gefangen
 * und schwingt mit einem Nachbeben aus.
 */
public final class ThunderCall {

    // Zeitmarken der Sequenz (0..1).
    public static final float REACHED = 0.16f;   // die Arme sind ausgestreckt
    public static final float LAUNCH = 0.20f;    // der Flug beginnt
    public static final float CAUGHT = 0.60f;    // der Treffer
    public static final float SETTLED = 0.76f;   // der Rückschwung ist abgeklungen

    public static final float RUMBLE_AT = 0.02f;
    public static final float CRACKLE_AT = 0.10f;
    public static final float WHOOSH_AT = LAUNCH;
    public static final float WHIR_AT = 0.42f;
    public static final float CLAP_AT = CAUGHT;
    public static final float HUM_AT = 0.70f;

    // Der Startpunkt des Flugs am Himmel.
    static final float SKY_X = 2.6f, SKY_Y = 4.6f, SKY_Z = -11.0f;

    // Versatz je Arm.
    public static final float[] ARM_TUNE = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    private ThunderCall() {}

    // ── Gestaltform: das Greifen, das Beben, das Laden, der Treffer ────────────────

    public static float reach(float seq) {
        // From the hit on, reach drops to 0 at once instead of easing back.
        if (seq >= CAUGHT) return 0f; // ab dem Treffer sind die Arme zurückgezogen
        return DrawStyle.outBack(DrawStyle.seg(seq, 0.00f, REACHED), 1.4f);
    }

    /** Das Beben: baut sich zwischen REACHED und CAUGHT auf und endet mit dem Treffer. */
    public static float tremble(float seq) {
        if (seq < REACHED || seq >= CAUGHT) return 0f;
        return 0.30f + 0.70f * DrawStyle.seg(seq, REACHED, CAUGHT);
    }

    /**
     * Sammelndes Leuchten des Stabs: setzt bei 0.05 ein, wächst bis zum Treffer auf volle Helligkeit und klingt
     * danach ab.
     */
    public static float charge(float seq) {
        if (seq < 0.05f) return 0f;
        if (seq < CAUGHT) return 0.25f + 0.75f * DrawStyle.seg(seq, 0.05f, CAUGHT);
        return 1f - DrawStyle.seg(seq, CAUGHT, 0.97f);
    }

    /** Das grelle Aufblitzen des Treffers (0..1). */
    public static float flash(float seq) {
        if (seq < CAUGHT - 0.01f || seq >= CAUGHT + 0.14f) return 0f;
        // Rises linearly from 0 to 1 over the 0.01 before CAUGHT, then decays quadratically over
        // 0.14.
        if (seq < CAUGHT) return (seq - CAUGHT + 0.01f) / 0.01f; // kurzer Anstieg vor dem Treffer
        float t = (seq - CAUGHT) / 0.14f;
        return (1f - t) * (1f - t);
    }

    /** Der flackernd glühende Stab nach dem Treffer. */
    public static float glow(float seq) {
        if (seq < CAUGHT || seq >= SETTLED + 0.22f) return 0f;
        float s = DrawStyle.seg(seq, CAUGHT, SETTLED + 0.22f);
        return (1f - s) * (0.85f + 0.15f * DrawStyle.sin(70f * seq));
    }

    // ── Leibhaftig: der Flug vom Himmel, der Rückschwung mit Nachbeben ──────────────────────

    /**
     * Wie weit der Stab schon im Flug ist (0 Start → 1 gefangen): zuerst langsam, dann immer schneller.
     */
    public static float flight(float seq) {
        if (seq < LAUNCH) return 0f;
        if (seq >= CAUGHT) return 1f;
        float s = DrawStyle.seg(seq, LAUNCH, CAUGHT);
        // s²(1.6−0.6s) runs from 0 to 1 with slope 0 at the start and 1.4 at the end, so the staff
        // arrives still fast.
        return s * s * (1.6f - 0.6f * s);
    }

    static DrawPose pose(float seq) {
        if (seq < CAUGHT) {
            // Im Flug: vom Himmelspunkt heran, mit seitlichem Bogen, Drehung und Zittern vor dem Start.
            float f = flight(seq);
            float c = 1f - f;
            float shake = 0.35f * DrawStyle.sin((float) Math.PI * f);
            // x and y approach as the square of the remaining distance and z linearly, so the
            // staff comes in on a curve; shake is 0 at both ends of the flight.
            float dx = SKY_X * c * c - 0.25f * shake;
            float dy = SKY_Y * c * c + 0.4f * shake;
            float dz = SKY_Z * c;
            float spin = -1440f * DrawStyle.outCubic(f);
            float writhe = 12f * DrawStyle.sin(9f * seq) * c;
            // Before LAUNCH f is 0, so this jitter is the only motion; it stops exactly at the
            // launch.
            float launchJerk = seq < LAUNCH ? 4f * DrawStyle.sin(60f * seq) : 0f;
            return new DrawPose(dx, dy, dz, spin, writhe, launchJerk, 1.0f);
        }
        // Gefangen: gedämpfter Rückschwung und ein abklingendes Zittern.
        float s = DrawStyle.seg(seq, CAUGHT, SETTLED);
        // A damped swing: the sine half-wave ends at s=0.625, while exp(-6s) has already damped it
        // to about 2 percent.
        float rest = (float) Math.exp(-6f * s) * DrawStyle.sin((float) Math.PI * Math.min(1f, s * 1.6f));
        // The tremor amplitude falls linearly from SETTLED to 0 at seq 1.
        float tremor = 0.006f * (1f - DrawStyle.seg(seq, SETTLED, 1f)) * DrawStyle.sin(140f * seq);
        return new DrawPose(tremor, -0.09f * rest, 0.16f * rest, 28f * rest, 0f, -8f * rest, 1.0f);
    }

}
