/*
 * Scripts an orbital bombardment show as functions of show time t. It covers the ship's arrival
 * and jump, a seeded salvo of ground shots, a fighter flying a Bézier path and a tractor beam,
 * plus screen shake, flash, veil and sound cues. The static initializer first generates SHOTS from
 * a fixed seed and then builds CUES from them, so every run yields the same shots and sounds.
 * Callers read the static track methods each frame. The single SHOW instance answers the
 * ArsenalShow calls from the same read-only tables.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Der Orbitalbeschuss: Ankunft des Schiffs, Salve auf den Boden, ein Kampfjäger fliegt durch,
 * Spannstrahl senkt ab, Rückzug und Sprung.
 * <p>
 * Alle Zeiten in Sekunden seit Beginn der Show, alle Positionen in Weltkoordinaten.
 */
public final class OrbitalCannon implements ArsenalShow {

    /**
     * This is the only instance, since the constructor is private; all state is static and is not
     * changed after class initialization.
     */
    public static final OrbitalCannon SHOW = new OrbitalCannon();

    /**
     * 72 × 500 is 36000 ms, or 36 s, which outlasts GONE at 35.4 s.
     */
    public static final int MILLIS = 72 * 500;

    // ── ZEITMARKEN (Sekunden) ──
    public static final float DARK        =  0f, DARKENED  =  2.6f, ARRIVE    =  3.2f;

    /**
     * FIRE and CEASE bound bombarding(), but the salvo loop stops starting groups at 18.05 s, so
     * even a delayed third shot (18.19 s) lands at about 18.99 s, before CEASE.
     */
    public static final float HOVER       =  9.0f, AIM       =  9.4f, FIRE      = 10.2f, CEASE      = 19.2f;

    /**
     * RETRACT on the next line falls between HANDOVER and REFORM, so the beam retracts during the
     * handover.
     */
    public static final float TRACTOR     = 20.6f, BEAMED    = 22.0f, LOWER     = 22.3f, LOWERED    = 27.6f, HANDOVER = 28.0f, REFORM = 29.2f;
    public static final float RETRACT     = 28.6f, RETRACTED = 30.0f, SPOOL     = 30.2f;
    public static final float JUMP        = 32.4f, GONE      = 35.4f;

    // ── SCHIFF ──
    /** Dauer des Aufblitzens bei Ankunft und Sprung. */
    public static final float STRETCH     = 0.35f;
    /** Schwebeposition des Schiffs (x, y, z). */
    public static final float[] HOVER_AT  = { -4f, 46f, 74f };
    /**
     * Given in degrees; ship() turns it into a horizontal direction, with sin on x and cos on z.
     */
    public static final float   HEADING   = 125f;
    /**
     * The ship starts COME_IN units behind HOVER_AT along its heading and COME_DOWN units above
     * it.
     */
    public static final float   COME_IN   = 35f, COME_DOWN = 8f;
    public static final float   LENGTH    = 110f;
    /**
     * Shots step through the batteries by 5 modulo 16; since 5 and 16 share no factor, all 16
     * batteries are used before any repeats.
     */
    public static final int     BATTERIES = 16;
    /** Flugzeit eines Schusses bis zum Einschlag. */
    public static final float   TRAVEL    = 0.8f;
    /** Mindestabstand eines Einschlags vom Mittelpunkt. */
    public static final float   SAFE      = 9f;
    /** Größter Abstand eines Einschlags vom Mittelpunkt. */
    public static final float   REACH     = 46f;

    // ── KAMPFJÄGER ──
    public static final float   FIGHTER_IN    = 11.4f, FIGHTER_ROLL = 14.3f, FIGHTER_JUMP = 18.0f;
    public static final float   FIGHTER_STRETCH = 0.25f;
    /** Zeitpunkte der Bolzenschüsse des Jägers. */
    public static final float[] FIGHTER_FIRE  = { 12.9f, 13.05f, 16.3f, 16.45f };
    public static final float   FIGHTER_TRAVEL = 0.5f;

