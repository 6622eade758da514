package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * **Laternenfest**: 30 Sekunden Show. Erst erklingt die Melodie, dann steigen 300 Laternen in den Abendhimmel.
 * Danach sinkt eine grosse Laterne mit dem daran haengenden Werkzeug zur Arena herab und wird uebergeben;
 * zum Schluss verloeschen die Lichter.
 */
public final class LanternFestival implements ArsenalShow {

    public static final LanternFestival SHOW = new LanternFestival();

    public static final int MILLIS = 30500;

    public static final float DUSK = 0.0f;
    public static final float FIRST_LIGHT = 2.2f;
    public static final float EVENING = 2.8f;
    public static final float MELODY = 3.0f;
    public static final float LAST_LIGHT = 13.0f;
    public static final float FULL_SKY = 16.0f;
    /** die grosse Laterne erscheint. */
    public static final float BIG_SHOWN = 16.5f;
    public static final float DESCENT = 17.0f;
    /** die grosse Laterne schwebt ueber der Arena; das Werkzeug wird uebergeben. */
    public static final float HANDOVER = 25.0f;
    public static final float REFORM = 25.7f;
    public static final float FADE = 26.0f;
    public static final float GONE = 30.0f;

    private LanternFestival() {}

    public int millis() { return MILLIS; }
    public float handover() { return HANDOVER; }
    public float reform() { return REFORM; }
    public float spin() { return 0.5f; }
    public Cue[] cues() { return CUES; }

    private static final float BEAT = 0.5f;
    /** Das Hauptmotiv: {Schlag, Halbtoene, Instrument}; ein Schlag dauert BEAT Sekunden. */
    private static final float[][] TUNE = {
            {0, 7, 0}, {0, -12, 3}, {1, 9, 0}, {2, 7, 0}, {3, 4, 0},
            {4, 2, 0}, {4, -5, 3}, {5, 4, 0}, {6, 0, 0}, {6, 0, 1}, {8, 4, 0}, {8, -8, 3},
            {9, 7, 0}, {10, 9, 0}, {11, 12, 0}, {12, 9, 0}, {12, -5, 3},
            {13, 7, 0}, {14, 4, 0}, {14, 4, 1}, {16, 7, 0}, {16, -12, 3},
            {17, 9, 0}, {18, 7, 0}, {19, 4, 0}, {20, 2, 0}, {20, -10, 3},
            {21, 4, 0}, {22, 2, 0}, {23, 0, 0}, {23, 0, 1},
            {24, 12, 2}, {24, -12, 3}, {25, 9, 0}, {26, 7, 0}, {27, 9, 0},
            {28, 4, 0}, {28, -5, 3}, {29, 2, 0}, {30, 0, 2}, {30, 0, 1}};

    /** Die Melodie zum Abstieg der grossen Laterne: {Zeit, Halbtoene, Instrument}. */
    private static final float[][] DESCENT_TUNE = {
            {19.5f, 7, 2}, {19.5f, -5, 3}, {20.25f, 9, 0}, {21.0f, 12, 2}, {22.0f, 9, 0},
            {22.0f, -8, 3}, {22.75f, 7, 0}, {23.5f, 4, 2}, {24.25f, 2, 0}, {24.25f, -10, 3},
            {25.0f, 0, 2}, {25.0f, 12, 0}, {25.0f, 0, 1}, {25.0f, -12, 3}, {26.5f, 7, 0},
            {27.2f, 4, 0}, {28.0f, 0, 2}};

    /** Tonhoehe als Abspielfaktor aus einer Verschiebung in Halbtoenen. */
    private static float pitch(float semitones) {
        // 12 semitones give factor 2.0, -12 give 0.5, and 0 gives 1.0.
        return (float) Math.pow(2.0, semitones / 12.0f);
    }

