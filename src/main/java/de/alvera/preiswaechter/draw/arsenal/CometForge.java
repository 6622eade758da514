package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <strong>„Kometenwerk" — vom Stern zum Meteoriten</strong> (~44 Sekunden). Ein stiller Stern sammelt sich im
 * Sternenfeld, bis Linien ihn verbinden und das Zeichen sich formt; in drei Hammerschlägen wird er geschmiedet,
 * wobei jeder Schlag Sternschnuppen über den Himmel schickt. Danach versinkt die Glut, ein Komet stürzt herab, der
 * Einschlag hinterlässt Krater und Dampf, und die Waffe wird emporgehoben und übergeben.
 */
public final class CometForge implements ArsenalShow {

    public static final CometForge SHOW = new CometForge();

    public static final int MILLIS = 44_000;
    public static final float NIGHTFALL = 0.0f;   // dunkler Raum, noch kein Gegenstand
    public static final float SPACE = 4.0f;       // 0.0–4.0 Sternenfeld blendet auf
    public static final float STARS = 4.5f;       // ab 4.5 sammeln sich die Sterne nacheinander
    public static final float LINES = 8.0f;       // 8.0–11.0 Verbindungslinien wachsen
    public static final float FORMED = 11.0f;     // Sternzeichen vollständig
    public static final float[] STRIKES = {13.0f, 16.2f, 19.6f};   // Hammerschläge auf den Stern
    public static final float COMET_FLIGHT = 1.3f;                // Anflugdauer vor einem Schlag
    /** Herkunft je Hammerschlag. */
    public static final float[][] STRIKE_FROM = {{-75.0f, 18.0f}, {80.0f, 28.0f}, {10.0f, 88.0f}};
    public static final float QUENCH = 22.0f;     // Beginn des Versinkens
    public static final float SUNK = 25.0f;       // 25.0 versunken
    public static final float RISE_UP = 28.5f;    // 28.5 der Komet setzt zum Sturz an
    public static final float IMPACT = 33.0f;     // Einschlag
    public static final float LIFT = 34.5f;       // 34.5–36.7 die Waffe hebt ab
    public static final float HANDOVER = 37.0f;   // Übergabe an die Hand
    public static final float REFORM = 38.2f;     // Rückformung
    public static final float DAWN = 36.0f;       // 36.0–42.0 Morgendämmerung
    public static final float GONE = 42.0f;

    /** Grundelevation des Sternbilds in Grad. */
    public static final float CONSTELLATION_EL = 40.0f;
    /** Grad pro Pixel der Vorlage. */
    public static final float PIXEL_DEGREES = 4.6f;
    /** Sternschnuppen, die nach den Hammerschlägen über den Himmel laufen. */
    public static final List<Shooting> SHOOTING;
    public static final float[] CRATER = {0.0f, 6.0f};

    /**
     * Ein Sternschuss: entzündet sich zur Zeit {@code at} bei {@code az/el} (Grad), fliegt mit {@code s/f} und
     * verglüht nach {@code flight}.
     */
    public record Shooting(float at, float az, float el, float s, float f, float flight) {
    }

    static {
        // The fixed seed gives the same 30 shooting stars on every run. Changing the seed, or the
        // number or order of random draws below, reshuffles all of them.
        Random random = new Random(4404);
        List<Shooting> shots = new ArrayList<>();
        for (float strike : STRIKES) {
            // Each strike sends ten shots, so there are 30 in all.
            for (int k = 0; k < 10; k++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The speed lies between 15 and 45. Splitting it by one angle into s and f keeps
                // the length of (s, f) equal to that speed.
                float speed = 15.0f + 30.0f * random.nextFloat();
                // Shots ignite 0.17 s apart, starting 0.1 s after their strike. The first strike
                // gives shots at 13.1, 13.27 … up to 14.63.
                shots.add(new Shooting(strike + 0.1f + 0.17f * k,
                        (random.nextFloat() * 2.0f - 1.0f) * 60.0f,
                        40.0f + (random.nextFloat() * 2.0f - 1.0f) * 15.0f,
                        (float) Math.sin(angle) * speed, (float) Math.cos(angle) * speed,
                        1.0f + 0.6f * random.nextFloat()));
            }
        }
        // This is an unmodifiable copy, so callers cannot change the shared list.
        SHOOTING = List.copyOf(shots);
    }
    private CometForge() {
    }

