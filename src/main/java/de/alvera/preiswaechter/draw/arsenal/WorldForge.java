package de.alvera.preiswaechter.draw.arsenal;

/// **Weltschmiede** (20 s) — Risse laufen über die Scholle, ein Block bricht
/// auf, aus der Grube wächst ein Amboß, Erz und Splitter sammeln sich, drei
/// Hammerschläge fallen, der Kern steigt, färbt sich blau und weiß und
/// implodiert; danach schließt sich die Welt wieder.
public final class WorldForge implements ArsenalShow {

    /**
     * Shared instance; the constructor is private.
     */
    public static final WorldForge SHOW = new WorldForge();
    public static final int MILLIS = 20000;

    @Override public int millis() { return MILLIS; }

    public static final float AHEAD = 7.0f;
    public static final float CRACKS  = 0.5f;   // das erste Knacksen
    public static final float CRACKED = 2.5f;
    public static final float BREAK   = 2.6f;   // der Block reißt los
    public static final float LIFTED  = 3.6f;
    public static final float ANVIL   = 4.0f;   // Amboß erscheint
    public static final float RISEN   = 6.0f;   // Amboß steht
    /**
     * ORES comes before RISEN, so the ring starts while the anvil is still growing.
     */
    public static final float ORES    = 5.0f;   // Erzkreis beginnt
    public static final float SHARDS  = 6.2f;   // Splitter beginnen
    public static final float GATHERED = 8.0f;
    public static final float HAMMER  = 8.0f;   // Hammer erscheint
    public static final float[] STRIKES = { 9.4f, 11.0f, 12.6f };
    public static final float LIFT    = 13.5f;  // der Kern steigt
    public static final float BLUE    = 14.4f;
    public static final float WHITE   = 15.3f;
    public static final float IMPLODE = 16.2f;
    public static final float IMPLODED = 16.7f;
    public static final float HANDOVER = 17.1f;
    public static final float REFORM  = 18.3f;
    public static final float RESTORE = 16.9f;  // die Risse heilen
    public static final float RESTORED = 18.8f;
    /**
     * PIT equals BREAK, but pit() uses BREAK directly.
     */
    public static final float PIT = 2.6f;

    /** Rissintensität 0..1. */
    public static float cracks(float t) {
        float g = Ease.outCubic(Ease.seg(t, CRACKS, CRACKED));
        // Healing happens from RESTORE to RESTORED.
        return g * (1f - Ease.seg(t, RESTORE, RESTORED));   // heilt wieder
    }

    /** Grube öffnet sich ab BREAK und schließt sich bis RESTORED (1 = ganz offen). */
    public static float pit(float t) {
        // outBack overshoots past fully open; the closing starts at 17.3, a little after RESTORE.
        return Ease.outBack(Ease.seg(t, BREAK, LIFTED), 1.2f)
                * (1f - Ease.inOutSine(Ease.seg(t, 17.3f, RESTORED)));
    }

    /** Aufsteigen aus dem Riss — gestaffelt. */
    public static float lift(float delaySec, float t) {
        // je Körper ein Hauch versetzt
        float d = (BREAK - delaySec) * 0.08f;
        return Ease.outCubic(Ease.seg(t, BREAK + d, LIFTED + d))
                * (1f - Ease.inCubic(Ease.seg(t, RESTORE + d * 0.5f, 17.8f + d)));
    }

    // ── Der Amboß ────────────────────────────────────────────────────────
    public static final float ANVIL_SIZE = 2.2f;

    /** Der Amboß: klein → Überschwinger → Bodenmaß. 0 = noch nicht da. */
    public static float anvil(float t) {
        float s = Ease.seg(t, LIFTED + 0.4f, RISEN);
        // outBack with 0.9 overshoots past 1 before it settles at 1.
        return s <= 0 ? 0 : Ease.outBack(s, 0.9f);
    }

    /** Der Amboß schrumpft beim Implodieren. */
    public static float anvilSize(float t) {
        // Example: halfway through the implosion the anvil keeps about 0.875 of its size.
        return 1f - Ease.inCubic(Ease.seg(t, IMPLODE, IMPLODED));
    }

    public static final int ORE_COUNT = 8;

    /** Erzkreis: baut sich ab ORES auf und vergeht bis IMPLODED. */
    public static float orbit(float t) {
        // Builds up over 1.2 s; fades 15.6..16.7.
        return Ease.outCubic(Ease.seg(t, ORES, ORES + 1.2f))
                * (1f - Ease.inCubic(Ease.seg(t, 15.6f, IMPLODED)));
    }

    // ── Die Splitter ─────────────────────────────────────────────────────
    public static final int SHARDS_COUNT = 40;

    /** Splitter-Staffelkurve; -1 = nicht sichtbar. */
    public static float shard(int i, float t) {
        // 1.1000001 * i / 40 staggers the starts over about 1.1 s; the last shard starts at about
        // 7.27 s.
        float s0 = SHARDS + 1.1000001f * i / SHARDS_COUNT, s = Ease.seg(t, s0, s0 + 0.7f);
        // Stays -1 before the start and again after its 0.7 s flight ends.
        return t < s0 || s >= 1f ? -1f : Ease.inCubic(s);
    }

