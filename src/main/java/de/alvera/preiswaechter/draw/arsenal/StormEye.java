package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * "Auge des Sturms" (~44.5 s): der Wind wächst zur Wand und reißt Teile mit sich, im Auge wird es
 * still, dann sammeln sich die Bälle und entladen sich im Blitz-Hagel (30–32.6 s). Nach dem großen
 * Burst klart der Himmel auf und ein Regenbogen klingt aus (35.5–42.5 s).
 */
public final class StormEye implements ArsenalShow {

    public static final StormEye SHOW = new StormEye();
    public static final int MILLIS = 44_500;
    /** Zeitpunkt der Übergabe. */
    @Override public float handover() { return HANDOVER; }
    /** Zeitpunkt der Rückkehr (39.2 s). */
    @Override public float reform() { return REFORM; }

    // ---- dramaturgische Zeitmarken (Sekunden im Stück) ----
    public static final float WIND = 1.5f;        // Wind kommt auf, Himmel dunkelt (bis 5)
    public static final float DARK = 5f;          // Himmel ganz dunkel; das Drehen beginnt
    public static final float WALL = 5f;          // die Wand formiert sich (5–10.5)
    public static final float WALL_UP = 10.5f;    // Wand steht; Regen setzt ein
    public static final float RIP = 7f;           // das Losreißen beginnt
    public static final float STORM = 12.5f;      // Drehen mit voller Geschwindigkeit
    public static final float EYE = 23.5f;        // Auge: Stille
    public static final float OPEN = 25f;         // der Himmel über dem Auge reißt auf (25–30)
    public static final float GATHER = 27f;       // die Bälle sammeln sich (27–30)
    public static final float STRIKE = 30f;       // Blitz-Hagel
    public static final float BARRAGE = 2.6f;     // Dauer des Blitz-Hagels
    public static final float BURST = 33.2f;      // großer Burst
    public static final float CLEAR = 37.5f;      // Himmel klart
    public static final float RAINBOW = 35.5f;    // Regenbogen (35.5–42.5)
    public static final float HANDOVER = 38f;     // Übergabe
    public static final float REFORM = 39.2f;     // Rückkehr
    public static final float GONE = 42.5f;       // der Regenbogen ist verblasst

    public static final float WALL_RADIUS = 46f;
    public static final float WALL_TOP_RADIUS = 62f;
    public static final float WALL_HEIGHT = 105f;
    public static final float EYE_RADIUS = 30f;

    /** Lage der Kugel (entrotiert). */
    public static final float[] BALL = {0f, 24f, 15f};
    /** Ziel der Einschläge. */
    public static final float[] STRUCK = {0f, 0f, 5f};

    /** Losgerissene Teile: {Lage s/f, Losreißzeit, Höhe, Taumeln, Rückkehrzeit}. */
    public record Torn(float s, float f, float at, float height, float tumble, float back) {}
    public static final List<Torn> TORN;

    /** Blitze im Sturm: {Zeit, Winkel, von, bis, Bodenblitz?}. */
    public record Bolt(float at, float around, float from, float to, boolean ground) {}
    public static final List<Bolt> BOLTS;

    /** Blitze 30–32.5 s: {Zeit, Versatz zur Kugel, von der Kugel?, Winkel}. */
    public record Strike(float at, float ds, float df, boolean fromBall, float around) {}
    public static final List<Strike> STRIKES;
    public static final float STRIKE_LIFE = 0.22f;
    public static final float BOLT_LIFE = 0.28f;