    /** Instrumente: 1 = Floete, 2 = Glocke, 3 = leise Harfe, sonst Harfe. */
    private static void note(final List<Cue> cues, final float at, final float semitones, final int inst) {
        switch (inst) {
            case 1 -> cues.add(Cue.at(at, "note/flute", pitch(semitones), 0.28f));
            case 2 -> cues.add(Cue.at(at, "note/bell", pitch(semitones), 0.32f));
            case 3 -> cues.add(Cue.at(at, "note/harp", pitch(semitones), 0.26f));
            default -> cues.add(Cue.at(at, "note/harp", pitch(semitones), 0.4f));
        }
    }

    /** Die Abendstimmung 0-1. */
    public static float evening(final float t) {
        // The light fades in from 0.1 to EVENING and fades out from 26.5 to GONE.
        return Ease.window(t, 0.1f, EVENING, 26.5f, GONE);
    }

    public static final int COUNT = 300;
    public static final float NEAREST = 4.5f;
    /** Laternen hinter dem Zuschauer muessen mindestens so weit entfernt sein. */
    public static final float NEAREST_BEHIND = 6.0f;
    public static final float WIDTH = 0.75f;
    public static final float HEIGHT = 0.95f;
    public static final float BIG_WIDTH = 1.5f;
    public static final float BIG_HEIGHT = 2.0f;

    private static final Cue[] CUES;

    /**
     * Laterne i zur Zeit t: {x, y, z, scale, alpha, groesse, tilt} oder null, solange sie nicht sichtbar ist.
     */
    public static float[] lantern(final int i, final float t) {
        final float[] l = LANTERNS[i];
        // Alpha fades in from 0.8 s to 0.2 s before ignition and fades out over 1.6 s from l[9].
        // Where the product is 0 the method returns null.
        final float alpha = Ease.seg(t, l[2] - 0.8f, l[2] - 0.2f) * (1.0f - Ease.seg(t, l[9], l[9] + 1.6f));
        if (alpha <= 0.0f) return null;
        // The scale grows from 0 to 1 in the first 0.5 s after ignition.
        final float flip = Ease.outCubic(Ease.seg(t, l[2], l[2] + 0.5f));
        final float t2 = Math.max(0.0f, t - l[3]);
        // Climb and drift speed up over time. For example, speed 0.8 and 10 s give a rise of 8 + 2
        // = 10.
        final float rise = l[4] * t2 + 0.02f * t2 * t2;
        final float drift = 0.25f * t2 + 0.07f * t2 * t2;
        // The swing builds up over the first 1.5 s of the rise, so a lantern does not jump
        // sideways when it starts.
        final float wob = l[5] * Math.min(1.0f, t2 / 1.5f);
        final float x = l[0] + 0.18f * drift + wob * Ease.sin(l[6] * t2 + l[7]);
        final float z = l[1] + drift + wob * Ease.cos(l[6] * 0.8f * t2 + l[7]);
        // The offset is HEIGHT (0.95) times size / 2, so the lantern's base starts at y = 0.
        final float y = 0.95f * l[8] / 2.0f + rise;
        final float tilt = 6.0f * l[5] * Ease.cos(l[6] * t2 + l[7]) * Math.min(1.0f, t2 / 1.5f);
        return new float[]{x, y, z, flip, alpha, l[8], tilt};
    }

    /** Wann Laterne i aufleuchtet. */
    public static float lit(final int i) {
        return LANTERNS[i][2];
    }

    /** Die grosse Laterne: {x, y, z, alpha, tilt}; tilt folgt der Seitwaertsbewegung. */
    public static float[] big(final float t) {
        final float[] p = KeyPath.at(BIG_WAY, t);
        final float alpha = Ease.seg(t, 16.5f, 17.3f) * (1.0f - Ease.seg(t, 28.0f, 30.0f));
        // Sideways speed times 4 gives the lean, limited to plus or minus 12 degrees. The extra
        // sine adds at most 3 more.
        final float tilt = Ease.clamp(KeyPath.velocity(BIG_WAY, t)[0] * 4.0f, -12.0f, 12.0f)
                + 3.0f * Ease.sin(t * 1.4f);   // in sich schlingernd
        return new float[]{p[0], p[1], p[2], alpha, tilt};
    }