    @Override
    public int millis() {
        return MILLIS;
    }

    @Override
    public float handover() {
        return HANDOVER;
    }

    @Override
    public float reform() {
        return REFORM;
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    // =========================================================================
    // Zeitlinien
    // =========================================================================

    /** Sternenfeld-Helligkeit: dämmert herauf und erlischt zur Dämmerung. */
    public static float space(float time) {
        return Ease.window(time, 0.0f, SPACE, DAWN, GONE);
    }

    /** Sammelfortschritt des index-ten Sterns, leicht gestaffelt. */
    public static float gather(int index, float time) {
        // Each star starts 0.025 s after the one before it. The cap of 2.2 means every index from
        // 88 up starts at 6.7. A gather lasts 3.5 s, so even the last stars finish by 10.2.
        float start = STARS + Math.min(2.2f, 0.025f * index);
        return Ease.inOutSine(Ease.seg(time, start, start + 3.5f));
    }

    /** Sichtbarkeit der Verbindungslinien. */
    public static float lines(float time) {
        return Ease.seg(time, LINES, FORMED);
    }

    /** Anzahl der bereits erfolgten Hammerschläge (0–3). */
    public static int struck(float time) {
        int count = 0;
        for (float strike : STRIKES) {
            if (time >= strike) {
                count++;
            }
        }
        return count;
    }

    /** Schmiedefortschritt 0–1, je Hammerschlag ein gleicher Anteil. */
    public static float forged(float time) {
        float total = 0.0f;
        for (float strike : STRIKES) {
            // Each strike adds one third, eased over 0.5 s. After all three strikes the total
            // reaches 1, up to float rounding.
            total += Ease.outCubic(Ease.seg(time, strike, strike + 0.5f)) / STRIKES.length;
        }
        return total;
    }

    /** Metallanteil: steigt erst nach dem ersten Schlag von 0 auf 1. */
    public static float metal(float time) {
        // 0.34 lies just above one third, so the first strike alone leaves metal at 0. After two
        // strikes (about 0.667) it is about 0.49, and it reaches 1 only when forged reaches 1.
        return Ease.clamp((forged(time) - 0.34f) / 0.66f, 0.0f, 1.0f);
    }

    /** Restglut: wächst mit den Schlägen und erlischt zwischen 24 und 28. */
    public static float hot(float time) {
        // The glow follows the strikes, but the factor fades it out between 24 and 28, whatever
        // forged is.
        return forged(time) * (1.0f - Ease.inOutSine(Ease.seg(time, 24.0f, 28.0f)));
    }

    /** Versinken der Gestirne. */
    public static float sink(float time) {
        return Ease.inOutSine(Ease.seg(time, QUENCH, SUNK));
    }

    /** Nebelstoß des versinkenden Glanzes. */
    public static float nebula(float time) {
        // This rises from 24.4 to 29.0 and is scaled back down between DAWN and GONE.
        return Ease.outCubic(Ease.seg(time, SUNK - 0.6f, SUNK + 4.0f)) * (1.0f - Ease.seg(time, DAWN, GONE));
    }

    /** Der Komet stürzt: 0 hoch über den Sternen, 1 beim Einschlag. */
    public static float comet(float time) {
        return Ease.seg(time, RISE_UP, IMPACT);
    }

    /** Sichtbarkeit des Kraters nach dem Einschlag. */
    public static float crater(float time) {
        return Ease.window(time, IMPACT, IMPACT + 0.2f, DAWN + 3.0f, GONE);
    }

    /** Emporheben der Waffe: 0 = am Boden, 1 = oben. */
    public static float lift(float time) {
        return Ease.inOutSine(Ease.seg(time, LIFT, LIFT + 2.2f));
    }

    /** Dampf nach dem Einschlag, der sich bis 38 verzieht. */
    public static float steam(float time) {
        // Steam is 0 before impact, jumps to full at IMPACT and falls to 0 at 38.0 (REFORM − 0.2).
        return time < IMPACT ? 0.0f : 1.0f - Ease.seg(time, IMPACT, REFORM - 0.2f);
    }


    // =========================================================================
    // Pixelvorlage
    // =========================================================================

    /** Ob ein Pixel eigene Farbe zeigt (Alpha über der Hälfte). */
    public static boolean shows(int argb) {
        // The unsigned shift makes alpha 0x80–0xFF read as 128–255 rather than a negative number.
        return (argb >>> 24) > 127;
    }

    /** Markiert sichtbare Pixel einer quadratischen Vorlage, die am Rand oder neben einem unsichtbaren Pixel liegen. */
    public static boolean[] outline(int[] pixels, int size) {
        boolean[] edge = new boolean[pixels.length];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (shows(pixels[y * size + x])) {
                    // The border tests run first, so the short-circuit keeps every neighbour index
                    // inside the image. pixels must hold at least size × size entries.
                    edge[y * size + x] = x == 0 || y == 0 || x == size - 1 || y == size - 1
                            || !shows(pixels[y * size + x - 1])
                            || !shows(pixels[y * size + x + 1]) || !shows(pixels[(y - 1) * size + x])
                            || !shows(pixels[(y + 1) * size + x]);
                }
            }
        }
        return edge;
    }

    /** Ersatzbild 16×16: diagonale Klinge in den Farben des Materials mit braunem Griff und Parierstange. */
    public static int[] fallback(ToolMaterial material) {
        int[] pixels = new int[256];
        int handle = 0xFF6B4A2B;
        int handleDark = 0xFF3E2A18;
        // This draws a diagonal from (1,14) to (15,0). Steps d < 5 form the handle and the rest
        // form the blade. Each step also paints a right neighbour and a lower neighbour to give
        // the line thickness.
        for (int d = 1; d <= 15; d++) {
            int x = d;
            int y = 15 - d;
            boolean blade = d >= 5;
            int color = blade ? material.light() : handle;
            int shade = blade ? material.dark() : handleDark;
            pixels[y * 16 + x] = color;
            if (x + 1 < 16) {
                pixels[y * 16 + x + 1] = blade ? color : shade;
            }
            if (y + 1 < 16 && x > 0) {
                pixels[(y + 1) * 16 + x] = shade;
            }
        }
        // The crossguard runs from (3,8) to (7,12), across the diagonal, and meets it at (5,10),
        // where the blade starts.
        for (int k = -2; k <= 2; k++) {
            int x = 5 + k;
            int y = 10 + k;
            if (x >= 0 && y >= 0 && x < 16 && y < 16) {
                pixels[y * 16 + x] = material.dark();
            }
        }
        return pixels;
    }

    @Override
    public float shake(float time) {
        float total = 0.0f;
        for (float strike : STRIKES) {
            total += Ease.impulse(time, strike, 0.9f, 0.5f);
        }
        // The sum is capped at 2.2 because strikes and impact can overlap. The comet rumble grows
        // with the square of its progress and stops at IMPACT.
        return Math.min(2.2f,
                total + 0.15f * Ease.window(time, 24.4f, 25.0f, 27.0f, 29.0f)
                + 0.4f * comet(time) * comet(time) * (time < IMPACT ? 1 : 0)
                + Ease.impulse(time, IMPACT, 2.0f, 0.8f));
    }

    @Override
    public float flash(float time) {
        float strongest = 0.0f;
        for (int k = 0; k < STRIKES.length; k++) {
            // Later strikes flash brighter: 0.35, then 0.5, then 0.65. Only the strongest one
            // counts, not the sum.
            strongest = Math.max(strongest, Ease.flash(time, STRIKES[k], 0.35f + 0.15f * k, 0.6f));
        }
        return Math.max(strongest, Ease.flash(time, IMPACT, 0.95f, 0.9f));
    }

    @Override
    public int flashColor() {
        return 0xE8F0FF;
    }

    @Override
    public int flashColor(float time) {
        // Before the impact the flash matches flashColor(); from IMPACT on it turns to a warm
        // tone.
        return time >= IMPACT ? 0xFFE0B0 : 0xE8F0FF;
    }

    @Override
    public float veil(float time) {
        // The veil follows the star field at most 45 % strength.
        return 0.45f * space(time);
    }

    @Override
    public int veilColor() {
        return 0x050818;
    }


    private static final Cue[] CUES = buildCues();

    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();
        cues.add(Cue.at(0.1f, "block/beacon/deactivate", 0.6f, 0.6f));
        cues.add(Cue.at(1.2f, "block/amethyst/shimmer", 0.8f, 0.5f));
        cues.add(Cue.at(2.5f, "portal/travel", 1.8f, 0.15f));                  // leiser Ruf ins Unendliche
        // Eight tones, 0.7 s apart from STARS, end at 9.4. Each one is higher in pitch than the
        // last.
        for (int k = 0; k < 8; k++) {                                          // je ein Ton zu jedem blinkenden Stern
            cues.add(Cue.at(STARS + 0.7f * k, "fireworks/twinkle_far1", 0.8f + 0.08f * k, 0.35f));
        }
        cues.add(Cue.at(8.0f, "block/beacon/power1", 1.2f, 0.5f));             // das Zeichen zeichnet sich
        cues.add(Cue.at(10.5f, "block/end_portal/endportal", 1.3f, 0.4f));
        for (int k = 0; k < STRIKES.length; k++) {
            float strike = STRIKES[k];                                          // Warnsog, dann der Schlag
            // The sound id suffix runs from 1 to 3, following the strike index.
            cues.add(Cue.at(strike - 1.3f, "item/trident/riptide" + (1 + k), 0.6f, 0.6f));
            cues.add(Cue.at(strike, "random/anvil_land", 0.5f + 0.1f * k, 1.0f));
            cues.add(Cue.at(strike + 0.02f, "random/explode" + (1 + k), 0.6f, 0.7f));
            cues.add(Cue.at(strike + 0.05f, "fireworks/largeblast_far1", 0.7f, 0.6f));
            for (int j = 0; j < 3; j++) {                                       // Kometen ziehen über den Himmel
                // Three blasts follow, 0.4 s apart, starting 1.2 s after each strike, each higher
                // in pitch than the last.
                cues.add(Cue.at(strike + 1.2f + 0.4f * j, "fireworks/blast_far1", 0.6f + 0.15f * j, 0.4f));
            }
        }
        cues.add(Cue.at(24.5f, "random/fizz", 0.5f, 1.0f));                    // Zischkaskade der Kühlung
        cues.add(Cue.at(25.0f, "random/fizz", 0.6f, 0.9f));
        cues.add(Cue.at(25.6f, "random/fizz", 0.45f, 0.8f));
        cues.add(Cue.at(26.4f, "random/fizz", 0.7f, 0.6f));
        cues.add(Cue.at(25.3f, "block/end_portal/endportal", 0.7f, 0.5f));     // Stille nach dem Versinken
        cues.add(Cue.at(RISE_UP, "fireworks/launch1", 0.5f, 0.7f));             // der Komet setzt an
        cues.add(Cue.at(30.0f, "item/elytra/elytra_loop", 0.7f, 0.45f));        // Rauschen des Fluges
        cues.add(Cue.at(31.8f, "item/trident/riptide3", 0.5f, 0.8f));           // Warnsog vor dem Einschlag
        cues.add(Cue.at(IMPACT, "random/explode4", 0.5f, 1.0f));
        cues.add(Cue.at(IMPACT + 0.02f, "item/mace/smash_ground_heavy", 0.6f, 1.0f));
        cues.add(Cue.at(IMPACT + 0.05f, "random/anvil_land", 0.4f, 0.8f));
        cues.add(Cue.at(IMPACT + 0.8f, "random/fizz", 0.8f, 0.6f));             // erstes Zischen des Dampfes
        cues.add(Cue.at(LIFT, "block/beacon/activate", 1.3f, 0.6f));
        cues.add(Cue.at(LIFT + 2.3f, "block/amethyst/shimmer", 1.3f, 0.7f));
        cues.add(Cue.at(REFORM, "block/respawn_anchor/set_spawn1", 1.3f, 0.6f));
        cues.add(Cue.at(HANDOVER, "note/icechime", 0.9f, 0.3f));
        // Cues are added out of time order (25.3 comes after 26.4, and HANDOVER after REFORM), so
        // this sort puts them in time order. List.sort is stable, so cues with equal times keep
        // the order they were added in.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(Cue[]::new);
    }
}
