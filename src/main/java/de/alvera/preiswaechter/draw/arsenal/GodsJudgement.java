package de.alvera.preiswaechter.draw.arsenal;

/**
 * <h2>The God's Judgement</h2>
 *
 * <p>
 * A tear opens in the sky, six coloured swords come out of it one after the
 * other and plunge into the ground, then unite into a giant sword that falls,
 * strikes, cracks the ground and shatters.
 *
 * @see ArsenalShow
 */
public final class GodsJudgement implements ArsenalShow
{
    public static final GodsJudgement SHOW = new GodsJudgement();

    /** Length of the show in milliseconds. */
    public static final int MILLIS = 19000;

    /**
     * This value is used in no code here; it matters only where it is read outside this class.
     */
    public static final float AHEAD = 7.5f;

    // --------------------------------------------------------------------------
    // Timeline, in seconds.

    /** The tear in the sky opens. */
    public static final float TEAR = 0.3f, TORN = 2.0f;

    /** The circles appear, then the swords come out. */
    public static final float CIRCLES = 0.8f, SWORDS = 3.0f;

    /** The swords are in place and plunge one after another. */
    public static final float PLACED = 6.2f, PLUNGE = 6.8f, PLUNGE_GAP = 0.62f;
    public static final float UNITE = 10.6f;

    /** The giant sword appears, falls and strikes. */
    public static final float SEVENTH = 11.6f;
    public static final float FALL = 12.6f, IMPACT = 13.0f;
    public static final float CRACK = 13.7f, SHATTER = 14.4f;

    /**
     * The swords sink from TORN + 13.4 = 15.4 (FADE) to 17.2, so any change to TORN also moves the
     * sinking.
     */
    public static final float HANDOVER = 15.2f, REFORM = 16.4f;

    public static final float FADE = 15.4f;
    public static final float GONE = 17.6f;

    // --------------------------------------------------------------------------

    public static final int SWORD_COUNT = 6;
    public static final float RING = 3.3f;

    public static final float FLOAT = 3.0f, TEAR_H = 4.0f, TEAR_F = 0.6f;

    public static final float SWORD_SIZE = 2.4f;

    public static final float GIANT_SIZE = 4.2f;

    /** Colours of the six swords. */
    public static final int[] COLOURS = { 0xFFFF3030, 0xFFFF8A20, 0xFFFFE040, 0xFF40FF70, 0xFF40A0FF, 0xFFC050FF };

    // --------------------------------------------------------------------------

    private static final Cue[] CUES;

    static
    {
        // Every list is written in ascending time order and the three are concatenated without
        // sorting. This works only while the early cues end by PLUNGE, the plunges stay inside 6.8
        // to 9.92, and the late cues start at UNITE or later.
        Cue[] early = new Cue[] 
            { Cue.at(0.3f,  "block/beacon/activate", 0.6f, 0.9f),
              Cue.at(0.5f,  "block/end_portal/endportal", 1.4f, 0.5f),
              Cue.at(0.8f,  "block/enchantment_table/enchant2", 0.7f, 0.9f),
              Cue.at(1.8f,  "block/bell/resonate", 0.8f, 0.7f),
              Cue.at(3.0f,  "item/trident/return1", 0.7f, 0.8f),
              Cue.at(4.2f,  "item/trident/return2", 0.8f, 0.8f),
              Cue.at(5.4f,  "item/trident/return3", 0.9f, 0.8f),
              Cue.at(6.2f,  "block/bell/bell_use01", 0.6f, 0.8f) };

        Cue[] late = new Cue[] 
            { Cue.at(10.6f, "block/respawn_anchor/charge1", 0.8f, 0.8f),
              Cue.at(11.1f, "block/beacon/power3", 0.7f, 0.8f),
              Cue.at(11.6f, "block/bell/resonate", 0.5f, 1.0f),
              Cue.at(11.900001f,"item/trident/thunder2", 0.7f, 0.8f),
              Cue.at(12.6f, "item/trident/riptide3", 0.6f, 1.0f),
              Cue.at(13.0f, "random/explode1", 0.5f, 1.2f),
              Cue.at(13.0f, "item/mace/smash_ground_heavy", 0.5f, 1.1f),
              Cue.at(13.05f,"item/trident/thunder1", 0.6f, 0.9f),
              Cue.at(13.15f,"block/bell/bell_use02", 0.5f, 1.0f),
              Cue.at(13.7f, "random/anvil_break", 0.8f, 0.8f),
              Cue.at(14.05f,"random/glass1", 0.6f, 0.8f),
              Cue.at(14.4f, "random/glass3", 0.5f, 1.2f),
              Cue.at(14.4f, "random/explode4", 1.1f, 0.5f),
              Cue.at(14.599999f, "block/amethyst/shimmer", 1.0f, 0.9f),
              Cue.at(15.2f, "item/trident/riptide1", 1.4f, 0.7f),
              Cue.at(15.7f, "block/beacon/deactivate", 0.8f, 0.7f),
              Cue.at(16.4f, "block/respawn_anchor/set_spawn1", 1.7f, 0.6f),
              Cue.at(16.4f, "block/bell/bell_use01", 1.8f, 0.4f) };

        // one impact and one explosion per plunging sword
        Cue[] plunges = new Cue[2 * SWORD_COUNT];
        for (int i = 0; i < SWORD_COUNT; i++)
        {
            // With the last index of 5, plunge(5) = 6.8 + 0.62 * 5 = 9.9, which is before UNITE at
            // 10.6. Raising SWORD_COUNT or PLUNGE_GAP can break the order of the cues.
            plunges[2 * i] = Cue.at(plunge(i), "item/trident/ground_impact" + (1 + i % 4), 0.6f + 0.08f * i, 1.0f);
            plunges[2 * i + 1] = Cue.at(plunge(i) + 0.02f, "random/explode" + (1 + i % 4), 0.9f + 0.1f * i, 0.6f);
        }

        CUES = new Cue[early.length + plunges.length + late.length];
        System.arraycopy(early, 0, CUES, 0, early.length);
        System.arraycopy(plunges, 0, CUES, early.length, plunges.length);
        System.arraycopy(late, 0, CUES, early.length + plunges.length, late.length);
    }

