package de.alvera.preiswaechter.draw.arsenal;

/**
 * The world tree: veins spread and roots push up, the trunk and branches
 * grow, a leaf crown swells and is shed, the trunk splits open and a burst
 * whirls away before the roots retract.
 *
 * <p>Phase table (seconds, 20 s total):</p>
 * <pre>
 *  0.20–2.40  VEINS      veins spread out
 *  1.20–3.80  ROOTS      seven roots push up, staggered 0.25 s apart
 *  3.50–6.00  TRUNK      the trunk grows
 *  5.00–7.30  BRANCHES   six branches extend, staggered
 *  5.60–7.60  CROWN      each leaf grows in, then holds
 *  7.80       CRACK      the crack
 *  8.20–13.60 GLOW       the glow swells and fades
 * 10.00–11.60 SHED       leaves drop, one after another
 * 11.00–12.40 SPLIT      the trunk splits open
 * 11.60–12.60 REVEAL     the reveal opens
 * 13.30–16.40 WHIRL      the burst whirls away
 * 16.40       HANDOVER
 * 16.80–19.40 RETRACT    veins and roots retract
 * 17.60       REFORM
 *  0.30–19.40 VEIL       veil fades in, holds, and fades out
 * </pre>
 */
public final class WorldTree implements ArsenalShow {
    public static final WorldTree SHOW = new WorldTree();

    // ---- shape constants -------------------------------------------------
    public static final int MILLIS = 20_000;
    /** How far ahead the tree stands. */
    public static final float AHEAD = 7.5f;

    // ---- timeline --------------------------------------------------------
    /** The veins start spreading. */
    public static final float VEINS = 0.20f;
    public static final float ROOTS = 1.20f;
    public static final float ROOTED = 3.50f;
    public static final float GROW = 3.50f;
    public static final float TRUNK_UP = 6.00f;
    public static final float BRANCHES = 5.00f;
    public static final float CROWN = 5.60f;
    public static final float GROWN = 7.60f;
    public static final float CRACK = 7.80f;
    public static final float GLOW = 8.20f;
    public static final float SHED = 10.00f;
    public static final float SHED_DONE = 11.60f;
    public static final float SPLIT = 11.00f;
    public static final float OPEN = 12.40f;
    public static final float REVEAL = 11.60f;
    public static final float BURST = 13.30f;
    public static final float HANDOVER = 16.40f;
    public static final float REFORM = 17.60f;
    public static final float RETRACT = 16.80f;
    public static final float GONE = 19.40f;

    /** Trunk height. */
    public static final float TRUNK = 3.80f;
    public static final int ROOT_COUNT = 7, STRANDS = 3;
    public static final int BRANCH_COUNT = 6, LEAVES = 72;
    public static final float CROWN_H = 4.5f, CROWN_R = 2.4f;

