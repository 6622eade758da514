package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * The duel against the Warden: eight blows on the barrier, the clash and its breaks, the throw,
 * the encircling circles, the charged beam and the crumbling to ash. Every channel is a function
 * of the show time in seconds.
 */
public final class Disintegration implements ArsenalShow {

    public static final Disintegration SHOW = new Disintegration();

    public static final int MILLIS = 37000;

    private Disintegration() {}

    @Override public int millis() { return MILLIS; }

    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }

    // ── appearance ───────────────────────────────────────────────────────────────
    public static final float SPAWN = 0.4f;
    public static final float RISEN = 2.6f;
    public static final float ROAR  = 2.8f;
    public static final int OVERHEAD = 0, SIDE = 1, LEAP = 2, THRUST = 3, DASH = 4; // impact kinds

    /** One blow: its timing, the shape of the approach and of the recoil. */
    public record Attack(
            float hits,       // when it lands
            int kind,         // impact shape: OVERHEAD, SIDE, LEAP, THRUST, DASH
            float force,      // strength of the blow
            float from,       // standoff the run-up starts from
            float flight,     // seconds in the air
            float arc,        // peak lift during the flight
            float back,       // standoff it recoils to
            float backTime,   // seconds spent returning
            float side) {     // sideways offset
        /**
         * The launch precedes the hit by the flight time. For the first blow that is 4.50 − 0.42 =
         * 4.08.
         */
        public float launch() { return hits - flight; }
        /**
         * The last blow lands at 12.95 + 1.85 = 14.8, the same instant as BLAST, DROP and THROW.
         */
        public float landed() { return hits + backTime; }
    }

    /** The eight blows, in order. The last one turns into the clash. */
    public static final Attack[] ATTACKS = {
            new Attack( 4.50f, LEAP,    1.2f,  9.0f, 0.42f,  3.8f, 11.5f, 0.80f,   0f),
            new Attack( 6.00f, DASH,    1.0f, 11.5f, 0.30f,  0.4f,  4.2f, 0.35f, -18f),
            new Attack( 6.75f, SIDE,    1.4f,  4.2f, 0.22f,  0.8f, 13.0f, 0.85f, -18f),
            new Attack( 8.40f, LEAP,    1.6f, 13.0f, 0.50f,  6.5f, 12.0f, 0.80f,  22f),
            new Attack( 9.80f, DASH,    1.0f, 12.0f, 0.30f,  0.3f,  3.9f, 0.30f,  10f),
            new Attack(10.50f, OVERHEAD,0.9f,  3.9f, 0.20f,  1.4f,  3.7f, 0.25f,  10f),
            new Attack(11.12f, THRUST,  1.5f,  3.7f, 0.18f,  0.2f, 14.0f, 0.90f,  10f),
            new Attack(12.95f, LEAP,    2.0f, 14.0f, 0.75f,  9.5f,  4.7f, 1.85f,  -8f)};

    public static final float CROUCH   = 0.18f;   // crouch before each launch
    public static final float HOLD_HIT = 0.06f;   // seconds held at contact before the recoil

    // ── the clash ───────────────────────────────────────────────────────────────
    public static final int   LAYERS = 5;
    public static final float LAYER_GAP = 0.32f;
    public static final float[] BREAKS = { 13.3f, 13.65f, 14f, 14.35f }; // the layers break one by one

    // ── after the clash ─────────────────────────────────────────────────────────
    public static final float BLAST  = 14.8f;
    public static final float DROP   = 14.8f;
    public static final float THROW  = 14.8f;
    public static final float SLAM   = 16.1f;   // impact
    public static final float CIRCLES = 16.8f;  // the encircling build
    public static final float CIRCLE_GAP = 0.18f, CIRCLE_TILT = 0.00f;
    public static final int   CIRCLE_COUNT = 15;
    public static final float CHARGE = 19.6f;
    public static final float BEAM   = 21.0f;   // → 24.8: the beam
    public static final float WANE   = 24.8f;   // → 27.4: the beam fades
    public static final float OUT    = 27.4f;
    public static final float ASH    = 27.9f;   // → 29.3: crumbling to ash
    public static final float CRUMBLED = 29.3f;
    public static final float LIFT   = 29.6f;   // → 30.8: the tool rises
    public static final float HANDOVER = 30.8f;
    public static final float REFORM = 32.0f;
    public static final float GONE   = 36.0f;   // the crater has closed

    // ── geometry ────────────────────────────────────────────────────────────────
    public static final float CLOSE = 3.4f;     // standoff at contact
    public static final float THROW_FAR = 24.0f;
    public static final float THROW_HIGH = 11.0f;
    public static final float SCALE = 1.25f;
    public static final float BEAM_RADIUS = 6.5f;
    public static final float CRATER = 11f;     // crater radius at full size
    public static final float BARRIER = 2.6f;

    @Override public float shake(float t) {
        float s = Ease.impulse(t, ROAR, 0.35f, 0.6f);
        for (var a : ATTACKS) s += Ease.impulse(t, a.hits(), 0.55f * a.force(), 0.28f)
                                 + Ease.impulse(t, a.landed(), 0.10f * a.force(), 0.2f);
        for (float b : BREAKS) s += Ease.impulse(t, b, 0.6f, 0.2f);
        // Capped at 2.4 however many impulses overlap.
        return Math.min(2.4f, s + 0.20f * Ease.window(t, last().hits(), last().hits() + 0.2f, 14.7f, BLAST)
                              + Ease.impulse(t, BLAST, 1.6f, 0.4f)   // the blast
                              + Ease.impulse(t, SLAM, 1.1f, 0.5f)
                              + 0.15f * Ease.window(t, CHARGE, 20.9f, BEAM, 21.1f)
                              + (Ease.impulse(t, BEAM, 2.0f, 0.9f)    // the beam
                              + 0.5f * beam(t)));
    }

    @Override public float flash(float t) {
        float f = 0;
        for (var a : ATTACKS) f += Ease.flash(t, a.hits(), 0.12f * a.force(), 0.25f);
        for (float b : BREAKS) f += Ease.flash(t, b, 0.20f, 0.2f);
        return Math.min(1f, f + Ease.flash(t, BLAST, 0.50f, 0.35f)   // blast
                             + (Ease.flash(t, BEAM, 0.85f, 0.9f)       // beam
                             + Ease.flash(t, SLAM, 0.15f, 0.3f)));   // the slam
    }
    @Override public int   flashColor() { return 0xC8DCFF; } // the default: hits, breaks, blast, slam
    @Override public int   flashColor(float t) {
        return t >= CHARGE ? 0xFFD890 : 0xC8DCFF;           // warmer from the charge on
    }
    /**
     * Fades in as the Warden rises and fades out over 8.1 s after OUT, ending at 35.5.
     */
    @Override public float veil(float t) { return 0.38f * Ease.window(t, SPAWN, RISEN, OUT, OUT + 8.1f); }
    @Override public int   veilColor()  { return 0x0C0616; }
    @Override public int   veilColor(float t) {
        // 28.4 is one second after OUT.
        return t >= BEAM && t < 28.4f ? 0x2A1206 : 0x0C0616; // tinted while the beam burns
    }

    @Override public Cue[] cues() { return CUES; }

    private static final Cue[] CUES = buildCues();

    private static Cue[] buildCues() {
        List<Cue> c = new ArrayList<>();
        // ── appearance ──────────────────────────────────────────────────────────
        c.add(Cue.at(SPAWN,            "block/sculk_shrieker/shriek2",         0.60f, 0.50f));
        c.add(Cue.at(SPAWN + 0.3f,     "mob/warden/emerge",                    1.10f, 0.80f));
        c.add(Cue.at(ROAR,             "mob/warden/roar_3",                    1.25f, 0.80f));
        c.add(Cue.at(ROAR + 0.05f,     "mob/illusion_illager/prepare_mirror",  0.70f, 0.50f));

        // ── each blow ───────────────────────────────────────────────────────────
        for (int i = 0; i < ATTACKS.length; i++) {
            var a = ATTACKS[i];
            // Louder for stronger blows: force 2.0 gives 1.0 and force 0.9 gives 0.78.
            float level = 0.6f + 0.2f * a.force();
            // Same offset as CROUCH, so the scream starts with the crouch. Blows at index 0, 1, 3,
            // 4 and 7 get one.
            float scream = a.launch() - 0.18f;  // as the crouch begins
            // screams on leaps and on every third blow from the second
            if (a.kind() == LEAP || i % 3 == 1)
                c.add(Cue.at(scream, "mob/endermen/scream" + (1 + i % 4), 0.70f, 0.45f * level));
            // Only the blows at index 3, 6 and 7 (forces 1.6, 1.5, 2.0) add the roar.
            if (a.force() >= 1.5f) c.add(Cue.at(scream + 0.02f, "mob/ravager/roar" + (1 + i % 4), 1.30f, 0.45f));
            // Sound variants cycle through 1 + i % n, which keeps each number between 1 and n.
            // This cue sits 0.28 s before the launch, where barrierUp starts the raise.
            c.add(Cue.at(a.launch() - 0.28f, "block/amethyst/place" + (1 + i % 4), 1.6f, 0.50f));
            c.add(Cue.at(a.launch() - 0.26f, "block/respawn_anchor/charge1",      2.0f, 0.30f));
            // the launch
            c.add(Cue.at(a.launch(),          a.kind() == DASH || a.kind() == THRUST ? ("item/trident/riptide" + (1 + i % 3)) : ("entity/player/attack/sweep" + (1 + i % 7)), a.kind() == DASH ? 1.4f : 0.6f, 0.60f));
            // impact
            c.add(Cue.at(a.hits(),         "item/shield/block" + (1 + i % 5),   0.9f, level));
            c.add(Cue.at(a.hits() + 0.01f, "random/anvil_land",                 0.6f + 0.1f * (i % 3), 0.35f * level));
            c.add(Cue.at(a.hits() + 0.01f, "item/mace/smash_ground" + (1 + i % 4), 1.2f, 0.50f * level));
            c.add(Cue.at(a.hits() + 0.02f, "block/amethyst/break" + (1 + i % 4),0.8f, 0.70f * level));
            c.add(Cue.at(a.hits() + 0.03f, "block/beacon/power" + (1 + i % 3),         2.0f, 0.35f)); // the barrier
            // a hurt cry after the long recoils
            if (a.back() - CLOSE > 6f) c.add(Cue.at(a.hits() + 0.1f, "mob/warden/hurt_" + (1 + i % 4), 1.4f, 0.5f));
        }

        // the last blow and the clash
        var a8 = last();
        c.add(Cue.at(a8.launch() - 0.28f, "block/beacon/activate",                 1.6f, 0.60f));
        // Four rising notes 0.05 s apart, at pitches 1.3 to 1.6.
        for (int i = 1; i < 5; i++)
            c.add(Cue.at(a8.launch() - 0.28f + 0.05f * i,
                  "block/amethyst/place" + (1 + i % 4), 1.2f + 0.1f * i, 0.5f));
        // Grinding at 13.05, 13.55 and 14.05, while the layers break.
        for (int i = 0; i < 3; i++)
            c.add(Cue.at(a8.hits() + 0.1f + 0.5f * i, "block/grindstone/grindstone" + (1+i), 0.6f, 0.70f));
        for (int i = 0; i < BREAKS.length; i++) {
            c.add(Cue.at(BREAKS[i], "random/glass" + (1 + i % 3),        0.80f, 0.90f));
            c.add(Cue.at(BREAKS[i] + 0.01f, "block/amethyst/break" + (1 + i % 4), 0.60f, 0.80f));
            c.add(Cue.at(BREAKS[i] + 0.02f, "item/shield/block" + (1 + i % 5), 0.70f, 0.60f));
        }

        // ── the blast, the throw, the slam ──────────────────────────────────────
        c.add(Cue.at(DROP - 0.25f, "block/respawn_anchor/charge3",     1.6f, 0.60f));
        c.add(Cue.at(THROW,        "random/explode3",                  0.80f, 0.90f));
        c.add(Cue.at(THROW + 0.01f,"item/trident/thunder2",              1.2f, 0.6f));
        c.add(Cue.at(THROW + 0.02f, "block/respawn_anchor/deplete1", 1.4f, 0.6f));
        c.add(Cue.at(THROW + 0.05f, "entity/player/attack/knockback1",   0.5f, 0.8f));
        c.add(Cue.at(THROW + 0.10f,"mob/warden/hurt_2",                  1.3f, 0.7f));
        c.add(Cue.at(15.55f,        "random/anvil_land",                    1.8f, 0.45f));
        c.add(Cue.at(SLAM,          "item/mace/smash_ground_heavy",      0.6f, 0.90f));
        c.add(Cue.at(SLAM + 0.03f, "random/explode2",                  0.80f, 0.50f));

        // ── the circles build in a staggered rhythm ─────────────────────────────
        for (int i = 0; i < CIRCLE_COUNT; i += 2)
            c.add(Cue.at(CIRCLES + CIRCLE_GAP * i, "block/enchantment_table/enchant" + (1 + i % 3), 0.60f + 0.08f * i, 0.60f));
        c.add(Cue.at(CIRCLES + 0.1f, "block/beacon/activate", 0.60f, 0.60f));

        // ── the charge and the beam ─────────────────────────────────────────────
        c.add(Cue.at(CHARGE,        "block/beacon/power2",                0.60f, 0.70f));
        c.add(Cue.at(CHARGE + 0.30f,"block/respawn_anchor/charge3",          0.70f, 0.60f));
        c.add(Cue.at(BEAM - 0.6f,"block/end_portal/endportal",              0.70f, 0.60f));
        c.add(Cue.at(BEAM - 0.05f, "mob/warden/sonic_boom1",                  0.50f, 1.0f));
        c.add(Cue.at(BEAM,          "item/trident/thunder1",               0.50f, 0.90f));
        c.add(Cue.at(BEAM + 0.05f, "random/explode4",                  0.50f, 0.9f));
        c.add(Cue.at(BEAM + 0.15f, "mob/blaze/breathe1",                 0.50f, 0.80f));
        c.add(Cue.at(BEAM + 0.4f,"mob/wither/spawn",                        0.60f, 0.60f));
        // Breaths fall at 21.6, 22.5, 23.4 and 24.3, stopping before WANE.
        for (float t = BEAM + 0.6f; t < WANE; t += 0.9f)
            c.add(Cue.at(t, "mob/blaze/breathe" + (1 + (int)(t * 10) % 4), 0.50f, 0.60f));

        // ── the beam fades ─────────────────────────────────────────────────────
        c.add(Cue.at(WANE,   "block/beacon/deactivate",           0.50f, 0.70f));
        c.add(Cue.at(OUT - 0.6f, "random/fizz",                            0.50f, 0.70f));

        // ── ash ────────────────────────────────────────────────────────────────
        c.add(Cue.at(ASH,        "dig/gravel1",                 0.60f, 0.80f));
        c.add(Cue.at(ASH + 0.30f,  "dig/sand2",                 0.70f, 0.80f));
        c.add(Cue.at(ASH + 0.6f, "random/fizz",                              0.60f, 0.60f));
        c.add(Cue.at(ASH + 1.1f,"dig/sand4",                 0.60f, 0.70f));
        // ── the tool rises ─────────────────────────────────────────────────────
        c.add(Cue.at(LIFT,       "block/amethyst/shimmer",                0.80f, 0.70f));
        c.add(Cue.at(LIFT + 0.4f,"block/respawn_anchor/charge2",          1.20f, 0.50f));
        c.add(Cue.at(HANDOVER,"item/trident/riptide2",                  1.20f, 0.70f));
        c.add(Cue.at(REFORM,"block/respawn_anchor/set_spawn1",          1.20f, 0.60f));

        // Cues are added by section, not in time order, and the sort puts them in firing order.
        // List.sort is stable, so cues at the same instant keep their insertion order.
        c.sort((p, q) -> Float.compare(p.at(), q.at()));
        return c.toArray(new Cue[0]);
    }

    // ── presence ──────────────────────────────────────────────────────────────────

    public static boolean present(float t)  { return t >= SPAWN && t < CRUMBLED; }

    // ── the clash ────────────────────────────────────────────────────────────────

    public static Attack last() { return ATTACKS[ATTACKS.length - 1]; }

    /**
     * Runs from the last hit (12.95) until BLAST (14.8).
     */
    public static boolean clashing(float t) { return t >= last().hits() && t < BLAST; }

    /** Barrier layers still standing: all of them from shortly before the last launch, one fewer per break. */
    public static int layers(float t) {
        // Outside the clash window, from 0.30 s before the last launch (12.20 − 0.30 = 11.90) to
        // 0.3 s after the throw, one layer is shown. That is the same count left after all four
        // breaks. LAYERS must stay larger than BREAKS.length, or the count reaches zero.
        if (t < last().launch() - 0.30f || t >= THROW + 0.3f) return 1;
        int n = LAYERS;
        for (float b : BREAKS) if (t >= b) n--;
        return n;
    }

    /** Standoff during the clash: drawn closer at each break, with a fast tremble. */
    private static float clashFront(float t) {
        // Four breaks of 0.32 each bring 4.68 down to 3.40, which is CLOSE, so the clash ends at
        // the contact standoff.
        float f = 4.68f;
        for (float b : BREAKS) f -= 0.32f * Ease.outCubic(Ease.seg(t, b, b + 0.10f));
        return f - 0.05f * (1 + Ease.sin(t * 31f));
    }

    /** The Warden coming up out of the ground. */
    public static float risen(float t) { return Ease.outCubic(Ease.seg(t, SPAWN + 0.3f, RISEN)); }

    // ── blow motion ────────────────────────────────────────────────────────────
    /**
     * The phase the figure is in, as {@code [blow, phase(0 crouch 1 strike 2 return 3 approach), progress]}.
     * Split out so the standoff and the lift can never disagree about where the swing is.
     */
    public static float[] motion(float t) {
        float prevLand = RISEN;
        for (int i = 0; i < ATTACKS.length; i++) {
            var a = ATTACKS[i];
            // The crouch is cut short rather than overlapping the previous recoil. Each blow must
            // still land before the next one launches, or a phase range would end before it
            // starts.
            float crouch0 = Math.max(prevLand, a.launch() - CROUCH);
            if (t < crouch0) return new float[]{ i, 3, Ease.seg(t, prevLand, crouch0) };
            if (t < a.launch()) return new float[]{ i, 0, Ease.seg(t, crouch0, a.launch()) };
            if (t < a.hits())   return new float[]{ i, 1, Ease.seg(t, a.launch(), a.hits()) };
            if (t < a.landed()) return new float[]{ i, 2, Ease.seg(t, a.hits(), a.landed()) };
            prevLand = a.landed();
        }
        // After the eighth recoil (12.95 + 1.85 = 14.8, the blast), callers get index 8, phase 3,
        // progress 1, and must not use index 8 into ATTACKS.
        return new float[]{ ATTACKS.length, 3, 1 };
    }

    /**
     * Distance to the barrier: approach to the blow's start, crouch back a little, strike in to
     * {@link #CLOSE}, hold, then recoil to {@code back}. The last blow stays at the clash front.
     */
    public static float standoff(float t) {
        float[] b = motion(t);
        int i = (int) b[0]; float f = b[2];
        // After the eighth blow the figure stays at that blow's back of 4.7.
        if (i >= ATTACKS.length) return ATTACKS[ATTACKS.length - 1].back();
        var a = ATTACKS[i];
        // The first blow approaches from 7.0 to its from of 9.0. Every later from equals the
        // previous back, so those approaches do not move.
        float prev = i == 0 ? 7.0f : ATTACKS[i - 1].back();
        return switch ((int) b[1]) {
            case 0 -> a.from() + 0.5f * Ease.outCubic(f);            // crouch
            // The last blow's strike ends where clashFront stands at its hit time, so the strike
            // runs into the clash without a jump.
            case 1 -> Ease.mix(a.from() + 0.5f,
                               a == last() ? clashFront(a.hits()) : CLOSE,
                               (float) Math.pow(f, 1.25));
            // The recoil mix is measured from HOLD_HIT / backTime onward, so the first 0.06 s is
            // the hold. For the first blow that is 0.075 of its 0.80 s.
            case 2 -> a == last() ? clashFront(t)
                                  : Ease.mix(CLOSE, a.back(),        // held at contact, then the recoil
                                             Ease.outCubic(Ease.seg(f, HOLD_HIT / a.backTime(), 1)));
            default -> Ease.mix(prev, a.from(),                   // approach to the next start
                                Ease.inOutSine(f));
        };
    }

    /** Height over the ground during the strike and the recoil. */
    public static float lift(float t) {
        float[] b = motion(t);
        int i = (int) b[0]; if (i >= ATTACKS.length) return 0;
        var a = ATTACKS[i];
        float f = b[2];
        if (a == last()) return switch ((int) b[1]) {
            // At the end of the strike the sine term is zero, leaving 1.2, which is the base of
            // the hover below.
            case 1 -> a.arc() * (float) Math.sin(Math.PI * f) + 1.2f * f; // lands raised
            case 2 -> 1.2f + 0.1f * Ease.sin(t * 7f);                  // hovering in the clash
            default -> 0;
        };
        return switch ((int) b[1]) {
            // In the recoil the hop grows with distance: the blow at index 6 recoils to 14.0 and
            // peaks at 0.4 + 0.2 × 10.6 = 2.52.
            case 1 -> a.arc() * (float) Math.sin(Math.PI * f);        // up and over
            // the recoil hop grows with the distance of the recoil
            case 2 -> (0.4f + 0.2f * (a.back() - CLOSE))
                        * (float) Math.sin(Math.PI * Ease.seg(f, HOLD_HIT / a.backTime(), 1));
            default -> 0;
        };
    }

    /** Side offset: swept to the next blow's side during the approach. */
    public static float side(float t) {
        float[] b = motion(t);
        int i = (int) b[0]; if (i >= ATTACKS.length) return ATTACKS[ATTACKS.length - 1].side();
        float prevSide = i == 0 ? 0 : ATTACKS[i - 1].side();
        // Only the approach sweeps sideways, and the first blow sweeps from 0.
        return (int) b[1] == 3
                ? Ease.mix(prevSide, ATTACKS[i].side(), Ease.inOutSine(b[2]))
                : ATTACKS[i].side();
    }

    /** The blow currently landing, or null. */
    public static Attack struck(float t) {
        // Returns the first blow within 0.55 s of its hit. The closest hits (10.50 and 11.12) are
        // 0.62 apart, so only one blow can match at a time.
        for (var a : ATTACKS) if (t >= a.hits() && t < a.hits() + 0.55f) return a;
        return null;
    }

    /**
     * How far the barrier is raised (0..1): it pops up before each launch and sinks after the
     * hit; for the last blow it stays up until the blast.
     */
    public static float barrierUp(float t) {
        float u = 0;
        for (var a : ATTACKS) {
            float fadeIn = a.launch() - 0.28f;
            // The last blow keeps the barrier up through the clash until BLAST and lets it sink by
            // BLAST + 0.25.
            float end = a == last() ? BLAST : a.hits() + 0.14f,
                  fadeTo = a == last() ? BLAST + 0.25f : a.hits() + 0.42f;
            // Only blows whose raise-and-sink window holds t count, and the highest one wins, so
            // overlapping blows never add up.
            if (!(t >= fadeIn && t < fadeTo)) continue;
            u = Math.max(u, Ease.outBack(Ease.seg(t, fadeIn, a.launch()), 1.6f)
                             * (1 - Ease.inCubic(Ease.seg(t, end, fadeTo))));
        }
        return u;
    }

    /** Barrier brightness: its raise, each hit, the clash, each break and the blast. */
    public static float barrier(float t) {
        float v = 0.45f * barrierUp(t);
        for (var a : ATTACKS)
            v = Math.max(v, (0.5f + 0.25f * a.force()) * Ease.window(t, a.hits() - 0.05f, a.hits(), a.hits() + 0.12f, a.hits() + 0.55f));
        if (clashing(t)) v = Math.max(v, 0.75f + 0.12f * Ease.sin(t * 40.0f));
        for (float b : BREAKS) v = Math.max(v, Ease.window(t, b - 0.03f, b, b + 0.08f, b + 0.30f));
        // Capped at 1. For the last blow the hit brightness alone is 0.5 + 0.25 × 2.0 = 1.
        return Math.min(1f, Math.max(v, Ease.window(t, BLAST - 0.1f, BLAST, BLAST + 0.1f, BLAST + 0.3f)));
    }

    /** Knock on each hit and each break. */
    public static float push(float t) {
        float p = 0;
        for (var a : ATTACKS) p += Ease.impulse(t, a.hits(), 0.12f * a.force(), 0.1f);
        for (float b : BREAKS) p += Ease.impulse(t, b, 0.15f, 0.1f);
        return p;
    }

    /** Arm reach: out before each launch until just after the hit, and again through the circles and the charge. */
    public static float reach(float t) {
        float r = 0;
        for (var a : ATTACKS) {
            // The last blow holds the reach until 15.0, just past BLAST at 14.8.
            float end = a == last() ? 15.0f : a.hits() + 0.15f;
            r = Math.max(r, Ease.window(t, a.launch() - 0.38f, a.launch() - 0.18f, end, end + 0.3f));
        }
        return Math.max(r, Ease.window(t, CIRCLES - 0.4f, CIRCLES + 0.3f, 21.8f, 22.4f));
    }

    public static float strain(float t) {
        // The strain holds at 0.70 from the last hit at 12.95 until BLAST.
        float s = Math.max(0.70f * Ease.window(t, ATTACKS[ATTACKS.length - 1].hits(), ATTACKS[ATTACKS.length - 1].hits() + 0.20f, BLAST, BLAST + 0.30f),
                           0.60f * Ease.window(t, CHARGE, BEAM, 21.5f, 22.2f)); // the beam
        for (var a : ATTACKS) s = Math.max(s, Ease.impulse(t, a.hits(), 0.45f * a.force(), 0.20f));
        for (float b : BREAKS) s = Math.max(s, Ease.impulse(t, b, 1.0f, 0.20f));
        return Math.min(1f, s);
    }

    public static float thrown(float t) {                        // progress of the throw, blast → slam
        float k = Ease.seg(t, BLAST, SLAM);
        // Goes from 0 at k = 0 to 1 at k = 1, fastest at the start. At k = 0.5 it is 1 − 0.1 − 0.3
        // = 0.6.
        return 1 - (1 - k) * (1 - k) * 0.4f - 0.6f * (1 - k);
    }
    /**
     * The quadratic fall ends at 15.55, the time of the anvil cue.
     */
    public static float fallen(float t) { float k = Ease.seg(t, BLAST, 15.55f); return k * k; }

    // ── the beam ────────────────────────────────────────────────────────────────────

    public static float charred(float t) { return Ease.seg(t, 21.3f, 22.6f); }
    public static float stands(float t) { return Ease.inOutSine(Ease.seg(t, 21.4f, 23.2f)); }
    /**
     * Drops to 0.3 of the char by ASH, then falls to nothing as the crumble completes.
     */
    public static float embers(float t) { return charred(t) * (1 - 0.7f * Ease.seg(t, WANE, ASH)) * (1 - crumble(t)); }
    public static float crumble(float t) {
        return Ease.inOutSine(Ease.seg(t, ASH, CRUMBLED));
    }

    public static float risenTool(float t) { return Ease.outCubic(Ease.seg(t, LIFT, HANDOVER)); }

    // ── the encircling circles: staggered in, out from the front one while the beam fades ──
    public static float circle(int i, float t) {
        float start = CIRCLES + i * CIRCLE_GAP;
        float born = Ease.outBack(Ease.seg(t, start, start + 0.55f), 1.4f);
        // d runs from 1 for circle 0 down to 1/15 for circle 14. Circle 0 fades from 26.9 to
        // 29.15, and circle 14 from about 24.94 to 27.52.
        float d = (CIRCLE_COUNT - i) / (float) CIRCLE_COUNT;
        return born * (1 - Ease.inCubic(Ease.seg(t, WANE + 2.1f * d, OUT + 1.75f * d)));
    }

    /** Each circle one step higher; the middle ones are widest. */
    public static float circleHeight(int i) { return 3.0f + 6.5f * i; }
    /**
     * Radius is 9.5 at circles 0 and 14 and 13.5 at circle 7. CIRCLE_COUNT must be above 1, or the
     * divisor is zero.
     */
    public static float circleRadius(int i) { return 9.5f + 4.0f * (float) Math.sin(Math.PI * i / (CIRCLE_COUNT - 1)); }

    // ── the charge and the beam ─────────────────────────────────────────────────────

    public static float charge(float t) { // builds up to the beam, peaks as it fires
        // Starts at 0.45, adds 0.35 over the charge and 0.60 around the firing. The sum of 1.4 is
        // capped at 1.
        return Math.min(1f, 0.45f + 0.35f * Ease.seg(t, CHARGE, BEAM) + 0.60f * Ease.window(t, 20.9f, 21.1f, 21.5f, WANE));
    }
    public static float beam(float t) { return Ease.window(t, BEAM - 0.08f, BEAM + 0.12f, WANE, OUT); }
    /**
     * Narrows from 1.0 to 0.25 while the beam fades.
     */
    public static float beamWidth(float t) { return 1.0f - 0.75f * Ease.inOutSine(Ease.seg(t, WANE, OUT)); }
    public static float crater(float t) { // crater radius: opens with the beam, closes before the end
        float grow = Ease.outCubic(Ease.seg(t, BEAM, 22.6f));
        // The crater closes between 34.8 and GONE (36.0).
        return CRATER * grow * (1 - Ease.inOutSine(Ease.seg(t, 34.8f, GONE)));
    }

    /** Heat of the impact site: none before the beam, then cooling slowly to a quarter by {@link #GONE}. */
    public static float heat(float t) {
        if (t < BEAM) return 0;
        // Jumps to 1 when the beam fires, holds until WANE, then falls to 0.25 at GONE.
        return 1.0f - 0.75f * Ease.seg(t, WANE, GONE);
    }
}