    /** Kontrollpunkte (x, y, z) der kubischen Bézierkurve, auf der der Jäger fliegt. */
    private static final float[] FIGHTER_WAY =
            {   95f,  30f,  30f,
                40f,  11f, -10f,
               -28f,  12f,  -8f,
               -72f,  26f,  40f };

    /**
     * Sorted by firing time and unmodifiable; the firing-sound spacing in buildCues depends on
     * that order.
     */
    public static final List<Shot> SHOTS;
    private static final Cue[] CUES;

    static {
        // The fixed seed makes the salvo identical on every run; adding, removing or reordering
        // nextFloat calls changes every later shot.
        Random r = new Random(1977L);
        List<Shot> shots = new ArrayList<>();
        int battery = 0;
        float end = 18.050001f;
        // The loop body assigns rate before the loop update first reads it.
        float rate;
        // The step to the next group is the mean interval 1/rate scaled by a random factor in
        // [0.7, 1.3).
        for (float t = FIRE; t < end; t += 1f / rate * (0.7f + 0.6f * r.nextFloat())) {
            // Am Anfang und am Ende einzelne Schüsse, in der Mitte dichter und bis zu drei gleichzeitig.
            float seg = Ease.seg(t, FIRE, end);
            // seg·1.15 reaches 1 at seg ≈ 0.87, so the rate peaks at 17.5 groups per second near
            // seg 0.43 and returns to the base 4.5 for the last 13%; seg 0.2 gives sin(0.23π) ≈
            // 0.66, about 13.1 per second.
            rate = 4.5f + 13f * (float) Math.sin(Math.PI * Math.min(1f, seg * 1.15f));
            float roll = r.nextFloat();
            // The first 12% and last 8% of the window fire single shots; in between, 30% of groups
            // are triples, 35% pairs and 35% singles. roll is drawn on every step even when it is
            // unused, which keeps the random sequence aligned.
            int twin = seg < 0.12f || seg > 0.92f ? 1 : roll < 0.3f ? 3 : roll < 0.65f ? 2 : 1;
            for (int i = 0; i < twin; i++) {
                // The angle lies in [-π, π), a full circle around the centre.
                double a = Math.PI * (r.nextFloat() * 2f - 1f);
                // The exponent 0.7 skews distances towards REACH: a draw of 0.5 becomes 0.616, so
                // the distance is 9 + 37·0.616 ≈ 31.8.
                float dx = SAFE + (REACH - SAFE) * (float) Math.pow(r.nextFloat(), 0.7);
                // Converts polar to ground offsets; dy is computed before dx is overwritten with
                // its own component.
                float dy = (float) Math.cos(a) * dx;
                dx = (float) Math.sin(a) * dx;

                // Manche Schüsse schlagen nahe der Flugbahn des Jägers ein.
                float flightT = t + i * 0.07f + TRAVEL;
                // flightT is the impact time. Only impacts between 12 and 17.9 s fall inside the
                // fighter's flight, and each has a 40% chance of being pulled onto its path.
                if (flightT > 12f && flightT < 17.9f && r.nextFloat() < 0.4f) {
                    // Aims 0.2 to 0.65 s behind the fighter's position, so hits trail it. The
                    // fighter's x and z become the ground offsets, each jittered by up to 2.5.
                    float[] fp = fighterAt(flightT - 0.2f - 0.45f * r.nextFloat());
                    dx = fp[0] + (r.nextFloat() * 2f - 1f) * 2.5f;
                    dy = fp[2] + (r.nextFloat() * 2f - 1f) * 2.5f;
                    float d = (float) Math.hypot(dx, dy);
                    // The direction is kept and the distance clamped: d = 5 becomes 9 to 11, and d
                    // = 60 becomes 46.
                    float want = Math.max(SAFE + 2f * r.nextFloat(), Math.min(REACH, d));
                    dx *= want / d;   // Abstand in [SAFE, REACH] halten,
                    dy *= want / d;   // Richtung beibehalten.
                }
                // Members of a group fire 0.07 s apart; dx and dy are stored as s and f, and size
                // lies in [1.1, 2.6).
                shots.add(new Shot(t + i * 0.07f, battery, dx, dy, 1.1f + r.nextFloat() * 1.5f));
                battery = (battery + 5) % BATTERIES;       // springt durch die Batterien, keine Reihe
            }
        }
        // Sorting is required because a group's later members can fire after the next group starts
        // when the step is under 0.14 s.
        shots.sort((a, b) -> Float.compare(a.at(), b.at()));
        SHOTS = List.copyOf(shots);
        // This must follow the SHOTS assignment, because buildCues iterates over SHOTS.
        CUES  = buildCues();
    }

