package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Skarabäus läuft auf einer kubischen Bezier-Bahn über den Boden,
 * die Kugel hebt sich und birst, danach umkreist der Käfer die Stelle
 * und gräbt sich ein.
 */
public final class ScarabCourier implements ArsenalShow {

    /**
     * Single shared instance. The constructor is private, so no other instance exists.
     */
    public static final ScarabCourier SHOW = new ScarabCourier();

    /**
     * Total length. It covers GONE at 6.80, assuming the phase times are seconds.
     */
    public static final int    MILLIS      = 7200;
    /** Beginn des Laufs auf der Bahn. */
    public static final float  ENTER       = 0.30f;
    /** Ende des Laufs: der Käfer ist am Ziel der Bahn. */
    public static final float  ARRIVE      = 2.80f;
    /** Die Kugel beginnt sich zu heben. */
    public static final float  LIFT        = 3.00f;
    /** Die Kugel birst. */
    public static final float  BURST       = 3.90f;
    /**
     * The phase constants are not listed in time order: CIRCLE (4.60) falls between HANDOVER and
     * REFORM.
     */
    public static final float  HANDOVER    = 4.40f;   // Übergabe an die Bühne
    public static final float  REFORM      = 5.10f;
    public static final float  CIRCLE      = 4.60f;
    public static final float  DIG         = 5.70f;
    public static final float  GONE        = 6.80f;

    public static final float  BALL        = 0.32f;
    /** Maximale Hubhöhe der Kugel. */
    public static final float  RISE        = 1.0f;

    /** Kontrollpunkte der Bahn in (x, z). */
    private static final float[][] STEPS = {{5.5f, 6.5f}, {4.2f, 2.6f}, {1.4f, 3.6f}, {0.0f, 2.5f}};

    /** Punkt der kubischen Bezier-Kurve bei Parameter {@code s} (0..1). */
    private static float[] bezier(float s) {
        float u = 1f - s;
        float[] p = new float[2];
        for (int i = 0; i < 2; i++) {
            // Cubic Bernstein form per axis. s=0 gives STEPS[0] (5.5, 6.5) and s=1 gives STEPS[3]
            // (0.0, 2.5).
            p[i] = u * u * u * STEPS[0][i] + 3f * u * u * s * STEPS[1][i] + 3f * u * s * s * STEPS[2][i]
                    + s * s * s * STEPS[3][i];
        }
        return p;
    }

    /**
     * Built once at class initialisation. cues() returns this same array to every caller.
     */
    private static final Cue[] CUES = buildCues();

    private ScarabCourier() {}

    public int   millis()   { return MILLIS; }
    public float handover() { return HANDOVER; }
    public float reform()   { return REFORM; }
    public float spin()     { return 0.5f; }
    public Cue[] cues()     { return CUES; }

    // --------------------------------------------------------- Geometrie

    /** Fortschritt auf der Bahn zwischen ENTER und ARRIVE, zum Ziel hin
     *  abbremsend. */
    public static float along(float t) {
        float s = Ease.seg(t, ENTER, ARRIVE);
        // Ease-out quadratic. For example, s=0.5 gives 0.75, and the speed falls to zero at the
        // target.
        return 1f - (1f - s) * (1f - s);
    }

    /**
     * Position der Kugel auf der Bahn und die bisher zurückgelegte,
     * in zwölf Schritten angenäherte Bogenlänge: [x, z, länge].
     */
    public static float[] ball(float t) {
        float a = along(t);
        float[] here = bezier(a);
        float length = 0f;
        float[] prev = bezier(0f);
        // Twelve chords from 0 to a, so the length is slightly below the true arc length and is 0
        // when a=0.
        for (int i = 1; i <= 12; i++) {
            float[] next = bezier(a * i / 12f);
            length += (float) Math.hypot(next[0] - prev[0], next[1] - prev[1]);
            prev = next;
        }
        return new float[] {here[0], here[1], length};
    }

    /** [Hubhöhe, Auflösung] der Kugel. */
    public static float[] lifted(float t) {
        // The lift peaks at RISE 0.10 before BURST. Dissolving already starts at 3.30, so it
        // overlaps the lift.
        float height = Ease.outCubic(Ease.seg(t, LIFT, BURST - 0.10f)) * RISE;
        float dissolve = Ease.seg(t, 3.30f, BURST);
        return new float[] {height, dissolve};
    }

    /** Die Kugel ist bis zum Bersten noch ganz. */
    public static boolean whole(float t) { return t < BURST; }