    /**
     * The private constructor keeps SHOW as the only instance.
     */
    private WorldTree() {}

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }

    @Override public Cue[] cues() { return CUES; }

    // Sound cues along the timeline.
    private static final Cue[] CUES = {
        Cue.at(0.10f, "mob/warden/heartbeat_1", 0.6f, 0.6f),
        Cue.at(0.90f, "mob/warden/heartbeat_2", 0.6f, 0.65f),
        Cue.at(ROOTS, "block/azalea/break1", 0.5f, 0.8f), // first root breaks the surface
        Cue.at(1.70f, "dig/wood1", 0.5f, 0.7f),
        Cue.at(2.3000002f, "block/big_dripleaf/tilt_down1", 0.6f, 0.7f),
        Cue.at(GROW, "block/azalea/break3", 0.5f, 0.8f), // trunk bursts
        Cue.at(4.20f, "block/chorus_flower/grow2", 0.6f, 0.7f),
        Cue.at(BRANCHES, "block/azalea_leaves/break2", 0.6f, 0.7f),
        Cue.at(CROWN, "block/cherry_leaves/break1", 0.7f, 0.7f), // leaves pop out
        Cue.at(6.60f, "block/azalea_leaves/break5", 0.8f, 0.7f),
        Cue.at(CRACK, "random/explode2", 0.5f, 0.5f),      // the crack
        Cue.at(CRACK, "block/azalea/break5", 0.4f, 1.0f),
        Cue.at(7.8500004f, "dig/wood1", 0.4f, 1.0f),
        Cue.at(GLOW, "block/beacon/power2", 0.8f, 0.7f),  // the glow begins
        Cue.at(8.80f, "block/amethyst/shimmer", 0.9f, 0.8f),
        Cue.at(SHED, "block/cherry_leaves/break3", 0.8f, 0.9f), // leaves start to shed
        Cue.at(10.5f, "block/azalea_leaves/break6", 0.7f, 0.9f),
        Cue.at(SPLIT, "random/anvil_break", 0.5f, 0.6f),   // the trunk splits
        Cue.at(11.05f, "block/azalea/break2", 0.4f, 1.0f),
        Cue.at(11.900001f, "block/respawn_anchor/charge2", 1.2f, 0.6f),
        Cue.at(BURST, "random/explode1", 0.8f, 0.8f),      // the burst
        Cue.at(BURST, "block/cherry_leaves/break5", 0.6f, 1.0f),
        Cue.at(13.400001f, "mob/breeze/wind_burst1", 0.8f, 0.8f),
        Cue.at(13.8f, "mob/breeze/whirl", 0.9f, 0.7f),
        Cue.at(HANDOVER, "item/trident/riptide2", 1.3f, 0.7f), // handover
        Cue.at(17.199999f, "block/azalea/break4", 0.6f, 0.6f),
        Cue.at(REFORM, "block/respawn_anchor/set_spawn2", 1.6f, 0.6f),
        Cue.at(REFORM, "block/azalea_leaves/break3", 1.2f, 0.5f),
    };

    // ---- envelopes -------------------------------------------------------

    /** A vein's progress: spreads out, then retracts. */
    public static float veins(float t) {
        return Ease.outCubic(Ease.seg(t, VEINS, 2.4f))
            * (1f - Ease.seg(t, RETRACT, GONE));
    }

    /** One root's length: staggered pushes, then staggered retraction. */
    public static float root(int i, float t) {
        // Root starts run from 1.2 s (i = 0) to 2.7 s (i = 6). With the 1.1 s rise, the last root
        // is up at 3.8 s, the end of the ROOTS phase.
        float at = ROOTS + 0.25f * i;
        float rise = Ease.outBack(Ease.seg(t, at, at + 1.1f), 1.3f);
        // Retraction is staggered 0.15 s per root. Root 0 retracts over 16.8–18.2 s and root 6
        // over 17.7–19.1 s, so all are down before GONE.
        float out = Ease.inOutSine(Ease.seg(t, RETRACT + 0.15f * i, GONE - 1.2f + 0.15f * i));
        // Before its start time a root is forced to zero, whatever the easing returns there.
        return t < at ? 0f : rise * (1f - out);
    }

    /** The trunk's growth from ROOTED to TRUNK_UP. */
    public static float trunk(float t) {
        if (t < ROOTED) return 0f;
        return Ease.outCubic(Ease.seg(t, ROOTED, TRUNK_UP));
    }

    /** Branch {@code i}'s extension, staggered up the trunk. */
    public static float branch(int i, float t) {
        // Branch 5 starts at 5.9 s and is fully out at 7.3 s, the end of the BRANCHES phase.
        float at = BRANCHES + 0.18f * i;
        return Ease.outCubic(Ease.seg(t, at, at + 1.4f));
    }

    /** A leaf's grow-and-hold, then its shed (10..11.6). */
    public static float leaf(int i, float t) {
        // Grow starts are spread across 1.4 s of the crown. Leaf 71 starts at 5.6 + 1.4 * 71 / 72
        // ≈ 6.98 s and finishes growing at about 7.58 s, just before GROWN.
        float at = CROWN + 1.4f * i / LEAVES;
        float grow = Ease.outBack(Ease.seg(t, at, at + 0.6f), 2.0f);
        // staggered fall, the order scrambled by index
        float drop = SHED + (SHED_DONE - SHED) * ((i * 37) % LEAVES) / LEAVES;
        // The leaf reads zero before its own start and from its drop time on, so a leaf never
        // reappears after it is shed.
        return t < at ? 0f : (t >= drop ? 0f : grow);
    }

    /** When leaf {@code i} lets go (same ordering as {@link #leaf}). */
    public static float shed(int i) {
        // This must stay the same formula as the drop time in leaf(), or leaves would vanish at a
        // different moment than their shed is reported.
        return SHED + (SHED_DONE - SHED) * ((i * 37) % LEAVES) / LEAVES;
    }

    /** The glow, from GLOW until just after BURST. */
    public static float glow(float t) {
        // The glow's hold begins at SPLIT - 1.3 = 9.7 s and its fade ends at BURST + 0.3 = 13.6 s,
        // the end of the GLOW phase.
        return Ease.window(t, GLOW, SPLIT - 1.3f, BURST, BURST + 0.3f);
    }

    /** The crack's split, up to OPEN. */
    public static float split(float t) {
        return Ease.outBack(Ease.seg(t, SPLIT, OPEN), 1.4f);
    }

    /** Is the trunk still standing? Gone from BURST on. */
    public static boolean standing(float t) {
        // The trunk stands from 3.5 s up to, but not including, 13.3 s.
        return t >= ROOTED && t < BURST;
    }

    /** How far the reveal has opened. */
    public static float reveal(float t) {
        // The reveal opens over 11.6–12.6 s.
        return Ease.outCubic(Ease.seg(t, REVEAL, REVEAL + 1.0f));
    }

    /** The whirl, from BURST to HANDOVER. */
    public static float whirl(float t) {
        return Ease.inOutSine(Ease.seg(t, BURST, HANDOVER));
    }

    @Override public float shake(float t) {
        float s = 0f;
        // the tremor grows until the trunk rises
        if (t < ROOTED) s += 0.10f + 0.15f * Ease.seg(t, 0f, ROOTED);
        // Each root adds its own jolt at the same staggered start time as root().
        for (int i = 0; i < ROOT_COUNT; i++)
            s += Ease.impulse(t, ROOTS + 0.25f * i, 0.35f, 0.25f);
        if (t >= ROOTED && t < GROWN) s += 0.22f;           // trunk quiver while growing
        s += Ease.impulse(t, CRACK, 1.3f, 0.4f);             // the crack
        s += Ease.impulse(t, SPLIT, 0.8f, 0.35f);            // the split
        s += Ease.impulse(t, BURST, 1.4f, 0.5f);             // the burst
        // A steady low rumble lasts while the roots retract.
        if (t >= RETRACT && t < GONE) s += 0.10f;
        return s;
    }

    @Override public float flash(float t) {
        // flashes at the crack and at the burst
        return Math.min(1f, Ease.flash(t, CRACK, 0.35f, 0.25f)
            + Ease.flash(t, BURST, 0.8f, 0.4f));
    }

    @Override public int flashColor() { return 0xE8FFD0; }

    @Override public float veil(float t) {
        // The veil peaks at 0.42 opacity, fully in by 3.5 s, and starts fading at BURST + 0.5 =
        // 13.8 s until it is gone at GONE.
        return 0.42f * Ease.window(t, 0.3f, 3.5f, BURST + 0.5f, GONE);
    }

    @Override public int veilColor() { return 0x06180C; }
}
