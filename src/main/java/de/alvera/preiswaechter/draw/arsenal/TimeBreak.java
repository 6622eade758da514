/*
 * Drives one looping arsenal show as pure functions of the loop time t. The float marks split the
 * loop into freeze, crack, shatter, clock, rush, gong, rewind, beam, assembly, handover and dust
 * phases, and each curve method reads its phase through Ease. A static initializer fixes the
 * scenery once from a single seeded Random, so shards, gears and specks come out the same on every
 * run. The ArsenalShow overrides combine the curves into shake, flash and veil levels, next to a
 * cue table sorted by start time. No method keeps state, so calls may come in any order.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class TimeBreak implements ArsenalShow {

    public static final TimeBreak SHOW = new TimeBreak();

    // === the loop ===

    public static final int MILLIS = 45_000;
    /**
     * Every curve, shake, flash and cue compares t against these marks. They are not listed in
     * time order: DUST at 37.6 falls before REFORM at 38.2.
     */
    public static final float FREEZE      = 0f;     // world frozen pane by pane
    public static final float FROZEN      = 1.4f;
    public static final float CRACK      = 2.4f;    // glass forms
    public static final float SHATTER    = 5.0f;
    public static final float CLOCK      = 8.5f;    // the hands appear
    public static final float CLOCK_DONE = 13.5f;
    public static final float RUSH       = 14.0f;   // time races
    public static final float GONG       = 24.5f;
    public static final float STILL      = 25.2f;
    public static final float REWIND     = 25.4f;   // playback
    public static final float REWOUND    = 31.0f;
    public static final float BEAM       = 31.2f;
    public static final float ASSEMBLE   = 32.0f;   // heroes to the cocoon
    public static final float HANDOVER   = 37.0f;
    public static final float REFORM     = 38.2f;
    public static final float DUST       = 37.6f;
    public static final float GONE       = 44.0f;

    // === choreography ===

    public static final int   TURNS      = 24;
    public static final int   DAYS       = 12;
    public static final int   SEASONS    = 12;

    public static final float[] CLOCK_AT = { 0.0f, 64.0f, 108.0f };
    public static final float   CLOCK_RADIUS = 66f;

    // === shard kinds ===

    public static final int NIGHT = 0, SNOW = 1, LAVA = 2, BLOSSOM = 3, DAY = 4, VOID = 5;

    /**
     * s and f place the shard around the centre and h is its sink depth. corners holds x,y pairs
     * of a unit-scale outline, time is one of the six kinds above, and loose is the t at which
     * unfold starts for this shard.
     */
    public record Shard(float s, float h, float f, float size, float[] corners,
            int time, float rise, float driftS, float driftF, float turn, float loose) {
    }

    // === the cocoon gears (settled coordinates) ===

    public record Gear(float x, float y, float radius, float spin, float depth, float arrives, float from) {
    }

    // === specks ===

    public record Speck(float s, float h, float f, int kind) {
    }

    public static final List<Shard> SHARDS;
    public static final List<Gear> GEARS;
    public static final List<Speck> SPECKS;

    static {
        // one seeded generator for shards, gears and specks, in this order
        Random random = new Random(1215L);

        // shards: the frozen world around the arena
        List<Shard> shards = new ArrayList<>();
        for (int index = 0; index < 44; index++) {
            double azimuth = random.nextDouble() * Math.PI * 2;
            // biased towards the outer range
            float range = 9f + 23f * (float) Math.pow(random.nextFloat(), 0.8);
            // Only sunk shards draw a value for h, so this branch changes how many Random calls a
            // shard makes and shifts every later draw, including those for the gears and specks.
            boolean sunk = random.nextFloat() < 0.3f;
            int sides = random.nextFloat() < 0.5f ? 3 : 4;
            float[] corners = new float[sides * 2];
            for (int i = 0; i < sides; i++) {
                // Vertices are spaced evenly, each turned on by up to 0.6 rad and set at 70 to 100
                // % of unit reach. 0.6 is below the π/2 spacing of a quad, so vertices keep their
                // order around the centre.
                double spoke = i * 2 * Math.PI / sides + random.nextFloat() * 0.6;
                float reach = 0.7f + 0.3f * random.nextFloat();
                corners[i * 2] = (float) Math.cos(spoke) * reach;
                corners[i * 2 + 1] = (float) Math.sin(spoke) * reach;
            }
            // Arguments are evaluated left to right, which fixes the draw order. At range 9 the 30
            // % size cap of 2.7 wins over about half the draws, while at range 32 the cap of 9.6
            // never binds. loose lands between 5.45 and 6.8, so outer shards break free later.
            shards.add(new Shard(
                    (float) Math.sin(azimuth) * range,
                    sunk ? 2f + 6f * random.nextFloat() : 0f,
                    (float) Math.cos(azimuth) * range,
                    Math.min(range * 0.3f, 1.5f + 4f * random.nextFloat() * (0.5f + range / 64f)),
                    corners, random.nextInt(6),
                    3f + 15f * random.nextFloat() * (0.4f + range / 40f),
                    random.nextFloat() * 4f - 2f, random.nextFloat() * 4f - 2f,
                    random.nextFloat() * 120f - 60f,
                    5f + 1.6f * range / 32f + 0.2f * random.nextFloat()));
        }
        SHARDS = List.copyOf(shards);

        List<Gear> gears = new ArrayList<>();
        float[][] spots = {
                { 0.0f, 0.0f, 0.42f },
                { -0.52f, 0.38f, 0.30f }, { 0.55f, 0.42f, 0.26f }, { -0.60f, -0.42f, 0.24f },
                { 0.50f, -0.50f, 0.32f }, { 0.02f, 0.72f, 0.20f }, { -0.05f, -0.78f, 0.18f },
                { 0.86f, 0.02f, 0.17f }, { -0.88f, 0.05f, 0.19f }, { 0.28f, 0.20f, 0.14f },
        };
        for (int index = 0; index < spots.length; index++) {
            float[] spot = spots[index];
            // Spin alternates sign by index and grows as the radius shrinks: 0.42 gives 0.52 and
            // 0.14 gives 1.57. Arrivals step 0.45 apart from 8.5, so the tenth gear lands between
            // 12.55 and 12.75, before CLOCK_DONE.
            gears.add(new Gear(spot[0], spot[1], spot[2],
                    (index % 2 == 0 ? 1f : -1f) * 0.22f / spot[2],
                    0.04f + 0.03f * (index % 3),
                    8.5f + 0.45f * index + 0.2f * random.nextFloat(),
                    random.nextFloat() * 360f));
        }
        GEARS = List.copyOf(gears);

        // specks around the dome
        List<Speck> specks = new ArrayList<>();
        // Specks draw last from the shared stream: 2.5 to 14.5 out, 0.4 to 5.4 up, and one of
        // three kinds.
        for (int index = 0; index < 130; index++) {
            double azimuth = random.nextDouble() * Math.PI * 2;
            float range = 2.5f + 12f * random.nextFloat();
            specks.add(new Speck(
                    (float) Math.sin(azimuth) * range,
                    0.4f + 5f * random.nextFloat(),
                    (float) Math.cos(azimuth) * range,
                    random.nextInt(3)));
        }
        SPECKS = List.copyOf(specks);
    }

    private TimeBreak() {
    }

    // === curves ===

    public static float frozen(float t) {
        // world frozen pane by pane; melts back during the rewind
        return Ease.window(t, FREEZE, FROZEN, REWIND, REWOUND);
    }
    /**
     * The segment ends at 4.9, and the factor forces zero from SHATTER onward.
     */
    public static float crack(float t) {
        // the first fracture
        return Ease.outCubic(Ease.seg(t, CRACK, CRACK + 2.5f)) * (t < SHATTER ? 1 : 0);
    }
    public static float rift(float t) {
        return Ease.inOutSine(Ease.seg(t, CRACK + 0.4f, SHATTER - 0.2f));
    }
    /**
     * The first factor acts over 2.7 to 3.0 and the second over 5.1 to 5.9, so the rift outlasts
     * the crack curve slightly.
     */
    public static float riftShown(float t) {
        return Ease.seg(t, CRACK + 0.3f, CRACK + 0.6f) * (1 - Ease.seg(t, SHATTER + 0.1f, SHATTER + 0.9f));
    }
    public static float specksGone(float t) {
        // the specks fade out during the rewind
        return Ease.inCubic(Ease.seg(t, REWIND, REWIND + 2.5f));
    }
    public static float unfold(Shard shard, float t) {
        // the shards go loose one by one and fold back during the rewind
        float appear = Ease.outCubic(Ease.seg(t, shard.loose(), shard.loose() + 2.6f));
        // Later loosening means earlier folding. Loose 6.8 gives down 25.8, and loose 5.45 gives
        // 28.2. With 1.6 per fold, every shard is back by 29.8.
        float down = 25.8f + 3.2f * (1 - (shard.loose() - 5f) / 1.8f);
        return appear * (1 - Ease.inOutSine(Ease.seg(t, down, down + 1.6f)));
    }
    public static boolean shattered(float t) {
        return t >= SHATTER && t < REWOUND;
    }

    /**
     * The 0.7 landing span matches the offset used by shake() and by the landing cues.
     */
    public static float arrived(Gear gear, float t) {
        return Ease.outBack(Ease.seg(t, gear.arrives(), gear.arrives() + 0.7f), 1.3f);
    }
    public static float clock(float t) {
        // the hands appear, stay through the rewind, fade with the dust
        return Ease.window(t, CLOCK, CLOCK_DONE, DUST, DUST + 3.5f);
    }
    /**
     * Winds up over the rush and unwinds over the rewind. Cubing keeps the count low early: a
     * segment value of 0.5 gives 24 × 0.125 = 3 turns.
     */
    public static float turns(float t) {
        // cubic: the rush lands hard
        return TURNS * (float) Math.pow(Ease.seg(t, RUSH, GONG), 3) * (1 - Ease.inOutSine(Ease.seg(t, REWIND, REWOUND)));
    }
    public static float gearTurns(float t) {
        // base motion + eased share: slow start, violent finish
        return 0.05f * t + turns(t) * 0.6f;
    }
    /**
     * With exponent 2.4, a segment value of 0.5 gives about 12 × 0.19 = 2.3 days.
     */
    public static float days(float t) {
        return DAYS * (float) Math.pow(Ease.seg(t, RUSH, GONG), 2.4) * (1 - Ease.inOutSine(Ease.seg(t, REWIND, REWOUND)));
    }
    /**
     * Gives 1 at each whole day and 0 at each half day: days 2.5 gives 0.5 + 0.5·cos(5π) = 0.
     */
    public static float daylight(float t) {
        return 0.5f + 0.5f * (float) Math.cos(Math.PI * 2 * days(t));
    }
    /**
     * The 0.02 threshold keeps the start of the rush and the end of the rewind, where days is near
     * zero, out of racing.
     */
    public static boolean racing(float t) {
        return t >= RUSH && t < REWOUND && days(t) > 0.02f;
    }
    /**
     * Because SEASONS equals DAYS, this is floor(days) mod 4, so days 5.3 gives season 1.
     */
    public static int season(float t) {
        // one per full day
        return (int) Math.floor(days(t) * SEASONS / DAYS) % 4;
    }

    public static float beam(float t) {
        return Ease.window(t, BEAM, BEAM + 0.5f, HANDOVER - 0.3f, HANDOVER + 0.4f);
    }
    public static float assembled(float t) {
        return Ease.seg(t, ASSEMBLE, HANDOVER - 0.3f);
    }
    /**
     * Each hero starts 0.3 later: hero 0 starts at 37.6 with DUST, hero 2 at 38.2 with REFORM.
     * Each takes 0.8.
     */
    public static float crumble(int hero, float t) {
        float start = HANDOVER + 0.6f + 0.3f * hero;
        return Ease.inCubic(Ease.seg(t, start, start + 0.8f));
    }
    public static float dust(float t) {
        return Ease.window(t, DUST, DUST + 1f, GONE - 2.5f, GONE);
    }

    // === settings ===

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }
    @Override public float spin() { return 2f; }

    /**
     * Sums the shatter jolt, one jolt per gear landing, a swell through the rush cut off at GONG,
     * the gong hit and a 0.3 plateau over the rewind, and caps the total at 2.2.
     */
    @Override public float shake(float t) {
        float impulse = Ease.impulse(t, SHATTER, 1.1f, 0.6f);
        for (Gear gear : GEARS) {
            impulse += Ease.impulse(t, gear.arrives() + 0.7f, 0.15f, 0.2f);
        }
        return Math.min(2.2f, impulse
                + 0.18f * Ease.seg(t, RUSH, GONG) * (t < GONG ? 1 : 0)
                + Ease.impulse(t, GONG, 1.1f, 0.8f)
                + 0.3f * Ease.window(t, REWIND, REWIND + 0.5f, REWOUND - 1f, REWOUND));
    }

    @Override public float flash(float t) {
        return Math.min(1f,
                Ease.flash(t, SHATTER, 0.6f, 0.5f)
                + Ease.flash(t, GONG, 0.8f, 0.8f)
                + Ease.flash(t, REWOUND, 0.3f, 0.4f)
                + Ease.flash(t, BEAM, 0.35f, 0.5f));
    }
    @Override public int flashColor() { return 0xFFF0D0; }
    /**
     * Only the shatter flash at 5.0 falls before CLOCK, so it is cold while the gong, rewind and
     * beam flashes are warm.
     */
    @Override public int flashColor(float t) {
        // the freeze itself flashes cold, not warm
        return t < CLOCK ? 0xE0F0FF : 0xFFE8B0;
    }

    @Override public float veil(float t) {
        // blue grey over the show, darker with every night
        float rush = racing(t) ? 0.35f * (1 - daylight(t)) : 0f;
        // With frozen at 1 and the rush at midnight, the sum is 0.38 + 0.35 = 0.73, just under the
        // 0.75 cap.
        return Math.min(0.75f, 0.38f * frozen(t) + rush * frozen(t));
    }
    @Override public int veilColor() { return 0x1A2232; }
    @Override public int veilColor(float t) {
        return racing(t) && daylight(t) < 0.5f ? 0x060A1C : 0x1A2232;
    }

    // === sound dramaturgy ===

    private static final Cue[] CUES = buildCues();

    /**
     * This runs from the CUES initializer, which follows the static block, so GEARS is already
     * filled; above that block, GEARS would still be null. Cues are added by theme, not by time.
     */
    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();
        // freeze: heartbeat, glass
        cues.add(Cue.at(FREEZE, "block/beacon/deactivate", 0.5f, 0.7f));
        for (int index = 0; index < 4; index++) {
            cues.add(Cue.at(FREEZE + 0.6f + 1.1f * index, "mob/warden/heartbeat_" + (1 + index % 4), 0.6f, 0.6f));
        }
        for (int index = 0; index < 5; index++) {
            cues.add(Cue.at(CRACK + 0.5f * index, "random/glass" + (1 + index % 3), 0.6f + 0.15f * index, 0.35f + 0.1f * index));
        }
        cues.add(Cue.at(SHATTER - 2.1f, "ambient/weather/thunder1", 0.5f, 0.5f));
        cues.add(Cue.at(CRACK + 1.4f, "ambient/weather/thunder2", 0.6f, 0.45f));
        cues.add(Cue.at(CRACK + 2.2f, "ambient/weather/thunder3", 0.55f, 0.5f));
        // shatter: glass wall crashes
        cues.add(Cue.at(SHATTER, "random/glass1", 0.5f, 1.0f));
        cues.add(Cue.at(SHATTER + 0.02f, "random/glass3", 0.7f, 0.9f));
        cues.add(Cue.at(SHATTER + 0.04f, "random/explode1", 0.6f, 0.6f));
        cues.add(Cue.at(SHATTER + 0.3f, "block/amethyst/break2", 0.5f, 0.7f));
        // the cocoon gears coming together
        cues.add(Cue.at(SHATTER + 1f, "portal/trigger", 1.6f, 0.4f));
        for (int index = 0; index < GEARS.size(); index++) {
            Gear gear = GEARS.get(index);
            // Per gear there is a cue at departure, one at landing at arrives + 0.7, and an anvil
            // 0.02 later.
            cues.add(Cue.at(gear.arrives(), "item/trident/riptide1", 1.6f, 0.3f));
            cues.add(Cue.at(gear.arrives() + 0.7f, "block/iron_trapdoor/close" + (1 + index % 4), 0.5f, 0.7f));
            cues.add(Cue.at(gear.arrives() + 0.72f, "random/anvil_use", 0.5f + 0.04f * index, 0.25f));
        }
        // the clock: bell, accelerating ticks
        cues.add(Cue.at(CLOCK_DONE, "block/bell/resonate", 0.6f, 0.6f));
        // Ticks start 0.2 before the rush, and the gap shrinks from 0.5 towards 0.08 as the rush
        // segment nears 1. They stop before 24.4.
        float tick = RUSH - 0.2f;
        for (int index = 0; tick < GONG - 0.1f; index++) {
            cues.add(Cue.at(tick, index % 2 == 0 ? "note/hat" : "random/wood_click",
                    index % 2 == 0 ? 0.8f : 0.6f, 0.45f));
            tick += 0.5f - 0.42f * Ease.seg(tick, RUSH, GONG);
        }
        // the rush itself: wind howls
        for (float wind = RUSH; wind < GONG - 1f; wind += 2.5f) {
            cues.add(Cue.at(wind, "item/elytra/elytra_loop", 0.8f + 0.25f * Ease.seg(wind, RUSH, GONG), 0.4f));
        }
        // the gong: climb, blast
        cues.add(Cue.at(RUSH, "block/beacon/power1", 0.6f, 0.5f));
        cues.add(Cue.at(RUSH + 4f, "block/beacon/power2", 0.9f, 0.5f));
        cues.add(Cue.at(RUSH + 8f, "block/beacon/power3", 1.3f, 0.55f));
        cues.add(Cue.at(GONG, "block/bell/bell_use01", 0.5f, 1.0f));
        cues.add(Cue.at(GONG + 0.01f, "block/bell/resonate", 0.5f, 0.9f));
        cues.add(Cue.at(GONG + 0.02f, "mob/warden/sonic_boom1", 0.5f, 0.8f));
        cues.add(Cue.at(GONG + 0.4f, "block/bell/bell_use02", 0.5f, 0.6f));
        // the playback: rewind
        cues.add(Cue.at(REWIND, "portal/trigger", 2.0f, 0.6f));
        cues.add(Cue.at(REWIND + 0.1f, "item/trident/riptide3", 0.5f, 0.7f));
        for (int index = 0; index < 5; index++) {
            cues.add(Cue.at(REWIND + 0.8f + 0.9f * index, "random/glass" + (1 + index % 3), 1.4f - 0.1f * index, 0.4f));
        }
        // beam and assembly before the handover
        cues.add(Cue.at(BEAM - 0.4f, "block/beacon/activate", 0.6f, 0.6f));
        cues.add(Cue.at(BEAM, "block/beacon/activate", 1.2f, 0.7f));
        cues.add(Cue.at(BEAM + 0.2f, "block/respawn_anchor/charge3", 1.2f, 0.5f));
        for (int index = 0; index < 10; index++) {
            cues.add(Cue.at(ASSEMBLE + 0.45f * index, "random/click", 1.2f + 0.08f * index, 0.6f));
        }
        // handover and reform: shimmer, bell, chimes with the dust
        cues.add(Cue.at(HANDOVER - 0.2f, "block/amethyst/shimmer", 1.2f, 0.7f));
        cues.add(Cue.at(HANDOVER, "item/trident/riptide2", 1.2f, 0.7f));
        cues.add(Cue.at(REFORM, "block/respawn_anchor/set_spawn1", 1.2f, 0.6f));
        cues.add(Cue.at(REFORM + 0.05f, "block/bell/resonate", 1.4f, 0.5f));
        cues.add(Cue.at(DUST + 0.3f, "block/amethyst/shimmer", 0.8f, 0.6f));
        cues.add(Cue.at(DUST + 0.8f, "note/icechime", 1.5f, 0.4f));
        cues.add(Cue.at(DUST + 1.6f, "note/icechime", 1.2f, 0.35f));
        cues.add(Cue.at(DUST + 2.6f, "note/icechime", 0.9f, 0.3f));
        // List.sort is stable, so cues with equal times keep the order they were added in.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }

    @Override public Cue[] cues() { return CUES; }
}