    /** Das Werkzeug: {x, y, z, scale, tilt}. Es haengt HANG unter der grossen Laterne und pendelt bis zur
     *  Uebergabe; danach bleibt es an der Uebergabestelle. */
    public static float[] tool(final float t) {
        // The path is frozen at HANDOVER. There BIG_WAY is TOOL_AT raised by HANG and the swing
        // has decayed to 0, so the tool ends exactly on TOOL_AT.
        final float[] p = KeyPath.at(BIG_WAY, Math.min(t, HANDOVER));
        // The swing dies out between 23.6 and HANDOVER.
        final float tilt = 9.0f * Ease.sin((t - 17.0f) * 2.3f) * (1.0f - Ease.seg(t, 23.6f, HANDOVER));
        final double a = Math.toRadians(tilt);
        return new float[]{p[0] + (float) Math.sin(a) * HANG,
                p[1] - (float) Math.cos(a) * HANG, p[2], TOOL_SIZE, tilt};
    }

    /** Sichtbarkeit des Werkzeugs bis zur Uebergabe. */
    public static float toolShown(final float t) {
        // From HANDOVER on this is always 0.
        return t >= HANDOVER ? 0.0f : Ease.seg(t, BIG_SHOWN, 17.3f);
    }

    public float shake(final float t) {
        return 0.0f;   // ein ruhiger Abend: kein Wackeln
    }

    public float flash(final float t) {
        return Math.max(Ease.flash(t, BIG_SHOWN, 0.15f, 0.8f), Ease.flash(t, HANDOVER, 0.12f, 0.5f));
    }

    public int flashColor() {
        return 0xffe0b0;
    }

    public float veil(final float t) {
        return 0.30f * evening(t);
    }

    public int veilColor() {
        return 0x2a1636;
    }

    /** Je Laterne: {x, z, aufleuchten, steigbeginn, steiggeschwindigkeit, pendelweite, pendelfrequenz, phase,
     *  groesse, verloeschen}. Wird mit festem Seed erzeugt. */
    public static final float[][] LANTERNS;

    /** Ort des Werkzeugs bei der Uebergabe. */
    public static final float[] TOOL_AT = {0.6f, 2.4f, 5.0f};
    /** Abstand des Werkzeugs unter der grossen Laterne. */
    public static final float HANG = 1.9f;
    public static final float TOOL_SIZE = 1.3f;

    /** Der Weg der grossen Laterne: {zeit, x, y, z}. Zur Uebergabe haengt das Werkzeug genau auf TOOL_AT. */
    private static final float[][] BIG_WAY = {
            {16.5f, -5.0f, 24.0f, 40.0f},
            {18.0f, -3.5f, 19.5f, 31.0f},
            {20.0f, -1.0f, 14.5f, 22.0f},
            {22.0f, 1.2f, 9.5f, 13.0f},
            {23.8f, 0.8f, 5.4f, 6.6f},
            {25.0f, TOOL_AT[0], TOOL_AT[1] + HANG, TOOL_AT[2]},
            {26.3f, 0.9f, 6.6f, 7.4f},
            {28.0f, 2.5f, 13.0f, 15.0f},
            {30.0f, 5.0f, 21.0f, 24.0f}};