    static {
        // ein gemeinsamer Generator, damit die Abfolge fest bleibt
        final Random rnd = new Random(2024);
        final List<Torn> torn = new ArrayList<>();
        // The single seeded Random is consumed in a fixed order (torn parts, then storm bolts,
        // then strikes); inserting, removing or reordering any draw here shifts every later value
        // and changes the whole show.
        for (int i = 0; i < 34; i++) {
            final double a = rnd.nextDouble() * Math.PI * 2;
            // The square root of a uniform value spreads parts evenly over the ring area rather
            // than crowding them at the inner edge; the radius stays in [7, 37).
            final float r = 7f + 30f * (float) Math.sqrt(rnd.nextFloat());
            torn.add(new Torn((float) Math.sin(a) * r, (float) Math.cos(a) * r,
                    7f + 5f * rnd.nextFloat(), 8f + 70f * rnd.nextFloat(),
                    (rnd.nextFloat() * 2f - 1f) * 160f, 33.5f + 2.5f * rnd.nextFloat()));
        }
        TORN = List.copyOf(torn);

        final List<Bolt> bolts = new ArrayList<>();
        // Starts at GATHER - 15.5 = 11.5 s and keeps adding bolts while t < 23.2, so storm
        // lightning ends just before the eye falls silent at 23.5 s.
        float t = GATHER - 15.5f;
        int i = 0;
        while (t < 23.2f) {
            // Every fourth bolt, starting with the second (i = 1, 5, 9 …), strikes the ground;
            // ground bolts use 0 as their end height and alone drive the shake, the flash and the
            // thunder cues.
            final boolean ground = i % 4 == 1;
            bolts.add(new Bolt(t, rnd.nextFloat() * 360f,
                    50f + 50f * rnd.nextFloat(), ground ? 0f : 10f + 40f * rnd.nextFloat(), ground));
            // Gaps of 0.22 to 0.57 s between bolts, so a bolt's 0.28 s afterglow can overlap the
            // next one.
            t += 0.22f + 0.35f * rnd.nextFloat();
            i++;
        }
        BOLTS = List.copyOf(bolts);

        final List<Strike> strikes = new ArrayList<>();
        t = STRIKE;
        // Strikes begin exactly at STRIKE and stop before 32.5 s, inside the 2.6 s barrage; gaps
        // of 35 to 70 ms give roughly 35 to 70 strikes.
        while (t < 32.5f) {
            strikes.add(new Strike(t, (rnd.nextFloat() * 2f - 1f) * 1.8f, (rnd.nextFloat() * 2f - 1f) * 1.8f,
                    rnd.nextFloat() < 0.6f, rnd.nextFloat() * 360f));
            t += 0.035f + 0.035f * rnd.nextFloat();
        }
        STRIKES = List.copyOf(strikes);
    }

    private StormEye() {}

    @Override
    public int millis() {
        return MILLIS;
    }

    /** Verdunkeln des Himmels (1.5–5 herein, 33.2–37.5 hinaus). */
    public static float dark(final float t) {
        return Ease.window(t, WIND, DARK, BURST, CLEAR);
    }

    /** Aufbau der Wand (5–10.5). */
    public static float wall(final float t) {
        return Ease.outCubic(Ease.seg(t, WALL, WALL_UP));
    }

    /** Verlauf des großen Bursts (33.2–37.5). */
    public static float burst(final float t) {
        return Ease.outCubic(Ease.seg(t, BURST, CLEAR));
    }

    /** Der Drehwinkel φ(s): quadratischer Hochlauf (5–12.5), danach gleichmäßiges Drehen. */
    public static float spin(final float t) {
        // Before DARK the angle is held at 0, so nothing turns while the sky is still darkening.
        if (t < DARK) return 0f;
        // 34 / 15 ≈ 2.27 deg/s² is the quadratic term; at 12.5 s build = 7.5, so the slope is 6 +
        // 2 · 2.27 · 7.5 = 40 deg/s, matching the steady spin rate after STORM, so the angle has
        // no kink there.
        final float amax = 34f / (2f * 7.5f);
        // build stops growing at STORM and decay starts there, so the curve is continuous: at 12.5
        // s φ = 45 + 127.5 = 172.5°, then +40° each second.
        final float build = Math.min(t, STORM) - DARK;
        final float decay = Math.max(0f, t - STORM);
        return 6f * build + amax * build * build + 40f * decay;
    }

    /** Stärke des Windes (1.5–37.5). */
    public static float wind(final float t) {
        // Wind rises from 1.5 to 10.5 s and dies between 34.2 and 37.5 s, a second after the burst
        // begins.
        return Ease.window(t, WIND, WALL_UP, 34.2f, CLEAR);
    }

    /** Regenvorhänge (10.5–25). */
    public static float rain(final float t) {
        return Ease.window(t, WALL_UP, STORM, EYE, OPEN);
    }

    /** Übergang ins Auge (23.5–25). */
    public static float eye(final float t) {
        return Ease.inOutSine(Ease.seg(t, EYE, OPEN));
    }

    /** Das Sonnenlicht fällt ins Auge (24.1–30). */
    public static float sunlight(final float t) {
        return Ease.window(t, 24.1f, 25.5f, GATHER + 1.5f, STRIKE);
    }

    /** Flugfortschritt eines Teils: 1 = ganz in der Luft, 0 = am Platz. */
    public static float flight(final Torn s, final float t) {
        // The rise lasts 2.2 s and the return 1.3 s; the product stays within 0 to 1 as long as
        // back lies after at + 2.2, which holds because at ≤ 12 and back ≥ 33.5.
        return Ease.outCubic(Ease.seg(t, s.at(), s.at() + 2.2f))
                * (1f - Ease.inCubic(Ease.seg(t, s.back(), s.back() + 1.3f)));
    }