    /**
     * hits() is the firing time plus TRAVEL; distance() is the ground distance of (s, f) from the
     * centre.
     */
    public record Shot(float at, int battery, float s, float f, float size) {
        public float hits()     { return at + TRAVEL; }
        public float distance() { return (float) Math.hypot(s, f); }
    }

    private OrbitalCannon() {}

    @Override public int millis()            { return MILLIS; }
    @Override public float handover()        { return HANDOVER; }
    @Override public float reform()          { return REFORM; }
    @Override public float spin()            { return 1f; }
    @Override public Cue[] cues()            { return CUES; }

    // ── WELTBAHNEN ────────────────────────────────────────────────────────
    public static boolean present(float t) { return t >= ARRIVE && t < JUMP + STRETCH; }

    /**
     * Schreibt den Zustand des Schiffs nach {@code out}: Position (0..2), Kurs (3),
     * Streckung (4) und ob es bereits abspringt (5).
     */
    public static void ship(float t, float[] out) {
        // out must hold at least six floats; the method writes into it and allocates nothing.
        double h = Math.toRadians(HEADING);
        float fx = (float) Math.sin(h), fz = (float) Math.cos(h);
        float comeIn = Ease.outCubic(Ease.seg(t, ARRIVE, HOVER));
        // At ARRIVE comeIn is 0, so the ship sits 35 units back along its heading and 8 higher (y
        // = 54); both offsets shrink to zero by HOVER.
        float back   = COME_IN * (1f - comeIn);                       // von hinten herein
        // The bobbing amplitude fades in over the same arrival segment, so it starts from zero.
        float bob    = 0.6f * Ease.sin(t * 0.9f) * Ease.seg(t, ARRIVE, HOVER);

        out[0] = HOVER_AT[0] - fx * back;
        out[1] = HOVER_AT[1] + COME_DOWN * (1f - comeIn) + bob;
        out[2] = HOVER_AT[2] - fz * back;
        out[3] = HEADING;
        float grow = Ease.seg(t, ARRIVE, ARRIVE + STRETCH);
        float fade = Ease.seg(t, JUMP, JUMP + STRETCH);
        if (t < JUMP) {
            // The stretch starts at 41 at ARRIVE and, following the squared eased term, falls to 1
            // by ARRIVE + 0.35.
            out[4] = 1f + 40f * (1f - Ease.outCubic(grow)) * (1f - Ease.outCubic(grow));
            out[5] = 0f;
        } else {
            // From JUMP the stretch grows from 1 to 61 over STRETCH seconds, and out[5] flags the
            // jump.
            out[4] = 1f + 60f * Ease.inCubic(fade);
            out[5] = 1f;
        }
    }

    public static float engines(float t) {
        // A base of 0.55, plus 0.45 for the spool-up to JUMP, plus 0.6 in the last 0.4 s; the full
        // sum is exactly the 1.6 cap.
        return Math.min(1.6f, 0.55f + 0.45f * Ease.seg(t, SPOOL, JUMP) + 0.6f * Ease.seg(t, JUMP - 0.4f, JUMP));
    }

    public static float charge(float t) {
        return Ease.window(t, AIM, FIRE, CEASE - 0.3f, CEASE + 0.6f);
    }