    public static final float HAMMER_SIZE = 4.4f;

    // ── Der Schlag — 3 Schläge ────────────────────────────────────────────
    public static final float HANGING = 135.0f;
    public static final float RAISED = 118.0f;
    public static final float DOWN = 194.0f;
    /**
     * The resting angle after a rebound; from the second strike on, the swing starts here.
     */
    private static final float RESTING = 184.0f;

    /** Zahl der Schläge, die schon gefallen sind (0..3). */
    public static int struck(float t) {
        // STRIKES is ascending, so the count grows monotonically.
        int n = 0;
        for (float s : STRIKES)
            if (t >= s) n++;
        return n;
    }

    /** Sichtbarkeit des Hammers. */
    public static float hammer(float t) {
        // The hammer fades out 0.25..0.75 s after the last strike.
        return Ease.window(t, HAMMER, HAMMER + 0.8f, STRIKES[2] + 0.25f, STRIKES[2] + 0.75f);
    }

    /**
     * Hammerwinkel in Grad: Ausholen auf RAISED, Schlag auf DOWN, Rückprall
     * auf RESTING. Vor dem ersten Schlag hängt er bei HANGING.
     */
    public static float swing(float t) {
        for (int i = 0; i < STRIKES.length; i++) {
            float s = STRIKES[i];
            // Each strike owns 1.2 s before and 0.4 s after; the gaps are 1.6 s, so the windows
            // just meet.
            if (t < s - 1.2f || t >= s + 0.4f) continue;   // 1.2 s Anlauf
            float hold = i == 0 ? HANGING : RESTING;
            // Slow raise over about 1.06 s, then a 0.14 s blow.
            if (t < s - 0.14f)
                return Ease.mix(hold, RAISED, Ease.inOutSine(Ease.seg(t, s - 1.2f, s - 0.14f)));
            if (t < s) {
                float d = Ease.seg(t, s - 0.14f, s);
                // Squared ease: the blow speeds up towards impact.
                return Ease.mix(RAISED, DOWN, d * d);
            }
            // A quarter sine eases back from DOWN to RESTING.
            return Ease.mix(DOWN, RESTING, Ease.sin((float) (Math.PI / 2)
                    * Ease.seg(t, s, s + 0.4f)));   // prellt zurück
        }
        // Outside every window, before the first strike hangs, everything later rests.
        return t < STRIKES[0] ? HANGING : RESTING;
    }

    /** Wieviele Schläge stehen schon hinter uns (0..3). */
    public static int forged(float t) {
        // Same count as struck().
        return struck(t);
    }

    /** Hitzewelle: abklingende Glut je Schlag (1 = gerade getroffen, sinkt auf 0.45). */
    public static float heat(float t) {
        float h = 0;
        for (float s : STRIKES) {
            if (t < s) continue;
            // Each strike raises the heat back to 1; it decays linearly to 0.45 and then holds.
            h = Math.max(h, 1f - 0.55f * Ease.seg(t, s, s + 1.4f));  // 1.4 s Nachglühen
        }
        return h;
    }

    /** Der Kern steigt ab LIFT. */
    public static float rise(float t) {
        return Ease.outCubic(Ease.seg(t, LIFT, LIFT + 1.0f));
    }

    /** Farbstufe des Kerns: -1 vor LIFT, dann 0..2 (Blau, Weiß). */
    public static float colour(float t) {
        if (t < LIFT) return -1f;
        // Each stage adds 0..1 over 0.6 s; the sum reaches 2 at 15.5.
        return Ease.seg(t, BLUE - 0.4f, BLUE + 0.2f) + Ease.seg(t, WHITE - 0.4f, WHITE + 0.2f);
    }

    @Override
    public float shake(float t) {
        // The rumble grows until BREAK and stops 0.5 s later.
        float s = (0.12f + 0.25f * Ease.seg(t, 0f, BREAK)) * (t < BREAK + 0.5f ? 1 : 0)
                + Ease.impulse(t, BREAK, 0.9f, 0.45f)                       // der Riss bricht auf
                + 0.3f * (t < ANVIL || t >= RISEN ? 0 : Ease.sin((float) Math.PI * Ease.seg(t, ANVIL, RISEN)))
                + Ease.impulse(t, 5.9f, 0.6f, 0.3f);                        // Amboß landet
        for (int i = 0; i < STRIKES.length; i++)
            s += Ease.impulse(t, STRIKES[i], 1.0f + 0.35f * i, 0.35f);
        return s + Ease.impulse(t, IMPLODE, 0.4f, 0.4f) + Ease.impulse(t, IMPLODED, 1.3f, 0.45f)
                + (t < RESTORE || t >= RESTORED ? 0 : 0.12f);
    }