    // ----------------------------------------------------- Käfer

    /** [x, z, heading°, drehung, einsinken] des Käfers. */
    public static float[] scarab(float t) {
        float s = along(t);
        float[] here = bezier(s);
        // Heading aus der Bahnrichtung.
        float[] ahead = bezier(Math.min(1f, s + 0.02f));
        float dirX = ahead[0] - here[0];
        float dirZ = ahead[1] - here[1];
        // The fallback avoids atan2 on a near-zero vector. Its last segment gives atan2(-1.4,
        // -1.1).
        double heading = s < 0.999f
                ? Math.atan2(dirX, dirZ)
                // Am Ziel: Richtung des letzten Bahnabschnitts.
                : Math.atan2(STEPS[3][0] - STEPS[2][0], STEPS[3][1] - STEPS[2][1]);
        float back = 0.7f;
        // The beetle trails 0.7 behind the ball along the heading.
        float x = here[0] - (float) Math.sin(heading) * back;
        float z = here[1] - (float) Math.cos(heading) * back;
        float curl = Ease.inOutSine(Ease.seg(t, CIRCLE, DIG - 0.10f));
        float yaw = (float) Math.toDegrees(heading);
        if (curl > 0f) {
            // Der Käfer umrundet die Stelle einmal vollständig.
            double left = heading + Math.PI + curl * Math.PI * 2.0;
            x = here[0] + (float) Math.sin(left) * back;
            z = here[1] + (float) Math.cos(left) * back;
            // Adding 90 degrees makes the beetle face along the circle's tangent.
            yaw = (float) Math.toDegrees(left + Math.PI / 2.0);
        }
        float sink = Ease.inCubic(Ease.seg(t, DIG, GONE - 0.10f));
        // The fourth value grows without bound, at 10 per time unit.
        return new float[] {x, z, yaw, t * 10.0f, sink};
    }

    public float shake(float t) { return 0f; }

    public float flash(float t)   { return Ease.flash(t, BURST, 0.18f, 0.50f); }
    public int   flashColor()     { return 0xFFE8B0; }

    public float veil(float t)      { return 0f; }
    public int   veilColor()        { return 0; }

    // --------------------------------------------------------------- Cues

    private static Cue[] buildCues() {
        List<Cue> out = new ArrayList<>();
        out.add(Cue.at(0.05f, "block/amethyst/shimmer", 1.7f, 0.45f));
        // Sechs Schritte des Käfers auf der Bahn.
        for (int i = 0; i < 6; i++) {
            // Even steps use step1. Odd steps use sand3, sand5 and sand7. Pitch rises from 1.4 to
            // 1.65, and the step times run from 0.30 to 2.30.
            out.add(Cue.at(0.30f + i * 0.40f, (i % 2 == 0) ? "mob/silverfish/step1"
                            : "block/sand/sand" + (2 + i), 1.4f + i * 0.05f, 0.45f));
        }
        out.add(Cue.at(1.10f, "item/brush/brushing_sand2", 1.4f, 0.40f));
        out.add(Cue.at(ARRIVE, "mob/silverfish/say2", 1.8f, 0.40f));
        out.add(Cue.at(LIFT, "block/beacon/power1", 1.9f, 0.35f));
        out.add(Cue.at(3.40f, "block/amethyst/resonate1", 1.5f, 0.50f));
        // Bersten: Sand-Krach + Shimmer.
        out.add(Cue.at(BURST, "block/suspicious_sand/break2", 1.0f, 0.8f));
        out.add(Cue.at(3.92f, "random/pop", 1.3f, 0.6f));
        out.add(Cue.at(3.95f, "block/amethyst/shimmer", 1.4f, 0.6f));
        // Drei Glockenschläge während des Kreisens.
        float[] hums = {1.50f, 1.78f, 2.00f};
        for (int i = 0; i < hums.length; i++) {
            // The bells sound at 4.80, 5.05 and 5.30.
            out.add(Cue.at(CIRCLE + 0.20f + 0.25f * i, "note/bell", hums[i], 0.25f));
        }
        // Eingraben.
        out.add(Cue.at(DIG, "dig/sand1", 1.3f, 0.6f));
        out.add(Cue.at(6.10f, "dig/sand3", 1.4f, 0.5f));
        // Sorting by time means the insertion order above does not have to match playback order.
        out.sort((a, b) -> Float.compare(a.at(), b.at()));
        return out.toArray(new Cue[0]);
    }
}