    /** Ist das Teil gerade unterwegs? */
    public static boolean out(final Torn s, final float t) {
        // Counts as out until the landing ease ends, so out() and flight() agree that a part at
        // back + 1.3 s is at rest.
        return t >= s.at() && t < s.back() + 1.3f;
    }

    /** Wie stark die Kugel singt (27–30 sammeln, 30–32.6 feuern). */
    public static float ball(final float t) {
        // Rises linearly to 1 at 30 s and falls back to 0 by the end of the barrage at 32.6 s.
        return Ease.seg(t, GATHER, STRIKE) * (1f - Ease.seg(t, STRIKE, STRIKE + BARRAGE));
    }

    public static float barrage(final float t) {
        // Very fast 0.05 s attack, holds until 32.3 s, then fades out by 32.6 s.
        return Ease.window(t, STRIKE, STRIKE + 0.05f, STRIKE + BARRAGE - 0.3f, STRIKE + BARRAGE);
    }

    /** Knistern nach dem Blitz-Hagel (32.2–38). */
    public static float crackle(final float t) {
        // Fades in from 32.2 s (0.4 s before the barrage ends), holds until 36.5 s (GONE - 6) and
        // is gone at the handover.
        return Ease.window(t, STRIKE + BARRAGE - 0.4f, STRIKE + BARRAGE, GONE - 6f, HANDOVER);
    }

    /** Stärke des Regenbogens. */
    public static float rainbow(final float t) {
        // Full at the handover (38 s), fading from 40 s until 42.5 s.
        return Ease.window(t, RAINBOW, HANDOVER, GONE - 2.5f, GONE);
    }

    /** Wie hell gerade ein Blitz nachglüht. */
    public static float lightning(final float t) {
        float best = 0f;
        for (final Bolt b : BOLTS) {
            if (t >= b.at() && t < b.at() + BOLT_LIFE) {
                // Overlapping bolts do not add up; only the youngest, brightest afterglow counts.
                best = Math.max(best, 1f - (t - b.at()) / BOLT_LIFE);
            }
        }
        return best;
    }

    @Override
    public float shake(final float t) {
        // The wall's rumble only counts before the eye; inside the eye only bolts and the later
        // impulses shake.
        float gathering = 0.25f * wall(t) * dark(t) * (t < EYE ? 1 : 0);
        for (final Bolt b : BOLTS) {
            if (b.ground()) gathering += Ease.impulse(t, b.at(), 0.35f, 0.25f);
        }
        // The sum is capped at 2.2 so the strike and barrage impulses cannot stack up into an
        // arbitrarily strong shake.
        return Math.min(2.2f, gathering
                + 0.3f * ball(t)
                + 0.9f * barrage(t)
                + Ease.impulse(t, STRIKE, 1.4f, 0.6f)
                + Ease.impulse(t, STRIKE + BARRAGE, 1.6f, 0.7f)
                + Ease.impulse(t, BURST, 0.8f, 0.6f));
    }

    @Override
    public float flash(final float t) {
        float best = 0f;
        for (final Bolt b : BOLTS) {
            if (b.ground()) best = Math.max(best, Ease.flash(t, b.at(), 0.22f, 0.25f));
        }
        best = Math.max(best, Ease.flash(t, STRIKE, 0.9f, 0.7f));
        best = Math.max(best, Ease.flash(t, STRIKE + BARRAGE, 0.7f, 0.8f));
        return best;
    }

    @Override
    public int flashColor() {
        return 0xE8F0FF;
    }

    /** Verdunkeln; im Auge lichtet es sich teilweise. */
    @Override
    public float veil(final float t) {
        // At most 42 % darkening; in the eye it drops to 40 % of that, about 0.17.
        return 0.42f * dark(t) * (1f - 0.6f * eye(t));
    }

    @Override
    public int veilColor() {
        return 0x10141C;
    }

    private static final Cue[] CUES = buildCues();