    /** Blitz bei jedem Schlag und bei der Implosion. */
    @Override
    public float flash(float t) {
        float f = 0;
        for (int i = 0; i < STRIKES.length; i++) f += Ease.flash(t, STRIKES[i], 0.45f + 0.15f * i, 0.2f);
        f += Ease.flash(t, IMPLODED, 0.9f, 0.4f);         // die Implosion
        // Clamped because the flashes can overlap.
        return Math.min(1f, f);
    }
    @Override public int flashColor() { return 0xFFF0D0; }

    /** Abdunkelung während der Show, kurz verstärkt nach dem letzten Schlag. */
    @Override
    public float veil(float t) {
        // Cap 0.7; the extra darkness bridges the last strike and LIFT.
        return Math.min(0.7f, 0.45f * Ease.window(t, 0.4f, BREAK, IMPLODED, RESTORED)
                + 0.20f * Ease.window(t, STRIKES[2] + 0.4f, LIFT - 0.2f, LIFT, LIFT + 0.4f));
    }
    @Override public int veilColor() { return 0x1A0804; }

    @Override public Cue[] cues() { return CUES; }

    @Override public float handover() { return HANDOVER; }
    @Override public float reform()   { return REFORM; }
    /**
     * Four times the 0.5 spin of WorldFold.
     */
    @Override public float spin()     { return 2.0f; }

    /**
     * Listed in time order; unlike WorldFold, this list is not sorted.
     */
    private static final Cue[] CUES = {
        Cue.at(0.00f, "ambient/weather/thunder1", 0.4f, 0.5f),
        Cue.at(0.1f, "block/deepslate/break1", 0.5f, 0.6f),
        Cue.at(0.9f, "block/basalt/break2", 0.5f, 0.5f),
        Cue.at(1.7f, "block/basalt/break4", 0.45f, 0.6f),
        Cue.at(BREAK, "random/explode2", 0.6f, 0.7f),    // der Block reißt auf
        Cue.at(BREAK + 0.02f, "block/deepslate/break1", 0.4f, 0.9f),
        Cue.at(BREAK + 0.3f, "liquid/lava", 0.6f, 0.8f),
        Cue.at(ANVIL, "random/anvil_use", 0.5f, 0.8f),
        Cue.at(ANVIL + 0.6f, "liquid/lavapop", 0.6f, 0.6f),
        Cue.at(RISEN - 0.1f, "random/anvil_land", 0.5f, 1.0f),   // Amboß landet
        Cue.at(5.2f, "block/amethyst/shimmer", 0.7f, 0.6f),
        Cue.at(SHARDS, "block/chain/break1", 0.6f, 0.6f),
        Cue.at(7.0f, "block/chain/break3", 0.7f, 0.6f),
        Cue.at(HAMMER, "item/trident/thunder2", 0.8f, 0.6f),
        Cue.at(8.1f, "block/beacon/activate", 0.6f, 0.7f),

        Cue.at(STRIKES[0], "random/anvil_land", 1.0f, 1.2f),      // Schlag 1
        Cue.at(STRIKES[0], "item/mace/smash_ground_heavy", 0.8f, 0.9f),
        Cue.at(STRIKES[0] + 0.02f, "item/trident/thunder1", 1.2f, 0.6f),
        Cue.at(STRIKES[1], "random/anvil_land", 0.9f, 1.2f),      // Schlag 2
        Cue.at(STRIKES[1], "item/mace/smash_ground_heavy", 0.75f, 0.9f),
        Cue.at(STRIKES[1] + 0.02f, "item/trident/thunder2", 1.1f, 0.6f),
        Cue.at(STRIKES[2], "random/anvil_land", 0.8f, 1.3f),      // Schlag 3
        Cue.at(STRIKES[2], "item/mace/smash_ground_heavy", 0.7f, 1.0f),
        Cue.at(STRIKES[2] + 0.02f, "item/trident/thunder1", 1.0f, 0.7f),
        Cue.at(STRIKES[2] + 0.05f, "random/explode1", 1.2f, 0.5f),

        Cue.at(LIFT, "block/amethyst/shimmer", 0.6f, 0.8f),
        Cue.at(BLUE, "block/respawn_anchor/charge2", 1.0f, 0.7f),
        Cue.at(WHITE, "block/respawn_anchor/charge3", 1.4f, 0.7f),
        Cue.at(IMPLODE, "block/respawn_anchor/deplete1", 0.5f, 0.9f),
        Cue.at(IMPLODE + 0.1f, "portal/trigger", 1.8f, 0.4f),
        Cue.at(IMPLODED, "random/explode3", 0.7f, 0.8f),
        Cue.at(IMPLODED + 0.02f, "item/totem/use_totem", 0.8f, 0.5f),

        Cue.at(HANDOVER, "item/trident/riptide1", 1.3f, 0.7f),
        Cue.at(REFORM - 1.1f, "block/deepslate/place1", 0.6f, 0.6f),
        Cue.at(REFORM - 0.5f, "block/deepslate/place1", 0.7f, 0.6f),
        Cue.at(REFORM, "random/anvil_land", 2.0f, 0.35f),
        Cue.at(REFORM, "block/respawn_anchor/set_spawn1", 1.5f, 0.6f),
    };

    /**
     * Only SHOW exists.
     */
    private WorldForge() {}
}