    static {
        // The fixed seed makes every run produce the same 300 lanterns and the same ignition cues.
        final Random random = new Random(1717L);
        final List<float[]> list = new ArrayList<>();
        while (list.size() < COUNT) {
            final int n = list.size();
            final float angle;
            final float dist;
            // The first 12 lie in front within plus or minus 40 degrees at distance 5 to 10. Their
            // z is always positive, so they are never rejected.
            if (n < 12) {
                // die ersten Laternen stehen nah und vorn
                angle = -40.0f + 80.0f * random.nextFloat();
                dist = 5.0f + 5.0f * random.nextFloat();
            } else {
                angle = random.nextFloat() < 0.62f ? -95.0f + 190.0f * random.nextFloat()
                        : 95.0f + 170.0f * random.nextFloat();
                // The square root spreads lanterns evenly over area instead of bunching them near
                // the viewer. The distance stays between NEAREST (4.5) and 24.
                dist = 4.5f + 19.5f * (float) Math.sqrt(random.nextFloat());
            }
            final double rad = Math.toRadians(angle);
            final float x = (float) Math.sin(rad) * dist;
            final float z = (float) Math.cos(rad) * dist;
            // A spot behind the viewer (z < 0) closer than NEAREST_BEHIND is skipped without being
            // added. n stays the same, so the loop draws again for the same index, and the random
            // sequence moves on either way.
            if (z < 0.0f && dist < NEAREST_BEHIND) {
                continue;
            }
            // The ignition time runs from FIRST_LIGHT (n = 0, 2.2) to LAST_LIGHT (n = 299, 13.0).
            // The exponent 0.6 packs early lanterns closer together: n = 149 already lights at
            // about 9.3.
            final float at = 2.2f + 10.8f * (float) Math.pow(n / 299.0f, 0.6);
            final float start = at + 0.9f + 0.8f * random.nextFloat();
            final float speed = 0.6f + 0.45f * random.nextFloat();
            final float sway = 0.2f + 0.3f * random.nextFloat();
            final float freq = 0.8f + 0.6f * random.nextFloat();
            final float phase = random.nextFloat() * 6.28f;
            final float size = 0.85f + 0.3f * random.nextFloat();
            // Lanterns go out between 26 and 28.2. With the 1.6 s fade in lantern(), all are gone
            // by 29.8, before GONE.
            final float fade = 26.0f + 2.2f * random.nextFloat();
            list.add(new float[]{x, z, at, start, speed, sway, freq, phase, size, fade});
        }
        LANTERNS = list.toArray(new float[0][]);
        // This must run after LANTERNS is assigned, because buildCues reads the ignition times of
        // the first ten lanterns.
        CUES = buildCues();
    }

    private static final Cue[] buildCues() {
        final List<Cue> list = new ArrayList<>();
        list.add(Cue.at(0.30f, "block/beacon/ambient", 0.7f, 0.25f));
        list.add(Cue.at(0.60f, "block/amethyst/shimmer", 0.6f, 0.3f));
        // die ersten zehn Laternen zuenden hoerbar
        for (int i = 0; i < 10; i++) {
            // The first ten ignitions sound at each lantern's own time, rising in pitch from 1.3
            // to 1.66.
            list.add(Cue.at(LANTERNS[i][2], "fire/ignite", 1.3f + 0.04f * i, 0.22f));
        }
        // Kerzenknistern, waehrend die Laternen aufsteigen
        for (float t = 5.0f; t < LAST_LIGHT; t += 0.7f) {
            // The cast applies before %, so v is 1 to 9. For example, t = 5.0 gives 35 % 9 + 1 =
            // 9.
            final int v = 1 + (int) (t * 7.0f) % 9;
            list.add(Cue.at(t, "block/candle/ambient" + v, 0.9f + 0.03f * v, 0.3f));
        }
        // Beat 0 falls on MELODY (3.0) and beat 30 on 18.0, before the descent tune starts at
        // 19.5.
        for (final float[] tn : TUNE) note(list, 3.0f + tn[0] * BEAT, tn[1], (int) tn[2]);
        for (final float[] hn : DESCENT_TUNE) {
            note(list, hn[0], hn[1], (int) hn[2]);
        }
        list.add(Cue.at(BIG_SHOWN, "block/amethyst/shimmer", 1.0f, 0.5f));
        list.add(Cue.at(16.55f, "block/beacon/power1", 1.4f, 0.3f));
        list.add(Cue.at(HANDOVER, "block/amethyst/resonate1", 1.3f, 0.5f));
        list.add(Cue.at(HANDOVER + 1.0f, "block/candle/extinguish1", 1.0f, 0.3f));
        list.add(Cue.at(27.2f, "block/candle/extinguish2", 1.1f, 0.25f));
        list.add(Cue.at(HANDOVER + 3.5f, "block/beacon/ambient", 1.4f, 0.2f));
        // The tunes and fixed cues are added out of time order, so they are sorted here. List.sort
        // is stable, so cues with the same time keep their order.
        list.sort((x, y) -> Float.compare(x.at(), y.at()));
        return list.toArray(new Cue[0]);
    }
}