    private static Cue[] buildCues() {
        final List<Cue> v = new ArrayList<>();
        // ---- Anschlag (0–12.5) ----
        v.add(Cue.at(0.8f, "block/dry_grass/wind2", 0.8f, 0.5f));
        v.add(Cue.at(1.5f, "item/elytra/elytra_loop", 0.5f, 0.35f));
        v.add(Cue.at(3.0f, "block/dry_grass/wind6", 0.6f, 0.7f));
        v.add(Cue.at(4.0f, "ambient/weather/thunder3", 0.5f, 0.4f));
        // Die Wand heult.
        v.add(Cue.at(5.0f, "mob/breeze/whirl", 0.5f, 0.8f));
        // Wind loops every 3.2 s from 6 to 22.5 s (6, 9.2 … 22), getting louder from 0.6 to 0.8 as
        // the spin builds up.
        for (float t = 6f; t < 22.5f; t += 3.2f) {
            v.add(Cue.at(t, "item/elytra/elytra_loop", 0.6f + 0.2f * Ease.seg(t, DARK, STORM), 0.5f));
        }
        // ---- Windstöße ----
        for (int i = 0; i < 5; i++) {
            v.add(Cue.at(7f + 1.1f * i, "entity/wind_charge/wind_burst" + (1 + i % 3), 0.6f, 0.5f));
        }
        // Der Regen setzt ein, noch bevor der Anschlag endet.
        for (float t = WALL_UP; t < 22.5f; t += 2.6f) {
            // The variant number comes from the whole second: (int) t % 8 binds as ((int) t) % 8,
            // not (int) (t % 8).
            v.add(Cue.at(t, "ambient/weather/rain" + (1 + (int) t % 8), 0.8f, 0.7f));
        }
        // ---- Bodenblitze: Donner und Einschlag ----
        for (final Bolt b : BOLTS) {
            if (b.ground()) {
                v.add(Cue.at(b.at(), "ambient/weather/thunder" + (1 + (int) (b.at() * 7) % 3), 0.7f, 0.8f));
                // 20 ms after the thunder, so both sort in a fixed order when their times
                // coincide.
                v.add(Cue.at(b.at() + 0.02f, "random/explode" + (1 + (int) (b.at() * 3) % 4), 1.2f, 0.35f));
            }
        }
        // ---- Das Auge (23.5–30): Stille, Glockenspiel, Aufladen ----
        v.add(Cue.at(EYE, "block/beacon/deactivate", 0.6f, 0.8f));
        v.add(Cue.at(24.3f, "block/amethyst/shimmer", 0.9f, 0.7f));
        v.add(Cue.at(OPEN, "note/icechime", 0.8f, 0.4f));
        v.add(Cue.at(26.0f, "note/icechime", 1.0f, 0.3f));
        v.add(Cue.at(GATHER, "block/respawn_anchor/charge1", 0.7f, 0.6f));
        v.add(Cue.at(GATHER + 1f, "block/respawn_anchor/charge2", 0.9f, 0.7f));
        v.add(Cue.at(GATHER + 2f, "block/respawn_anchor/charge3", 1.1f, 0.8f));
        v.add(Cue.at(GATHER + 0.5f, "mob/warden/sonic_charge2", 1.2f, 0.6f));
        // ---- Der Blitz-Hagel ----
        v.add(Cue.at(STRIKE, "item/trident/thunder1", 0.8f, 1.0f));
        // Hits every 0.28 s from 30 s, while t stays below 32.6 s: ten hits (i = 0 … 9).
        for (int i = 0; STRIKE + 0.28f * i < STRIKE + BARRAGE; i++) {
            final float t = STRIKE + 0.28f * i;
            v.add(Cue.at(t + 0.02f, "ambient/weather/thunder" + (1 + i % 3), 0.6f + 0.05f * (i % 4), 0.9f));
            v.add(Cue.at(t + 0.1f, "random/explode" + (1 + i % 4), 1.1f, 0.4f));
        }
        v.add(Cue.at(STRIKE + BARRAGE, "item/trident/thunder2", 0.7f, 1.0f));
        v.add(Cue.at(STRIKE + BARRAGE + 0.02f, "random/explode4", 0.5f, 0.9f));
        // ---- Burst und Geröll ----
        v.add(Cue.at(BURST, "mob/breeze/wind_burst1", 0.5f, 0.9f));
        v.add(Cue.at(BURST + 0.4f, "entity/wind_charge/wind_burst2", 0.6f, 0.7f));
        for (int i = 0; i < 4; i++) {
            v.add(Cue.at(BURST + 0.6f + 0.5f * i, "step/gravel" + (1 + i), 0.7f, 0.3f));
        }
        // ---- Ausklang ----
        v.add(Cue.at(36f, "note/icechime", 1.2f, 0.35f));
        v.add(Cue.at(36.7f, "note/icechime", 1.5f, 0.3f));
        v.add(Cue.at(37.8f, "block/amethyst/shimmer", 1.3f, 0.6f));
        // ---- Rückkehr ----
        v.add(Cue.at(REFORM, "item/trident/thunder2", 1.6f, 0.4f));
        // The cues are appended by theme, not by time (e.g. GATHER + 0.5 after GATHER + 2, and
        // ground bolts spread across the storm), so they are sorted here by time.
        v.sort((a, b) -> Float.compare(a.at(), b.at()));
        return v.toArray(new Cue[0]);
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }
}