    /**
     * Takes the larger of two windows, one around arrival and one around the jump.
     */
    public static float streak(float t) {
        return Math.max(Ease.window(t, 2.95f, ARRIVE, 3.3f, 4.0f),
                Ease.window(t, JUMP, 32.5f, JUMP + STRETCH, 33.600002f));
    }

    /**
     * The extra 0.25 s covers the jump stretch computed in fighterAttitude.
     */
    public static boolean fighterPresent(float t) { return t >= FIGHTER_IN && t < FIGHTER_JUMP + 0.25f; }

    public static float[] fighterAt(float t) {
        float u = Ease.seg(t, FIGHTER_IN, FIGHTER_JUMP), v = 1f - u;
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            // These are the Bernstein weights v³, 3v²u, 3vu² and u³. At u = 0.5 they are 1/8, 3/8,
            // 3/8 and 1/8, which places the fighter at (7.375, 15.625, 2).
            out[i] = v * v * v * FIGHTER_WAY[i]               + 3 * v * v * u * FIGHTER_WAY[3 + i]
                   + 3 * v * u * u * FIGHTER_WAY[6 + i]       + u * u * u * FIGHTER_WAY[9 + i];
        }
        return out;
    }

    /** Rollwinkel (mit einer vollen Rolle ab {@link #FIGHTER_ROLL}) und Streckung beim Sprung. */
    public static float[] fighterAttitude(float t) {
        // Combines a -28° bank that peaks mid-flight with one full 360° roll, eased between
        // FIGHTER_ROLL and 15.1 s.
        float roll = -28f * (float) Math.sin(Math.PI * Ease.seg(t, FIGHTER_IN, FIGHTER_JUMP))
                    + 360f * Ease.inOutSine(Ease.seg(t, FIGHTER_ROLL, 15.1f));
        // The stretch rises from 1 to 31 in the 0.25 s after FIGHTER_JUMP.
        float climb = 1f + 30f * Ease.inCubic(Ease.seg(t, FIGHTER_JUMP, FIGHTER_JUMP + 0.25f));
        return new float[] { roll, climb };
    }

    /** Flugfortschritt 0..1 eines Bolzens, der bei {@code start} abgefeuert wurde, sonst -1. */
    public static float fighterBolt(float start, float t) { return (t < start || t >= start + FIGHTER_TRAVEL) ? -1f : (t - start) / FIGHTER_TRAVEL; }

    /** Flugfortschritt 0..1 des Schusses, sonst -1. */
    public static float flight(Shot s, float t) { return (t < s.at() || t >= s.hits()) ? -1f : (t - s.at()) / TRAVEL; }

    public static float glow(Shot s, float t) {
        // Zero until impact, then an exponential decay with a 2.2 s time constant: 2.2 s after the
        // hit the glow is about 0.37.
        if (t < s.hits()) return 0f;
        return (float) Math.exp(-(t - s.hits()) / 2.2f);
    }

    public static float scorch(Shot s, float t) {
        if (t < s.hits()) return 0f;
        // Ramps in over 0.4 s after impact and fades between 33 s and GONE, so all scorch marks
        // vanish together.
        return Ease.outCubic(Ease.seg(t, s.hits(), s.hits() + 0.4f))
                * (1f - Ease.inOutSine(Ease.seg(t, 33f, GONE)));
    }

    public static float beam(float t) {
        // Before RETRACT the beam extends over TRACTOR..BEAMED; from RETRACT on it shrinks to zero
        // by RETRACTED.
        if (t < RETRACT) return Ease.inOutSine(Ease.seg(t, TRACTOR, BEAMED));
        return 1f - Ease.inOutSine(Ease.seg(t, RETRACT, RETRACTED));
    }

    public static float beamLight(float t)    { return Ease.window(t, 20.4f, 21.2f, REFORM, 30.3f); }
    public static float lowered(float t) { return Ease.inOutSine(Ease.seg(t, LOWER, LOWERED)); }
    public static boolean bombarding(float t) { return t >= FIRE && t < CEASE; }

    @Override
    public float shake(float t) {
        float max = Ease.impulse(t, ARRIVE, 1.3f, 0.7f);
        // c is 1 at SAFE and 0 at REACH, and squaring it makes close hits jolt much harder: at
        // distance 27.5, c = 0.5 and the strength is 0.12 + 0.55·0.25 ≈ 0.26.
        for (Shot s : SHOTS) { float c = 1f - Math.min(1f, (s.distance() - SAFE) / (REACH - SAFE));
            max += Ease.impulse(t, s.hits(), 0.12f + 0.55f * c * c, 0.3f); }
        // Adds a faint hum while the beam is active and the jump impulse, then caps the total at
        // 2.2.
        return Math.min(2.2f, max
                + 0.1f * Ease.window(t, TRACTOR, BEAMED, RETRACT, RETRACTED)
                + Ease.impulse(t, JUMP, 0.9f, 0.6f));
    }

    @Override
    public float flash(float t) {
        float f = Ease.flash(t, ARRIVE, 0.55f, 0.5f) + Ease.flash(t, 32.45f, 0.6f, 0.6f)
                + Ease.flash(t, FIGHTER_JUMP + 0.05f, 0.2f, 0.3f);
        // Only impacts within 18 units of the centre add a flash.
        for (Shot s : SHOTS) if (s.distance() < 18f) f += Ease.flash(t, s.hits(), 0.1f, 0.25f);
        return Math.min(1f, f);
    }
    @Override public int   flashColor()       { return 0xD8ECFF; }
    @Override public int   flashColor(float t) {
        // Gives a green tint during the bombardment and the pale default otherwise.
        return bombarding(t) ? 0x9CFFA0 : 0xD8ECFF; }
    /**
     * Darkens to 0.6 by DARKENED and lifts again between 33 s and GONE.
     */
    @Override public float veil(float t)      { return 0.6f * Ease.window(t, DARK, DARKENED, 33f, GONE); }
    @Override public int   veilColor()        { return 0x02050E; }

    // ── KLÄNGE ────────────────────────────────────────────────────────────
    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();

        // Ankunft
        cues.add(Cue.at(0.2f, "block/beacon/ambient", 0.5f, 0.6f));
        cues.add(Cue.at(1f, "block/conduit/ambient", 0.5f, 0.6f));
        cues.add(Cue.own(2.8500001f, "orbital/ankunft", 0.9f));
        // Each arrival layer from here on is tagged unless with the name of the own cue added just
        // above.
        cues.add(Cue.at(2.3000002f, "block/beacon/power1", 0.5f, 0.6f).unless("orbital/ankunft"));
        cues.add(Cue.at(3.15f, "mob/warden/sonic_boom1", 0.6f, 0.9f).unless("orbital/ankunft"));
        cues.add(Cue.at(3.20f, "item/trident/thunder1", 0.5f, 0.8f).unless("orbital/ankunft"));
        cues.add(Cue.at(3.30f, "fireworks/largeblast_far1", 0.5f, 0.7f).unless("orbital/ankunft"));
        cues.add(Cue.at(3.6000001f, "random/explode4", 0.5f, 0.45f).unless("orbital/ankunft"));
        cues.add(Cue.own(4.7f, "orbital/alarm", 0.3f));

        // Grundbrummen bis zum Ende der Salve
        for (float t = 4f; t < CEASE; t += 3.2f) cues.add(Cue.at(t, "block/beacon/ambient", 0.4f, 0.55f));

        // Aufladen und Salve
        cues.add(Cue.at(9.4f, "block/beacon/power2", 1.4f, 0.6f));
        cues.add(Cue.at(9.599999f, "block/respawn_anchor/charge1", 1.3f, 0.5f));
        cues.add(Cue.own(10.2f, "orbital/blaster", 0.75f));

        // Abschuss und Einschlag je Schuss, lauter je näher am Mittelpunkt
        int i = 0;
        for (Shot s : SHOTS) {
            float close = 1f - Math.min(1f, (s.distance() - SAFE) / (REACH - SAFE));
            // A firing sound plays only when a shot comes more than 0.1 s after the previous one,
            // which relies on SHOTS being in time order; the variants cycle from 1 to 4.
            if (i == 0 || s.at() - SHOTS.get(i - 1).at() > 0.1f)
                cues.add(Cue.at(s.at(), "entity/shulker/shoot" + (1 + i % 4), 1.6f + 0.1f * (i % 3), 0.35f).unless("orbital/blaster"));
            // Impact sounds play for every even-indexed shot and for every hit where close exceeds
            // 0.5, i.e. nearer than 27.5 units; volume runs from 0.22 at REACH to 0.67 at SAFE.
            if (i % 2 == 0 || close > 0.5f)
                cues.add(Cue.at(s.hits(), "random/explode" + (1 + i % 4), 0.9f + 0.12f * (i % 4), 0.22f + 0.45f * close).unless("orbital/blaster"));
            i++;
        }

        // Kampfjäger
        cues.add(Cue.at(FIGHTER_IN + 0.2f, "item/elytra/elytra_loop", 1.6f, 0.35f));
        cues.add(Cue.at(13.8f, "mob/phantom/swoop2", 1.3f, 0.7f));
        cues.add(Cue.at(FIGHTER_ROLL - 0.3f, "item/trident/riptide3", 1.5f, 0.5f));
        for (float t : FIGHTER_FIRE) cues.add(Cue.at(t, "entity/shulker/shoot2", 2.0f, 0.3f));
        cues.add(Cue.at(FIGHTER_JUMP - 0.1f, "block/beacon/deactivate", 2, 0.4f));
        cues.add(Cue.at(FIGHTER_JUMP, "mob/warden/sonic_boom3", 1.8f, 0.45f));
        cues.add(Cue.at(FIGHTER_JUMP + 0.05f, "fireworks/blast_far1", 1.6f, 0.4f));
        cues.add(Cue.at(CEASE, "block/beacon/deactivate", 0.6f, 0.6f));

        // Spannstrahl
        cues.add(Cue.at(TRACTOR, "block/beacon/activate", 1.2f, 0.7f));
        cues.add(Cue.at(TRACTOR + 0.1f, "block/conduit/activate", 0.8f, 0.6f));
        // Adds cues at 21.2, 24.2 and 27.2 s; 30.2 s would be past RETRACT.
        for (float t = 21.2f; t < RETRACT; t += 3f)
            cues.add(Cue.at(t, "block/beacon/ambient", 1.3f, 0.55f));
        cues.add(Cue.at(LOWER, "block/respawn_anchor/charge2", 0.8f, 0.5f));
        cues.add(Cue.at(LOWERED - 0.4f, "block/end_portal/eyeplace1", 1.2f, 0.6f));

        // Übergabe und Rückzug des Strahls
        cues.add(Cue.at(28, "item/trident/riptide2", 1.2f, 0.7f));
        cues.add(Cue.at(29.2f,	"block/respawn_anchor/set_spawn1", 1.2f, 0.6f));
        cues.add(Cue.at(28.6f, "block/beacon/deactivate", 1.2f, 0.5f));

        // Anlaufen zum Sprung
        cues.add(Cue.at(30.2f, "block/beacon/power3", 0.5f, 0.6f));
        // This cue comes earlier than the one added just before it; the final sort restores time
        // order.
        cues.add(Cue.own(29.800001f, "orbital/sprung", 0.9f));

        // Sprung
        cues.add(Cue.at(31.800001f, "mob/warden/sonic_charge1", 1.4f, 0.6f).unless("orbital/sprung"));
        cues.add(Cue.at(32.4f, "mob/warden/sonic_boom2", 0.8f, 0.9f).unless("orbital/sprung"));
        cues.add(Cue.at(32.43f, "item/trident/thunder2", 0.7f, 0.7f).unless("orbital/sprung"));
        cues.add(Cue.at(32.600002f, "fireworks/largeblast_far1", 0.6f, 0.6f).unless("orbital/sprung"));

        // Entries were appended out of time order in places, so sorting makes cues() return them
        // by start time.
        cues.sort((a,b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }
}