    /** Height at which the giant sword hangs before it falls, and how deep it ends up stuck. */
    public static final float HANG = 3.4f;
    public static final float STUCK = -0.6f;

    private GodsJudgement()
    {
    }

    @Override
    public int millis()
    {
        return MILLIS;
    }

    @Override
    public float handover()
    {
        return HANDOVER;
    }

    @Override
    public float reform()
    {
        return REFORM;
    }

    @Override
    public float spin()
    {
        return 1.0f;
    }

    @Override
    public Cue[] cues()
    {
        return CUES;
    }

    // --------------------------------------------------------------------------
    // emergence
    // --------------------------------------------------------------------------

    /** Time at which sword {@code i} hits the ground. */
    public static float plunge(int i)
    {
        return PLUNGE + PLUNGE_GAP * i;
    }

    /** How far the tear in the sky is open. */
    public static float tear(float t)
    {
        return Ease.window(t, TEAR, TORN, FADE, 17.0f);
    }

    /** Visibility of the circles. */
    public static float circles(float t)
    {
        return Ease.window(t, CIRCLES, 2.6f, FADE, GONE);
    }

    /** How far sword {@code i} has come out of the tear, or -1 before it starts. */
    public static float out(int i, float t)
    {
        // The swords leave the tear 0.42 s apart and each takes 1.1 s to come out, so the sixth is
        // fully out at 3.0 + 2.1 + 1.1 = 6.2, which is PLACED.
        float at = 3.0f + 0.42f * i;
        // -1 tells "not started" apart from 0, which means just starting.
        if (t < at) return -1;
        return Ease.outCubic(Ease.seg(t, at, at + 1.1f));
    }

    /** Accelerating fall of sword {@code i} just before it hits the ground. */
    public static float down(int i, float t)
    {
        float at = plunge(i);
        // The fall lasts only the last 0.16 s before the hit. Squaring the progress makes it speed
        // up.
        float p = Ease.seg(t, at - 0.16f, at);
        return p * p;
    }

    /** How far the swords have sunk away at the end. */
    public static float sink(float t)
    {
        return Ease.inOutSine(Ease.seg(t, TORN + 13.4f, TORN + 15.2f));
    }

    // --------------------------------------------------------------------------
    // the giant sword
    // --------------------------------------------------------------------------

    /** How far the swords have united. */
    public static float unite(float t)
    {
        // The uniting fades out from IMPACT to 13.2, so the swords are still partly shown as the
        // giant strikes.
        return Ease.window(t, UNITE, 11.400001f, IMPACT, 13.2f);
    }

    /** Height of the giant sword, or NaN while it is not shown. */
    public static float giant(float t)
    {
        // Callers have to check for NaN. The giant exists from SEVENTH up to SHATTER.
        if (t < 11.6f || t >= 14.4f) return Float.NaN;
        if (t < FALL) return Ease.mix(8.0f, HANG, Ease.outCubic(Ease.seg(t, SEVENTH, 12.5f)));
        float p = Ease.seg(t, FALL, IMPACT);
        // A squared fall from HANG to STUCK; the giant ends 0.6 below the ground at IMPACT.
        return Ease.mix(HANG, STUCK, p * p);
    }

    /** How far the ground has cracked. */
    public static float cracks(float t)
    {
        return Ease.seg(t, CRACK, SHATTER);
    }

    /** The pillar of light at the impact. */
    public static float pillar(float t)
    {
        return Ease.window(t, IMPACT, 13.05f, 13.4f, 14.7f);
    }

    // --------------------------------------------------------------------------
    // field
    // --------------------------------------------------------------------------

    @Override
    public float shake(float t)
    {
        float s = Ease.impulse(t, TEAR, 0.5f, 0.6f);
        for (int i = 0; i < SWORD_COUNT; i++)
            s += Ease.impulse(t, plunge(i), 0.7f + 0.08f * i, 0.35f);
        if (t >= UNITE && t < IMPACT)
            s += 0.15f + 0.25f * Ease.seg(t, UNITE, IMPACT); // rumble while the swords unite
        s += Ease.impulse(t, IMPACT, 2.2f, 0.7f);
        s += Ease.impulse(t, SHATTER, 0.9f, 0.4f);
        // Unlike flash, this sum is not capped: the impact impulse alone has a peak of 2.2.
        return s;
    }

    @Override
    public float flash(float t)
    {
        float s = 0;
        for (int i = 0; i < SWORD_COUNT; i++)
            s += Ease.flash(t, plunge(i), 0.25f, 0.15f);
        s += Ease.flash(t, IMPACT, 1.0f, 0.45f) + Ease.flash(t, SHATTER, 0.5f, 0.3f);
        return Math.min(1, s);
    }

    @Override
    public int flashColor()
    {
        return 0xFFF4D8;
    }

    @Override
    public float veil(float t)
    {
        float storm = Ease.window(t, 0.2f, TORN, SHATTER, GONE);
        return 0.5f * storm;
    }

    @Override
    public int veilColor()
    {
        return 0x0C0A1A;
    }
}
