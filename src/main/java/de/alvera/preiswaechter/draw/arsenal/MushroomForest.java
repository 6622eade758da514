package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class MushroomForest implements ArsenalShow {

    public static final MushroomForest SHOW = new MushroomForest();

    public static final int MILLIS = 27500;

    /**
     * Timeline marks, in seconds from the start of the show — one set for drawing, sound and timing.
     */
    public static final float DIM = 0.0f;
    public static final float SPROUT = 1.4f;
    public static final float SPORES = 3.0f;
    public static final float FIREFLIES = 4.5f;
    public static final float BIG = 8.4f;
    public static final float GROWN = 10.6f;
    public static final float BLOOM = 12.6f;
    public static final float OPENED = 14.6f;
    public static final float TOOL_OUT = 14.8f;
    public static final float FLOAT = 16.0f;
    public static final float HANDOVER = 18.8f;
    public static final float REFORM = 19.5f;
    public static final float WILT = 20.2f;
    public static final float LIGHT = 23.0f;
    public static final float GONE = 27.0f;

    // ---------------------------------------------------------------- The Forest

    public enum Kind {
        RED(0xFFD83A30, false),
        BROWN(0xFF94704E, false),
        BLUE(0xFF4AA8FF, true),
        VIOLET(0xFFB070FF, true),
        TEAL(0xFF40F0D0, true);

        private final int colour;
        private final boolean glows;

        Kind(int colour, boolean glows) {
            this.colour = colour;
            this.glows = glows;
        }

        public int colour() {
            return this.colour;
        }

        public boolean glows() {
            return this.glows;
        }
    }

    /**
     * One mushroom: where it grows (s, f on the ground), how tall, what kind, when it springs up and
     * when it goes.
     */
    public record Mushroom(float s, float f, int stem, float cap, Kind kind, float grow, float wilt) {
        public float growing() {
            // Only the biggest cap (5.0) reaches 5, growing over GROWN - BIG = 2.2 s; every small
            // mushroom takes 1.1 s.
            return this.cap >= 5 ? GROWN - BIG : 1.1f;
        }

        public float capBase() {
            // Red caps sit a block and a half above the stem top, matching build(), where the red
            // stalk runs one block higher.
            return this.kind == Kind.RED ? this.stem + 1.5f : this.stem + 0.5f;
        }

        /** Height of the cap above its base. */
        public float capHeight() {
            return this.kind.glows() ? this.cap * 0.55f : this.kind == Kind.RED ? 1.0f : 0.5f;
        }

        public int stemWidth() {
            // Triple-width stems only for glowing kinds with caps of at least 3.5; only glowing
            // kinds get them.
            return this.kind.glows() && this.cap >= 3.5f ? 3 : 1;
        }
    }

    /** Where the tool comes to rest: {s, height, f}. */
    public static final float[] LANDING = {0.6f, 2.5f, 4.4f};
    public static final float TOOL_BIG = 3.2f;
    public static final float TOOL_SMALL = 1.6f;
    public static final float PETAL_OPEN = 125.0f;
    public static final int PETALS = 8;

    /** The small mushrooms. */
    private static final float[][] RAW = {
            // s,     f,    stem, cap, kind
            {-7.0f,  9.0f, 5,    2.0f, 0}, // red
            { 9.0f,  8.0f, 6,    3.0f, 2}, // blue
            {-12.0f, 12.5f, 8,   3.5f, 4}, // teal
            {13.0f,  12.0f, 7,   2.0f, 1}, // brown
            {-6.5f,  16.0f, 4,   2.0f, 3}, // violet
            { 6.0f,  14.0f, 4,   2.0f, 0}, // red
            {-15.0f, 4.0f,  6,   3.0f, 1}, // brown
            { 14.0f, 3.0f,  7,   2.5f, 4}, // teal
            {-9.0f,  -8.0f, 9,   3.5f, 2}, // blue
            { 10.0f, -9.0f, 6,   2.0f, 0}, // red
            { 0.0f,  -13.0f, 9,  4.0f, 3}, // violet
    };

    /** The order in which the small mushrooms spring up, as indices into RAW. */
    private static final int[] PLACE = {0, 1, 5, 4, 3, 2, 7, 6, 9, 8, 10};

    /** All mushrooms; the last one is the biggest, at {@link #BIGGEST}. */
    public static final Mushroom[] MUSHROOMS;
    public static final int BIGGEST;

    private static final float[][][] BLOCKS;

    /** Glowing drifters over the forest: {home s, height, home f, drift, rate, phase}. */
    public static final float[][] FLIES;

    static {
        List<Mushroom> list = new ArrayList<>();
        for (int i = 0; i < RAW.length; i++) {
            float[] r = RAW[i];
            int rank = 0;
            // Linear search for i's position in PLACE; PLACE must be a permutation of
            // 0..RAW.length-1, or this runs past its end.
            while (PLACE[rank] != i) {
                rank++;
            }
            // Each mushroom springs up 0.55 s after the one before it.
            float grow = 1.4f + 0.55f * rank;
            // With 11 small mushrooms, rank 0 wilts at 20.6 + 0.25 * 10 = 23.1 s and rank 10 at
            // 20.6 s, so the last to grow goes first.
            float wilt = 20.6f + 0.25f * (RAW.length - 1 - rank);      // first to grow, last to go
            // The kind column indexes Kind.values(), so reordering the enum constants changes
            // every mushroom in RAW.
            list.add(new Mushroom(r[0], r[1], (int) r[2], r[3], Kind.values()[(int) r[4]], grow, wilt));
        }
        // The biggest one springs up at BIG and wilts at WILT.
        list.add(new Mushroom(0.0f, 21.0f, 10, 5.0f, Kind.VIOLET, 8.4f, 20.2f));
        MUSHROOMS = list.toArray(new Mushroom[0]);
        // Appended after the loop, so BIGGEST always equals RAW.length; loops bounded by BIGGEST
        // visit only the small mushrooms.
        BIGGEST = MUSHROOMS.length - 1;

        BLOCKS = new float[MUSHROOMS.length][][];
        for (int i = 0; i < MUSHROOMS.length; i++) {
            BLOCKS[i] = build(MUSHROOMS[i]);
        }

        // Fixed seed, so the flies come out the same on every run.
        Random fr = new Random(808);
        FLIES = new float[28][];
        for (int i = 0; i < FLIES.length; i++) {
            double a = fr.nextDouble() * Math.PI * 2.0;
            float d = 4.5f + 9.0f * fr.nextFloat();
            FLIES[i] = new float[]{
                    (float) Math.sin(a) * d, 1.2f + 3.5f * fr.nextFloat(), (float) Math.cos(a) * d,
                    0.8f + 1.2f * fr.nextFloat(), 0.5f + 0.7f * fr.nextFloat(), fr.nextFloat() * 6.28f};
        }
    }

    private MushroomForest() {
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
    public float spin() {
        return 1.0f;
    }

    /** The melody as {time, pitch}, played alternately on icechime and flute. */
    private static final float[][] TUNE = buildTune();

    private static float[][] buildTune() {
        return new float[][]{
                {3.4f, 0.75f}, {4.0f, 0.84f}, {4.6f, 1.0f}, {5.4f, 1.12f},
                {6.2f, 1.0f}, {7.0f, 0.84f}, {7.8f, 0.75f},
                {9.0f, 0.67f}, {9.6f, 0.75f}, {10.2f, 0.84f}, {11.2f, 1.0f},
                {12.0f, 1.26f}, {13.0f, 1.12f}, {13.6f, 1.0f}, {14.4f, 1.26f}, {15.2f, 1.5f},
                {21.0f, 1.0f}, {21.8f, 0.84f}, {22.6f, 0.75f},
                {23.8f, 0.5f},
        };
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    private static final Cue[] CUES = buildCues();

    /** Sound cues for the whole show, sorted by time. */
    private static Cue[] buildCues() {
        List<Cue> v = new ArrayList<>();

        // Stage 1: night holds, crickets chirp.
        v.add(Cue.at(0.2f, "block/beacon/deactivate", 0.7f, 0.30f));
        v.add(Cue.at(0.5f, "block/amethyst/resonate1", 0.5f, 0.45f));
        v.add(Cue.at(1.0f, "block/deadbush/sandblock_version/crickets", 1.1f, 0.30f));

        // Stage 2: the small mushrooms spring up one by one; the notes climb.
        float[] scale = {0.5f, 0.56f, 0.63f, 0.75f, 0.84f, 1.0f, 1.12f, 1.26f, 1.5f, 1.68f, 2.0f};
        for (int i = 0; i < BIGGEST; i++) {
            Mushroom m = MUSHROOMS[i];
            // Recovers the rank from grow = 1.4 + 0.55 * rank; rounding absorbs float error, e.g.
            // grow 3.05 gives rank 3.
            int rank = Math.round((m.grow() - 1.4f) / 0.55f);
            v.add(Cue.at(m.grow(), "block/fungus/break" + (1 + i % 6), 0.6f + 0.03f * rank, 0.6f));
            v.add(Cue.at(m.grow() + 0.05f, "block/moss/break" + (1 + i % 5), 0.7f, 0.45f));
            // The scale has 11 steps, one per small mushroom, so the notes climb in spring-up
            // order; the modulo keeps more mushrooms in range.
            v.add(Cue.at(m.grow() + 0.1f, "note/pling", scale[rank % scale.length], 0.30f));
        }

        // Stage 3: spores open and settle; the firefly wave answers.
        v.add(Cue.at(SPORES, "block/spore_blossom/step1", 0.8f, 0.4f));
        for (int i = 0; i < 6; i++) {
            v.add(Cue.at(FIREFLIES + 2.4f * i, "block/firefly_bush/firefly_bush" + (1 + i * 2), 1.0f, 0.45f));
        }

        // Stage 4: the melody, icechime and flute taking turns.
        for (int i = 0; i < TUNE.length; i++) {
            v.add(Cue.at(TUNE[i][0], i % 2 == 0 ? "note/icechime" : "note/flute", TUNE[i][1],
                    i % 2 == 0 ? 0.32f : 0.22f));
        }

        // Stage 5: the biggest mushroom rises; the cap blooms.
        v.add(Cue.at(BIG, "block/fungus/break2", 0.45f, 0.8f));
        v.add(Cue.at(BIG + 0.2f, "block/big_dripleaf/tilt_up1", 0.5f, 0.7f));
        v.add(Cue.at(BIG + 0.9f, "block/roots/break1", 0.5f, 0.6f));
        v.add(Cue.at(9.9f, "block/shroomlight/break1", 0.6f, 0.6f));
        v.add(Cue.at(10.3f, "block/beacon/power1", 0.7f, 0.4f));
        v.add(Cue.at(BLOOM, "block/eyeblossom/eyeblossom_open_long", 0.9f, 0.9f));
        v.add(Cue.at(BLOOM + 0.1f, "block/big_dripleaf/tilt_down2", 0.7f, 0.6f));

        v.add(Cue.at(BLOOM + 0.6f, "block/amethyst/resonate2", 0.8f, 0.6f));

        // Crown opens, tool stirs, float up.
        v.add(Cue.at(14.0f, "block/beacon/power2", 1.2f, 0.45f));
        v.add(Cue.at(TOOL_OUT, "block/amethyst/shimmer", 1.2f, 0.6f));
        v.add(Cue.at(15.0f, "block/enchantment_table/enchant1", 1.0f, 0.5f));

        // Float, handover bell, then the wilt.
        v.add(Cue.at(FLOAT, "block/amethyst/shimmer", 1.0f, 0.45f));
        v.add(Cue.at(HANDOVER + 0.4f, "note/bell", 1.4f, 0.35f));
        v.add(Cue.at(WILT, "block/eyeblossom/eyeblossom_close_long", 0.9f, 0.8f));
        for (int i = 0; i < BIGGEST; i++) {
            v.add(Cue.at(MUSHROOMS[i].wilt() + 0.3f, "block/moss/step" + (1 + i % 6), 1.2f + 0.03f * i, 0.35f));
        }

        // Stage 6: daylight returns.
        v.add(Cue.at(LIGHT, "block/beacon/ambient", 1.4f, 0.25f));
        v.add(Cue.at(25.5f, "block/amethyst/shimmer", 0.9f, 0.35f));

        // The stages are added out of time order (the melody spans stages 2 to 6), so the sort is
        // what makes the cues ordered by time.
        v.sort((a, b) -> Float.compare(a.at(), b.at()));
        return v.toArray(new Cue[0]);
    }

    /**
     * Blocks as {x, y, z, part, faces} — part 0 stem, 1 cap; faces is a bitmask of the sides open
     * to air.
     */
    private static float[][] build(Mushroom m) {
        List<int[]> b = new ArrayList<>();
        int width = m.stemWidth();
        // Red stalks reach the stem height itself, others stop one below it, where the flat brown
        // cap or the glowing cap begins.
        int stalkTop = m.kind() == Kind.RED ? m.stem() : m.stem() - 1;
        for (int y = 0; y <= stalkTop; y++) {
            for (int x = -(width / 2); x <= width / 2; x++) {
                for (int z = -(width / 2); z <= width / 2; z++) {
                    // Thick stems below the biggest cap leave out their corners.
                    if (width == 3 && Math.abs(x) == 1 && Math.abs(z) == 1 && m.cap() < 5) {
                        continue;
                    }
                    b.add(new int[]{x, y, z, 0});
                }
            }
        }
        // Cap radius in blocks; rounding 2.5 gives 3, since Math.round rounds half up.
        int r = Math.round(m.cap());
        if (m.kind() == Kind.RED) {
            // Red caps are a three-layer hollow ring at radius r without its four corner columns,
            // topped by a solid (2r-1) square lid.
            for (int y = m.stem() - 2; y <= m.stem(); y++) {
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        boolean rim = Math.max(Math.abs(x), Math.abs(z)) == r;
                        boolean corner = Math.abs(x) == r && Math.abs(z) == r;
                        if (rim && !corner) {
                            b.add(new int[]{x, y, z, 1});
                        }
                    }
                }
            }
            for (int x = -(r - 1); x <= r - 1; x++) {
                for (int z = -(r - 1); z <= r - 1; z++) {
                    b.add(new int[]{x, m.stem() + 1, z, 1});
                }
            }
        } else if (m.kind() == Kind.BROWN) {
            // Brown caps are one flat square layer at stem height with the four corners left out;
            // glowing kinds get no cap blocks here.
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) != r || Math.abs(z) != r) {
                        b.add(new int[]{x, m.stem(), z, 1});
                    }
                }
            }
        }
        // Bit d of the face mask is set when the neighbour in dirs[d] is empty: bit 0 below, 1
        // above, 2 +z, 3 -z, 4 -x, 5 +x.
        int[][] dirs = {{0, -1, 0}, {0, 1, 0}, {0, 0, 1}, {0, 0, -1}, {-1, 0, 0}, {1, 0, 0}};
        Set<Long> filled = new HashSet<>();
        for (int[] q : b) {
            filled.add(key(q[0], q[1], q[2]));
        }
        float[][] out = new float[b.size()][];
        for (int i = 0; i < b.size(); i++) {
            int[] q = b.get(i);
            int mask = 0;
            for (int d = 0; d < 6; d++) {
                if (!filled.contains(key(q[0] + dirs[d][0], q[1] + dirs[d][1], q[2] + dirs[d][2]))) {
                    mask |= 1 << d;
                }
            }
            out[i] = new float[]{q[0], q[1], q[2], q[3], mask};
        }
        return out;
    }

    private static long key(int x, int y, int z) {
        // Packs each coordinate into 20 bits after offsetting by 512, so every coordinate from
        // -512 to 511 gets a distinct key.
        return (long) (x + 512) << 40 | (long) (y + 512) << 20 | (z + 512);
    }

    // -------------------------------------------------------------------- Curves

    public static float[][] blocks(int object) {
        return BLOCKS[object];
    }

    /** How far a mushroom has grown — springs up with an overshoot, shrinks away as it wilts. */
    public static float grown(int object, float show) {
        Mushroom m = MUSHROOMS[object];
        float t = Ease.seg(show, m.grow(), m.grow() + m.growing());
        float up = Ease.outBack(t, object == BIGGEST ? 1.1f : 1.6f);
        // Clamped at 0 because outBack can dip below zero; multiplying by 1 - shrunk makes growth
        // and wilting one value.
        return Math.max(0.0f, up * (1.0f - shrunk(object, show)));
    }

    /** How far a mushroom has withered — 0 healthy, up to 1 gone. */
    public static float shrunk(int object, float show) {
        Mushroom m = MUSHROOMS[object];
        // Each mushroom withers over 1.2 s from its own wilt time; the biggest starts at WILT =
        // 20.2 s.
        return Ease.inCubic(Ease.seg(show, m.wilt(), m.wilt() + 1.2f));
    }

    /** The cap's bloom — opens with an overshoot, closes again after the wilt begins. */
    public static float bloom(float show) {
        return Ease.outBack(Ease.seg(show, BLOOM, BLOOM + 2.0f), 1.2f)
                * (1 - Ease.inOutSine(Ease.seg(show, WILT - 0.3f, WILT + 0.6f)));
    }

    /** One petal's own opening, each a little later than the one before. */
    public static float petal(int i, float show) {
        // With 8 petals the last starts 0.84 s after BLOOM, at 13.44 s, and is fully open by 14.64
        // s, around OPENED.
        float start = BLOOM + 0.12f * i;
        return Ease.outBack(Ease.seg(show, start, start + 1.2f), 1.3f)
                * (1 - Ease.inOutSine(Ease.seg(show, WILT - 0.3f, WILT + 0.6f)));
    }

    /** The heart glow — comes up during the bloom, fades after the handover. */
    public static float heart(float show) {
        return Ease.window(show, BLOOM + 0.4f, BLOOM + 2.0f, HANDOVER, 20.7f);
    }

    /** Dusk — the dark fades in and out across the show. */
    public static float dusk(float show) {
        return Ease.window(show, 0.1f, 2.9f, LIGHT, LIGHT + 3.6f);
    }

    /** Spores drift. */
    public static float spores(float show) {
        return Ease.window(show, SPORES, SPORES + 2.0f, WILT, WILT + 2.8f);
    }

    /** A fly: {x, y, z, glow} — wandering on a little loop and blinking, fading in with the
        fireflies and out as the light returns. */
    public static float[] fly(int i, float show) {
        float[] f = FLIES[i];
        float w = show * f[4] + f[5];
        float x = f[0] + f[3] * Ease.sin(w) + 0.4f * Ease.sin(w * 2.7f);
        float y = f[1] + 0.6f * Ease.sin(w * 1.3f + 1.0f);
        float z = f[2] + f[3] * Ease.cos(w * 0.8f) + 0.4f * Ease.cos(w * 2.1f);
        float glow = (0.25f + 0.75f * Math.max(0.0f, Ease.sin(show * 3.1f + f[5] * 3.0f)))
                * Ease.window(show, 4.5f + 0.06f * i, 5.5f + 0.06f * i, 22.5f, 26.5f);
        return new float[]{x, y, z, glow};
    }

    /**
     * The handover tool — rises out of the biggest cap, floats over to LANDING and shrinks to size.
     * Returns {x, y, z, scale, settle, glow, roll}.
     */
    public static float[] tool(float show) {
        Mushroom b = MUSHROOMS[BIGGEST];
        float rise = b.capBase();
        float rising = Ease.outCubic(Ease.seg(show, TOOL_OUT, FLOAT));
        // The tool starts 0.6 above the cap base and climbs by the cap height plus 1.6 as rising
        // goes from 0 to 1.
        float bottom = rise + 0.6f + (b.capHeight() + 1.6f) * rising;   // lifts off the top of the cap
        float settle = Ease.inOutSine(Ease.seg(show, FLOAT, 18.5f));
        float wind = 0.8f * Ease.sin((show - FLOAT) * 1.9f)
                * Ease.window(show, FLOAT, FLOAT + 0.8f, 17.8f, 18.5f);
        float x = Ease.mix(b.s(), MushroomForest.LANDING[0], settle) + wind;
        // The sine term adds an arc peaking 0.8 blocks higher halfway through settling, and
        // returns to 0 at both ends.
        float y = Ease.mix(bottom, MushroomForest.LANDING[1], settle) + 0.8f * Ease.sin((float) Math.PI * settle);
        float z = Ease.mix(b.f(), MushroomForest.LANDING[2], settle);
        float scale = Ease.mix(TOOL_BIG, TOOL_SMALL, settle);
        // The glow drops to zero at HANDOVER, where this show hands the tool over.
        float glow = Ease.seg(show, OPENED, OPENED + 0.5f) * (show < HANDOVER ? 1.0f : 0.0f);
        // 540 degrees is one and a half turns, unwinding to 0 by FLOAT + 0.6; the wind sway adds
        // up to 0.8 * 12 = 9.6 degrees.
        float roll = 540.0f * (1 - Ease.outCubic(Ease.seg(show, TOOL_OUT, FLOAT + 0.6f)));
        return new float[]{x, y, z, scale, settle, glow, roll + wind * 12.0f};
    }

    @Override
    public float shake(float show) {
        float shake = 0.0f;
        // The ground jolts as each small mushroom springs up, rumbles while the biggest grows, then jolts at the bloom.
        for (int i = 0; i < BIGGEST; i++) {
            shake += Ease.impulse(show, MUSHROOMS[i].grow(), 0.12f, 0.25f);
        }
        // Capped at 1 so overlapping jolts cannot push the shake past full strength.
        return Math.min(1.0f, shake + 0.12f * Ease.window(show, BIG, BIG + 0.3f, GROWN - 0.5f, GROWN)
                + Ease.impulse(show, BLOOM, 0.15f, 0.40f));
    }

    // ------------------------------------------------------------------- Lights

    @Override
    public float flash(float show) {
        return Ease.flash(show, 14.0f, 0.2f, 0.7f);
    }

    @Override
    public int flashColor() {
        return 0xE8D0FF;
    }

    @Override
    public float veil(float show) {
        // The veil never darkens the scene past 30 percent.
        return 0.3f * dusk(show);
    }

    @Override
    public int veilColor() {
        return 0x1A1040;
    }
}
