/*
 * Builds a fixed scene once, when the class loads: trunk rings, limbs, crown surface cells and
 * hanging blossoms, root strands, ground vein segments and flowers. Static functions then map the
 * show clock in seconds to each element's scale, position or intensity. All randomness comes from
 * one seeded Random, drawn in a fixed order, so adding, removing or reordering any draw shifts
 * every element built after it. Each Piece carries its own grow and fall times, which piece(),
 * sunk() and blossomed() read. The ArsenalShow overrides supply the screen ring, shake, flash,
 * veil and a time-sorted array of sound cues.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 41-second tree-of-life show. All geometry is built once from a single fixed-seed Random:
 *
 *   trunk pieces      — rings along a tapering, gently leaning axis, banded with bark.
 *   limb() ribs       — branches as chains of piece rings; each returns its tip.
 *   crown             — surface cells of a voxel field around ellipsoids seeded at the branch tips.
 *   root lines        — arched strands splaying from the trunk base toward fixed targets.
 *   vein graph        — branching random walks across the ground; each segment lights in by its distance.
 *   flowers           — scattered over the meadow plus one ring around the trunk.
 * The static timing functions map the show clock to each element's state.
 */
public final class TreeOfLife implements ArsenalShow {

    /**
     * s and f are horizontal coordinates and h is height. grow and fall are clock times read by
     * piece() and sunk(). bloom is a clock time, or -1 for a piece that never blossoms.
     */
    public record Piece(float s, float h, float f, float size, int kind, float grow, float fall, float bloom) {}
    /**
     * A ground segment from (s0,f0) to (s1,f1); at is the walked distance at its start, in the
     * same units that veins(t) returns.
     */
    public record Vein(float s0, float f0, float s1, float f1, float at, float width) {}
    /**
     * pop is the time the wave reaches the flower, computed by flower(s,f,…); ring flowers fade at
     * a fixed time instead of by distance.
     */
    public record Flower(float s, float f, int kind, float pop, boolean ring) {}
    /**
     * open is the clock time at which bloom(b,t) starts opening this blossom.
     */
    public record Bloom(float s, float h, float f, float open) {}

    /**
     * The only instance, because the constructor is private.
     */
    public static final TreeOfLife SHOW = new TreeOfLife();
    public static final int MILLIS = 41_000;

    /**
     * Phase start times in seconds, in ascending order; the timing functions and cue builder
     * offset from them.
     */
    public static final float AWAKEN = 0.4f, WAVE = 1.8f, ROOTS = 4.6f, GROW = 8.6f, CROWN = 13.5f,
            RAYS = 16.5f, BLOOM = 19.5f, SPIRITS = 21.5f, FRUIT = 26.6f, DROP = 28.6f, OPEN = 32.8f,
            HANDOVER = 34.2f, FAREWELL = 34.8f, REFORM = 35.3f, GONE = 40.6f;

    /**
     * Inverts the cubic ease in trunk(): with k = 1 - cbrt(1 - u), the time GROW + 7k is when
     * trunk()'s 1-(1-k)^3 reaches u, so a piece appears just as the trunk rises past it. For
     * example, u = 0.5 gives 8.6 + 7·0.206 ≈ 10.04 s.
     */
    private static float grownAt(float frac) {
        float u = Math.min(1f, frac);
        return GROW + 7f * (1f - (float) Math.cbrt(1f - u)); // bottom-up: cube-root swell
    }

    public static final float[] TREE = { 0f, 0f, 36f };
    public static final float TOP = 18f, CROWN_H = 31f, CROWN_WIDE = 32f, CROWN_DEEP = 10f;
    /**
     * CELL is the crown voxel edge; HIGHEST tops the crown grid and is the height at which fallAt
     * gives the earliest fall.
     */
    public static final float CELL = 2.5f, HIGHEST = 45f;
    /**
     * Distances per second: wave() and flower pop times use WAVE_SPEED, and veins() uses
     * VEIN_SPEED.
     */
    public static final float WAVE_SPEED = 7.5f, VEIN_SPEED = 11f;
    /**
     * Fruit position (s, h, f) before the drop; fruit() eases from here to REST.
     */
    public static final float[] HANG = { 0f, 20f, 26f };
    public static final float[] REST = { 0f, 1.3f, 1.7f };
    public static final int FOXES = 3, BIRDS = 7, FLOWER_KINDS = 11;

    /**
     * Higher pieces fall sooner: h = 0 falls at 34.8 + 3.6 = 38.4 s, h ≥ 45 at 34.8 s, plus up to
     * 0.3 s of jitter. Each call consumes one random draw.
     */
    private static float fallAt(float h, Random r) {
        return FAREWELL + 3.6f * Ease.clamp(1f - h / HIGHEST, 0f, 1f) + 0.3f * r.nextFloat();
    }

    /** Trunk taper. Radius at height h. */
    public static float radius(float h) { return 3.9f - 1.0f * Math.min(h, TOP) / TOP + 3.6f * (float) Math.exp(-h / 2.6); }

    /** Trunk centre (s, f) at height h; the trunk leans gently as it rises. */
    public static float[] axis(float h) {
        // The lean uses heights capped at 20, so u reaches about 1.11. At h = 9, u = 0.5, which
        // puts the centre 1.8·sin(0.6π) ≈ 1.71 along s and 1.4 back along f.
        float u = Math.min(h, 20f) / TOP;
        return new float[] { TREE[0] + 1.8f * (float) Math.sin(u * Math.PI * 1.2),
                TREE[2] - 1.4f * (float) Math.sin(u * Math.PI) };
    }

    /**
     * Kind codes; piece() eases WOOD in smoothly and gives every other kind an overshooting pop.
     */
    public static final int WOOD = 0;    // plain wood
    public static final int LEAVES = 1;  // foliage
    public static final int FLOWERING = 2, BLOSSOM = 3, BARK = 4;

    /**
     * Every list below is an immutable copy filled by the static block.
     */
    public static final List<Piece> TRUNK;
    public static final List<Piece> BRANCHES;
    public static final List<Piece> CROWN_LEAVES;
    /**
     * One strand per root target, in target order; shake() counts its impulses from this list's
     * size.
     */
    public static final List<List<Piece>> ROOT_LINES;
    public static final List<Vein> VEINS;
    public static final List<Flower> FLOWERS;
    public static final List<Bloom> BLOOMS;

    static {
        // Fixed seed so every run builds identical geometry.
        Random r = new Random(1717L);
        List<Piece> v = new ArrayList<>();
        // Layers every 1.2 from 0 up to 18, the last one under TOP + 1 = 19.
        for (float h = 0f; h <= TOP + 1f; h += 1.2f) {
            float rad = radius(h);
            float[] c = axis(h);
            // Pieces spaced about 1.3 apart around the circumference, at least 8. At the base,
            // radius(0) = 7.5 gives round(36.25) = 36 pieces.
            int rings = Math.max(8, Math.round((float) (2f * Math.PI * rad / 1.3f)));
            // Each layer is rotated 0.12 rad per unit of height, so the bark bands spiral up the
            // trunk.
            double spin = h * 0.12;
            for (int q = 0; q < rings; q++) {
                double a = spin + Math.PI * 2 * q / rings;
                // Integer division splits the ring into six sectors, 0 to 5; even sectors are
                // bark, giving three bark bands between three wood bands.
                int pid = q * 6 / rings % 2 == 0 ? BARK : WOOD;
                v.add(new Piece(
                        c[0] + (float) Math.sin(a) * rad, h + 0.6f, c[1] + (float) Math.cos(a) * rad,
                        1.6f, pid, grownAt(h / (TOP + 1f)), fallAt(h, r), -1f));
            }
        }
        // Fills a disc of radius radius(TOP) ≈ 2.9 on a 1.5 grid, centred on the leaning axis at
        // the trunk top.
        float[] top = axis(TOP + 1f); // solid disc capping the trunk
        for (float x = -radius(TOP); x <= radius(TOP); x += 1.5f)
            for (float z = -radius(TOP); z <= radius(TOP); z += 1.5f)
                if (x * x + z * z < radius(TOP) * radius(TOP))
                    v.add(new Piece(top[0] + x, TOP + 1.4f, top[1] + z, 1.6f, WOOD,
                            grownAt(1f), fallAt(TOP, r), -1f));
        TRUNK = List.copyOf(v);

        // Branches: 6 main limbs each with two side twigs; every tip seeds an ellipsoid for the crown pass.
        List<Piece> br = new ArrayList<>();
        // Each seed describes an ellipsoid used by crown(); the tip's grow time lets leaves spread
        // outward from where the limb ends.
        List<float[]> bloomSeeds = new ArrayList<>(); // x, h, f, horizontal radius, vertical radius, grow time
        // Limbs start when the trunk reaches height 15: grownAt(15/19) ≈ 8.6 + 7·0.405 ≈ 11.44 s.
        float bgrow = grownAt(15f / (TOP + 1f));
        int main = 6;
        for (int i = 0; i < main; i++) {
            // Six headings 60° apart, offset by 0.35 rad, each jittered by up to ±0.25 rad.
            double heading = 0.35 + Math.PI * 2 * i / main + (r.nextFloat() - 0.5f) * 0.5;
            float length = 15f + 4f * r.nextFloat(), rise = 7f + 2.5f * r.nextFloat(), thick = 2.5f;
            float[] base = axis(15f);
            // Limbs leave the trunk at height 15, staggered 0.15 s apart, each growing for 2.2 s.
            // tip[3] is the grow time at the tip.
            float[] tip = limb(br, r, base[0], 15f, base[1], heading, length, rise, thick, bgrow + 0.15f * i, 2.2f);
            // The crown seed sits 2.5 above the limb tip, with a horizontal radius of 11 to 13 and
            // a vertical radius of 6 to 7.
            bloomSeeds.add(new float[] { tip[0], tip[1] + 2.5f, tip[2], 11f + 2f * r.nextFloat(), 6f + r.nextFloat(), tip[3] });
            // two side twigs per limb, growing later and finer
            for (int s = -1; s <= 1; s += 2) {
                // The twig fork lies at 60% of the straight segment from limb base to limb tip.
                float[] cut = { Ease.mix(base[0], tip[0], 0.6f), Ease.mix(15f, tip[1], 0.6f), Ease.mix(base[1], tip[2], 0.6f) };
                // s = -1 and +1 give twigs at heading ±0.8 rad. With rad 0.8, the first sample
                // makes a 5-piece ring (the minimum), and single pieces follow once the taper
                // drops below 0.7.
                float[] twig = limb(br, r, cut[0], cut[1], cut[2], heading + s * 0.8,
                        7f + 3f * r.nextFloat(), 4f + 3f * r.nextFloat(), 0.8f, bgrow + 1.2f + 0.15f * i, 1.4f);
                bloomSeeds.add(new float[] { twig[0], twig[1] + 2f, twig[2], 7f + 1.5f * r.nextFloat(), 4.5f + r.nextFloat(), twig[3] });
            }
        }
        // An extra seed 15 above the trunk top that grows last, giving 19 seeds in total.
        bloomSeeds.add(new float[] { top[0], TOP + 15f, top[1], 15f, 7.5f, bgrow + 2.2f });
        BRANCHES = List.copyOf(br);

        // Crown: surface cells of a voxel field around the seed ellipsoids.
        List<Piece> leaves = new ArrayList<>();
        List<Bloom> blooms = new ArrayList<>();
        // crown() consumes random draws after the limbs, so limb changes also reshuffle leaf
        // timings.
        crown(leaves, blooms, bloomSeeds, r);
        CROWN_LEAVES = List.copyOf(leaves);
        BLOOMS = List.copyOf(blooms);

        // Roots: strands arching from the trunk base out to each target, thinning toward the tip.
        float[][] targets = { // s, f, arch height
                { -6,8,5 },{ 6.5f,9,5.5f },{ -10,0.5f,5.5f },{ 10.5f,0,6 },
                { -15,14,6 },{ 16,12,6.5f },{ -11,24,4.5f },{ 12,26,4.5f },{ -3.5f,15,3.5f },{ 4,17,3.5f } };
        List<List<Piece>> strands = new ArrayList<>();
        for (int i = 0; i < targets.length; i++) {
            List<Piece> line = new ArrayList<>();
            float tx = targets[i][0], tf = targets[i][1], arch = targets[i][2];
            // atan2(ds, df) matches the convention used throughout, where sin gives the s offset
            // and cos gives the f offset.
            double toward = Math.atan2(tx - TREE[0], tf - TREE[2]);
            // Strands start 3.2 out from the base centre, in the target's direction.
            float ox = TREE[0] + (float) Math.sin(toward) * 3.2f, oz = TREE[2] + (float) Math.cos(toward) * 3.2f;
            float dist = (float) Math.hypot(tx - ox, tf - oz);
            // Strand i starts at ROOTS + 0.42i, the same times shake() fires its impulses.
            float grow = ROOTS + 0.42f * i, walked = 0;
            // t is walked distance over 1.25·dist; the loop ends once it passes 1, so a strand
            // ends close to its target and never beyond it.
            for (float t = 0; t <= 1f; t = walked / (dist * 1.25f)) {
                float wobble = 1.2f * (float) Math.sin(t * Math.PI * 2 + i);
                float px = Ease.mix(ox, tx, t) + wobble, pz = Ease.mix(oz, tf, t);
                // The arch peaks between base and tip and drops 1.6 below ground at the tip: at t
                // = 1, sin(π) = 0 leaves -1.6.
                float py = arch * (float) Math.sin(Math.PI * Math.pow(t, 0.85)) - 1.6f * t;
                // Piece size tapers from 2.5 at the base to 1.0 at the tip.
                float log = 2.5f - 1.5f * t;
                // Pieces along a strand appear over 2 s, and the whole strand falls at REFORM +
                // 0.1 + 0.15i.
                line.add(new Piece(px, py, pz, log, WOOD, grow + 2f * t, REFORM + 0.1f + 0.15f * i, -1f));
                // Step length scales with size, from 1.55 at the base to 0.62 at the tip, so
                // pieces overlap evenly.
                walked += 0.62f * log;
            }
            strands.add(List.copyOf(line));
        }
        ROOT_LINES = List.copyOf(strands);
        // Veins: branching random walks out from the trunk; each segment lights in by its distance along the walk.
        List<Vein> segs = new ArrayList<>();
        // 18 walks fan out around the base, each 34 to 44 long and 0.16 wide, allowed two nested
        // levels of branching.
        for (int i = 0; i < 18; i++) {
            double heading = Math.PI * 2 * i / 18 + r.nextFloat() * 0.3;
            vein(segs, r, TREE[0], TREE[2], heading, 0f, 34f + 10f * r.nextFloat(), 0.16f, 2);
        }
        VEINS = List.copyOf(segs);
        // Flowers: meadow field plus one ring around the trunk.
        List<Flower> flowers = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            // Angles within ±0.55π of the +f direction, centred on the origin, so the meadow fans
            // out on one side.
            double a = (r.nextFloat() - 0.5f) * Math.PI * 1.10;
            // The square root of a uniform draw spreads points evenly by area over radii 3.5 to
            // 33.5.
            float rr = 3.5f + 30f * (float) Math.sqrt(r.nextFloat());
            float x = (float) Math.sin(a) * rr, f = (float) Math.cos(a) * rr;
            // A skipped point has already used its two draws, but not its kind draw.
            if (Math.hypot(x - TREE[0], f - TREE[2]) < 4.5f) continue;
            flowers.add(flower(x, f, r.nextInt(FLOWER_KINDS), false));
        }
        // 26 evenly spaced flowers at radius 2.6 to 2.9 about the origin.
        for (int i = 0; i < 26; i++) { // ring around the trunk
            double a = Math.PI * 2 * i / 26;
            float rr = 2.6f + 0.3f * r.nextFloat();
            flowers.add(flower((float) Math.sin(a) * rr, (float) Math.cos(a) * rr, r.nextInt(FLOWER_KINDS), true));
        }
        FLOWERS = List.copyOf(flowers);
    }

    /** Build a branch/limb: a chain of pieces from origin outward-and-up; branches thin toward tip. */
    private static float[] limb(List<Piece> out, Random r, float ox, float oh, float oz, double heading,
                                float length, float rise, float rad, float grow0, float growSpan) {
        float[] tip = null;
        float t;
        // The t step is the piece spacing (1.2 when rad > 1, otherwise 0.9) divided by
        // hypot(length, rise). Clamping t to 1 makes the last sample land exactly on the tip.
        for (float s = 0f; s <= 1f + 1e-3f; s = t + (rad > 1f ? 1.2f : 0.9f) / Math.max(1f, (float) Math.hypot(length, rise))) {
            t = Math.min(s, 1f);
            // The 0.85 power front-loads horizontal reach, while upEase makes the climb slow
            // toward the tip.
            float along = length * (float) Math.pow(t, 0.85);
            float upEase = 1f - (float) Math.pow(1f - t, 1.6);
            float h = oh + rise * upEase;
            float x = ox + (float) Math.sin(heading) * along;
            float f = oz + (float) Math.cos(heading) * along;
            // The radius tapers to 45% at the tip. A main limb with rad 2.5 starts with
            // round(2π·2.5/1.4) = 11 pieces per ring and ends at radius 1.125.
            float r2 = rad * (1f - 0.55f * t);
            float grow = grow0 + growSpan * t;
            // Thin sections below 0.7 become a single piece instead of a ring.
            if (r2 < 0.7f) {
                out.add(new Piece(x, h, f, 1.2f, WOOD, grow, fallAt(h, r), -1f));
            } else {
                int rings = Math.max(5, Math.round((float) (2f * Math.PI * r2 / 1.4f)));
                for (int q = 0; q < rings; q++) {
                    // Adding t·2 twists successive rings along the limb.
                    double a = Math.PI * 2 * q / rings + t * 2f;
                    // The ring offsets s by sine and f by cosine, with a height offset of half the
                    // cosine.
                    out.add(new Piece(x + (float) Math.sin(a) * r2, h + (float) Math.cos(a) * r2 * 0.5f,
                            f + (float) Math.cos(a) * r2, 1.7f, q % 4 == 0 ? BARK : WOOD,
                            grow, fallAt(h, r), -1f));
                }
            }
            // Keeps the last sample so the caller gets the tip position and its grow time; the
            // loop always runs at least once.
            tip = new float[] { x, h, f, grow };
            if (t >= 1f) break;
        }
        return tip;
    }

    private static void crown(List<Piece> leaves, List<Bloom> blooms, List<float[]> seeds, Random r) {
        float y0 = TOP, y1 = HIGHEST, half = 38f;
        // xi = round(76/2.5) + 1 = 31 and yi = round(27/2.5) + 1 = 12, so the grid is 31×12×31
        // cells.
        int xi = Math.round(2f * half / CELL) + 1, yi = Math.round((y1 - y0) / CELL) + 1;
        boolean[][][] on = new boolean[xi][yi][xi];
        float[][][] popField = new float[xi][yi][xi];
        for (int ix = 0; ix < xi; ix++) for (int iy = 0; iy < yi; iy++) for (int iz = 0; iz < xi; iz++) {
            float x = TREE[0] - half + ix * CELL, y = y0 + iy * CELL, z = TREE[2] - half + iz * CELL;
            float best = Float.MAX_VALUE, grow = 0;
            for (float[] s : seeds) {
                // Normalised distance, where s[3] scales both horizontal axes and s[4] the
                // vertical; d2 < 1 means inside that ellipsoid.
                float dx = (x - s[0]) / s[3], dy = (y - s[1]) / s[4], dz = (z - s[2]) / s[3];
                float d2 = dx * dx + dy * dy + dz * dz;
                // The nearest seed sets the grow time, plus real distance over 8. At d2 = 0.25 and
                // s[3] = 12, that adds 0.5·12/8 = 0.75 s.
                if (d2 < best) { best = d2; grow = s[5] + (float) Math.sqrt(d2) * s[3] / 8f; }
            }
            // perturb the iso-level per hash so the crust isn't a perfect ellipsoid
            float jitter = (hash(ix, iy, iz) - 0.5f) * 0.45f;
            on[ix][iy][iz] = best < 1f + jitter;
            popField[ix][iy][iz] = grow;
        }
        // Neighbour order is +x, -x, +y, -y, +z, -z; index 3 is downward, and the blossom test
        // uses it.
        int[][] nb = { { 1,0,0 },{ -1,0,0 },{ 0,1,0 },{ 0,-1,0 },{ 0,0,1 },{ 0,0,-1 } };
        for (int ix = 0; ix < xi; ix++) for (int iy = 0; iy < yi; iy++) for (int iz = 0; iz < xi; iz++) {
            if (!on[ix][iy][iz]) continue;
            boolean surface = false;
            int face = -1;
            for (int i = 0; i < nb.length; i++) {
                int qx = ix + nb[i][0], qy = iy + nb[i][1], qz = iz + nb[i][2];
                // Neighbours outside the grid count as empty, so cells on the grid edge are
                // surface. face records the first empty neighbour in the order above.
                if (qx < 0 || qy < 0 || qz < 0 || qx >= xi || qy >= yi || qz >= xi || !on[qx][qy][qz]) {
                    surface = true; face = i; break;
                }
            }
            if (!surface) continue;
            float x = TREE[0] - half + ix * CELL, y = y0 + iy * CELL, z = TREE[2] - half + iz * CELL;
            // Pop time gets up to 0.25 s of jitter on top of the nearest seed's spread time.
            float pop = popField[ix][iy][iz] + 0.25f * r.nextFloat();
            // 80% of cells get a bloom time, with lower cells blooming later: y = 45 gives 19.5 s
            // and y = 18 gives 22.7 s, plus up to 0.6 s. The rest get -1.
            float fall = fallAt(y, r), bm = r.nextFloat() < 0.8f
                    ? BLOOM + 3.2f * Ease.clamp((y1 - y) / (y1 - y0), 0f, 1f) + 0.6f * r.nextFloat() : -1f;
            // 72% are plain LEAVES and the rest are FLOWERING.
            int leaf = r.nextFloat() < 0.72f ? LEAVES : FLOWERING;
            leaves.add(new Piece(x, y, z, CELL + 0.05f, leaf, pop, fall, bm));
            // 18% of cells get a smaller extra piece pushed 0.9 cell out through the open face,
            // appearing 0.15 s later. The number of draws per cell varies with these branches.
            if (r.nextFloat() < 0.18f) {
                leaves.add(new Piece(x + nb[face][0] * CELL * 0.9f, y + nb[face][1] * CELL * 0.9f,
                        z + nb[face][2] * CELL * 0.9f, CELL * (0.7f + 0.3f * r.nextFloat()),
                        leaf, pop + 0.15f, fall, bm));
            }
            // blossoms hang off downward-facing cells
            if (face == 3 && r.nextFloat() < 0.12f) blooms.add(new Bloom(x, y - 1.5f, z,
                    bm >= 0 ? bm : BLOOM + 3f * r.nextFloat()));
        }
    }

    /**
     * Maps a cell index to a repeatable value in [0,1).
     */
    private static float hash(int x, int y, int z) {
        // Multiplication and XOR wrap on overflow, which the mixing relies on.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        h = (h << 13) ^ h;
        // The mask keeps the result non-negative, and dividing by 2^31 keeps it below 1.
        return (h * (h * h * 15731 + 789221) + 1376312589 & 0x7fffffff) / 2147483648f;
    }

    /**
     * Pop time is when wave() reaches the flower's distance from TREE. For example, 15 away gives
     * 1.8 + 15/7.5 = 3.8 s.
     */
    private static Flower flower(float s, float f, int kind, boolean ring) {
        float reach = (float) Math.hypot(s - TREE[0], f - TREE[2]);
        return new Flower(s, f, kind, 1.8f + reach / WAVE_SPEED, ring);
    }

    private static void vein(List<Vein> out, Random r, float x, float f, double heading,
                             float s0, float len, float width, int branchesLeft) {
        // Each step turns up to ±0.35 rad and moves 1.1 to 1.7. The final step may overshoot len,
        // which only narrows the last width further.
        float walked = 0;
        while (walked < len) {
            heading += (r.nextFloat() - 0.5f) * 0.7f;
            float step = 1.1f + 0.6f * r.nextFloat();
            float x2 = x + (float) Math.sin(heading) * step, f2 = f + (float) Math.cos(heading) * step;
            // Width tapers linearly toward 40% at len; at is the walked distance where the segment
            // starts.
            out.add(new Vein(x, f, x2, f2, s0 + walked, width * (1f - 0.6f * walked / len)));
            x = x2; f = f2; walked += step;
            // A 12% chance per step to branch at ±0.8 rad. The branch continues the same distance
            // count so light flows into it without a jump, with 35% of the remaining length and
            // 60% width; branchesLeft bounds the recursion.
            if (branchesLeft > 0 && r.nextFloat() < 0.12f)
                vein(out, r, x, f, heading + (r.nextBoolean() ? 0.8 : -0.8), s0 + walked,
                        (len - walked) * 0.35f, width * 0.6f, branchesLeft - 1);
        }
    }

    // ——— driver timeline ————————————————————————————————————————————————————

    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }

    /**
     * veil() scales this by 0.10 to tint the screen.
     */
    public static float glowing(float t) { return Ease.window(t, AWAKEN, GROW, REFORM + 0.5f, GONE - 1f); }
    // distance the light has crawled along the veins
    public static float veins(float t) { return Math.max(0f, (t - AWAKEN) * VEIN_SPEED); }
    /**
     * The second factor dims the veins toward 0.55 of full as the trunk starts to grow, across
     * Ease.seg from 4.8 s to GROW + 2.
     */
    public static float veinLight(float t) {
        return Ease.window(t, AWAKEN, AWAKEN + 0.3f, FAREWELL, 39.1f)
                * (0.55f + 0.45f * (1f - Ease.seg(t, 4.8f, GROW + 2f)));
    }
    /**
     * Wavefront radius; flower() pop times are built to match it.
     */
    public static float wave(float t) { return Math.max(0f, (t - WAVE) * WAVE_SPEED); }
    /**
     * Flowers pop with an overshoot over 0.45 s. Ring flowers fade from about 39.2 s; meadow
     * flowers fade from 36 s plus 0.06 per unit of distance from the origin, so one 20 out starts
     * at 37.2 s.
     */
    public static float flower(Flower f, float t) {
        float pop = Ease.outBack(Ease.seg(t, f.pop(), f.pop() + 0.45f), 2.2f);
        float local = f.ring() ? 39.199997f : 36f + 0.06f * (float) Math.hypot(f.s(), f.f()),
                fade = Ease.inCubic(Ease.seg(t, local, local + 0.9f));
        return pop * (1f - fade);
    }
    /**
     * Wood grows in over 0.5 s without overshoot, other kinds over 0.6 s with overshoot, and both
     * shrink over 0.5 s from fall.
     */
    public static float piece(Piece p, float t) {
        float g = p.kind() == WOOD
            ? Ease.outCubic(Ease.seg(t, p.grow(), p.grow() + 0.5f))
            : Ease.outBack(Ease.seg(t, p.grow(), p.grow() + 0.6f), 1.8f);
        return g * (1f - Ease.inCubic(Ease.seg(t, p.fall(), p.fall() + 0.5f)));
    }
    /**
     * Sinks up to 9 over 2.6 s, so a piece keeps dropping after piece() has already shrunk it.
     */
    public static float sunk(Piece p, float t) { return 9f * Ease.inCubic(Ease.seg(t, p.fall(), p.fall() + 2.6f)); }
    /**
     * A bloom time of -1 means the piece never blossoms.
     */
    public static float blossomed(Piece p, float t) {
        return p.bloom() < 0 ? 0f : Ease.seg(t, p.bloom(), p.bloom() + 0.3f);
    }
    /** Height the trunk has risen to at time t. */
    public static float trunk(float t) {
        // Reaches TOP + 1 = 19 at GROW + 7 = 15.6 s; halfway through (k = 0.5) the height is 19·(1
        // - 0.125) = 16.625.
        float k = Ease.seg(t, GROW, GROW + 7f);
        return (TOP + 1f) * (1f - (1f - k) * (1f - k) * (1f - k));
    }
    public static float opened(float t) { return Ease.outBack(Ease.seg(t, OPEN, OPEN + 0.9f), 1.3f); }
    /**
     * Opens with an overshoot over 0.7 s, then closes over the 2 s after FAREWELL.
     */
    public static float bloom(Bloom b, float t) { return Ease.outBack(Ease.seg(t, b.open(), b.open() + 0.7f), 2f) * (1f - Ease.seg(t, FAREWELL, FAREWELL + 2f)); }
    public static float rays(float t) { return Ease.window(t, RAYS, RAYS + 2.5f, FAREWELL, FAREWELL + 2f); }
    public static float rain(float t) { return Ease.window(t, BLOOM, BLOOM + 1.5f, 35.8f, 37.8f); }
    public static float reach(float t) { return Ease.window(t, OPEN - 0.8f, OPEN - 0.1f, HANDOVER - 0.2f, HANDOVER + 0.3f); }

    /**
     * Foxes appear 0.5 s apart and leave 0.2 s apart.
     */
    public static float fox(int i, float t) {
        float appear = SPIRITS + 0.5f * i;
        return Ease.window(t, appear, appear + 0.8f, 34.399998f + 0.2f * i, 35.2f + 0.2f * i);
    }

    /**
     * A figure-eight path: s follows sin(angle) and f follows sin(2·angle). dx and df are the
     * derivatives used for heading; for i = 1, the centre is (0, 9.5) with half-widths 6 and 2.9.
     */
    public static float[] foxAt(int i, float s) {
        float t = s - SPIRITS;
        float cx = (i - 1) * 5.5f, baseF = 7.5f + 2 * (i % 2), a = 5 + i, b = 2.5f + 0.4f * i;
        float speed = 0.55f + 0.06f * i;
        double angle = t * speed + i * 2.1;
        float fx = cx + a * (float) Math.sin(angle), ff = baseF + b * (float) Math.sin(2 * angle),
              dx = a * (float) Math.cos(angle), df = 2 * b * (float) Math.cos(2 * angle);
        // Raising the positive part of the sine to the 8th power gives short, sharp hops up to 1.2
        // high, three per angle cycle.
        float hop = 1.2f * (float) Math.pow(Math.max(0, Math.sin(angle * 3 + i)), 8.0);
        float heading = (float) Math.toDegrees(Math.atan2(dx, df));
        if (speed < 0) heading = -heading;
        return new float[] { fx, hop, ff, heading, t * 11f }; // s, hop, f, heading, gait phase
    }

    /**
     * Birds appear 0.3 s apart, starting 1 s after SPIRITS, and all fade out together.
     */
    public static float bird(int i, float s) {
        float appear = SPIRITS + 1f + 0.3f * i;
        return Ease.window(s, appear, appear + 0.8f, 35.1f, 36.399998f);
    }

    /**
     * Spans the fruit's descent, from DROP at 28.6 s to when it settles at 32.5 s.
     */
    public static float gather(float t) { return Ease.window(t, 29f, 30.4f, 31f, 32.2f); }

    public static float[] birdAt(int i, float s) {
        float t = s - SPIRITS;
        // Even birds circle one way and odd birds the other.
        float dir = i % 2 == 0 ? 1 : -1, speed = dir * (0.45f + 0.06f * i);
        double angle = t * speed + i * 0.9;
        // Orbit radius cycles 6, 8.2, 10.4, 12.6 by i%4, about a centre 13 in front of TREE along
        // f, with the f axis scaled by 0.7.
        float r = 6 + 2.2f * (i % 4);
        float x = TREE[0] + r * (float) Math.sin(angle);
        float f = TREE[2] - 13 + r * (float) Math.cos(angle) * 0.7f; // wider than tall in the sky
        float h = 5.5f + 1.8f * (i % 3) + 1.2f * Ease.sin(t * 1.3f + i);
        float dx = r * (float) Math.cos(angle) * speed, df = -r * 0.8f * (float) Math.sin(angle) * speed;
        // gather around the fruit while it drops, then fly off
        float peck = gather(s);
        // Blends position and heading toward an orbit of radius 2.6 to 3.6 around the moving
        // fruit, weighted by gather().
        if (peck > 0) {
            float[] fr = fruit(s);
            // Uses the absolute clock s here, unlike the orbit above, which uses t.
            double a = s * (2.2f + 0.25f * (i % 3)) * dir + i * 0.9;
            float pr = 2.6f + 0.5f * (i % 3);
            float tx = fr[0] + pr * (float) Math.sin(a), tf = fr[2] + pr * (float) Math.cos(a),
                    th = fr[1] + 0.6f * (float) Math.sin(a * 1.7) + 0.8f;
            x = Ease.mix(x, tx, peck); f = Ease.mix(f, tf, peck); h = Ease.mix(h, th, peck);
            // The tangent is scaled by 10 so it dominates the blended heading.
            float hx = (float) Math.cos(a) * dir, hf = -(float) Math.sin(a) * dir;
            dx = Ease.mix(dx, hx * 10f, peck); df = Ease.mix(df, hf * 10f, peck);
        }
        // After 35.1 s the birds climb up to 25 higher by 37.3 s.
        h += 25f * Ease.inCubic(Ease.seg(s, 35.1f, 37.3f));
        return new float[] { x, h, f, (float) Math.toDegrees(Math.atan2(dx, df)) }; // x,h,f,heading
    }

    /**
     * The fruit pops in over 1.4 s from FRUIT and vanishes between FAREWELL and 35.4 s.
     */
    public static float fruitShown(float t) {
        float show = Ease.outBack(Ease.seg(t, FRUIT, FRUIT + 1.4f), 1.6f),
              gone = t < FAREWELL ? 1f : 1f - Ease.seg(t, FAREWELL, 35.4f);
        return show * gone;
    }

    public static float[] fruit(float t) {
        // swinging down from the crown until it settles at its resting spot
        float k = Ease.seg(t, DROP, 32.5f);
        // f moves 26 to 1.7 along a sine ease; h falls 20 to 1.3 with a quadratic ease-out.
        float f2h = Ease.mix(HANG[2], REST[2], Ease.inOutSine(k));
        float h = Ease.mix(HANG[1], REST[1], 1f - (1f - k) * (1f - k));
        // 1.75 swing cycles (3.5π), damped to zero by the (1-k) factors.
        double swing = k * Math.PI * 3.5;
        float x = HANG[0] + 3.2f * (1f - k) * (float) Math.sin(swing);
        float sag = 0.8f * (1f - k) * (float) (Math.sin(swing) * Math.sin(swing));
        float roll = 32f * (1f - k) * (float) Math.cos(swing);
        // Before the drop there is only a gentle sway and roll.
        if (t < DROP) { x += 0.15f * Ease.sin(t * 1.7f); roll = 6f * Ease.sin(t * 1.7f); }
        // A small bob is enabled between 32.5 s and OPEN.
        h = h + sag + 0.05f * Ease.sin(t * 2.4f) * Ease.seg(t, 32.5f, OPEN);
        return new float[] { x, h, f2h, roll };
    }

    /**
     * A ring grows from radius 0.1 to 1.3 over the 1.1 s after OPEN while its strength fades from
     * 0.45. A separate effect plays during the first second after WAVE.
     */
    @Override public ScreenFx screenFx(float clock) {
        float ringT = clock - OPEN;
        if (ringT >= 0 && ringT < 1.1f) {
            float fade = 1f - ringT / 1.1f;
            return ScreenFx.ring(0.45f * fade, 0.10f + 1.2f * Ease.outCubic(ringT / 1.1f)).with(0f, 0f);
        }
        float oh = clock - WAVE;
        if (oh >= 0 && oh < 1f)
            return new ScreenFx(0.25f * (1f - oh), 0.50f, 0.62f, 0.05f + 0.9f * Ease.outCubic(oh), 0f, 0f, false);
        return ScreenFx.NONE;
    }

    /**
     * One impulse for each root strand, at its start time, plus a trunk-growth rumble and a reform
     * thump; the total is capped at 1.2.
     */
    @Override public float shake(float clock) {
        float s = 0;
        for (int i = 0; i < ROOT_LINES.size(); i++)
            s += Ease.impulse(clock, ROOTS + 0.42f * i, 0.35f, 0.5f);
        s += 0.25f * Ease.window(clock, GROW, 9.1f, 13.6f, 15.6f);
        s += Ease.impulse(clock, REFORM + 0.1f, 0.4f, 1.5f);
        return Math.min(1.2f, s);
    }

    /**
     * The stronger of the opening flash and the awakening flash.
     */
    @Override public float flash(float clock) {
        return Math.max(Ease.flash(clock, OPEN + 0.1f, 0.45f, 0.8f), Ease.flash(clock, AWAKEN, 0.2f, 0.8f));
    }
    @Override public int flashColor() { return 0xFFF2C8; }
    @Override public float veil(float clock) { return 0.10f * glowing(clock); }
    @Override public int veilColor() { return 0x3A2408; }


    /**
     * Private, so SHOW is the only instance.
     */
    private TreeOfLife() {}

    /**
     * buildCues reads only constants, so it does not depend on the static block's geometry.
     */
    private static final Cue[] CUES = buildCues();

    @Override public Cue[] cues() { return CUES; }

    /**
     * Cues are gathered phase by phase, then sorted by time.
     */
    private static Cue[] buildCues() {
        List<Cue> out = new ArrayList<>();
        out.add(Cue.at(AWAKEN, "block/beacon/ambient", 1.4f, 0.5f));
        out.add(Cue.at(AWAKEN, "block/amethyst/shimmer", 0.8f, 0.7f));
        // Four numbered spread sounds, 0.45 s apart.
        for (int i = 0; i < 4; i++)
            out.add(Cue.at(AWAKEN + 0.30f + 0.45f * i, "block/sculk/spread" + (1 + i), 1.3f, 0.45f));
        // chimes ride the wave
        float[] whispers = { 0.707f, 0.891f, 1.0f, 1.335f, 1.189f, 1.498f, 1.782f, 2.0f };
        // Eight chimes 0.32 s apart, starting with the wave, each taking its value from whispers.
        for (int i = 0; i < whispers.length; i++)
            out.add(Cue.at(WAVE + 0.32f * i, "note/icechime", whispers[i], 0.35f));
        // flowers pop across the meadow
        for (int i = 0; i < 6; i++) {
            // i % 5 makes the sixth bonemeal cue reuse suffix 1.
            out.add(Cue.at(2.3f + 0.55f * i, "item/bonemeal/bonemeal" + (1 + i % 5), 0.9f + 0.08f * i, 0.6f));
            out.add(Cue.at(2.5f + 0.55f * i, "block/azalea/break" + (1 + i % 6), 1.1f, 0.4f)); // little pops
        }
        out.add(Cue.at(ROOTS - 0.3f, "ambient/cave/cave13", 0.6f, 0.6f));
        // Nine root moments spaced 0.42 s apart, the same spacing as the strand starts.
        for (int i = 0; i < 9; i++) {
            float s = ROOTS + 0.42f * i;
            out.add(Cue.at(s, "block/rooted_dirt/break" + (1 + i % 4), 0.6f, 0.9f));
            out.add(Cue.at(s + 0.05f, "block/mangrove_roots/break" + (1 + i % 6), 0.55f, 0.8f));
            out.add(Cue.at(s + 0.3f, "block/roots/break" + (1 + i % 6), 0.7f, 0.6f));
        }
        out.add(Cue.at(GROW, "block/beacon/activate", 0.7f, 0.7f));
        // the trunk grows: growth sounds and wood cracks
        for (int i = 0; i < 7; i++) {
            out.add(Cue.at(GROW + 0.2f + 0.95f * i, "block/chorus_flower/grow" + (1 + i % 4), 0.55f + 0.07f * i, 0.8f));
            out.add(Cue.at(GROW + 0.60f + 0.95f * i, "block/cherry_wood/break" + (1 + i % 5), 0.6f, 0.45f));
        }
        for (int i = 0; i < 6; i++) {
            out.add(Cue.at(CROWN + 0.6f * i, "block/big_dripleaf/tilt_up" + (1 + i % 4), 0.6f + 0.05f * i, 0.6f));
            out.add(Cue.at(13.8f + 0.6f * i, "block/azalea_leaves/break" + (1 + i % 7), 0.8f, 0.6f));
        }
        out.add(Cue.at(RAYS, "block/beacon/power1", 1.2f, 0.5f));
        out.add(Cue.at(RAYS + 0.2f, "block/amethyst/shimmer", 1.0f, 0.6f));
        for (int i = 0; i < 6; i++)
            out.add(Cue.at(BLOOM + 0.45f * i, "block/cherry_leaves/break" + (1 + i % 5), 1.2f + 0.05f * i, 0.5f));
        float[] bells = { 1.0f, 1.189f, 1.335f, 1.498f, 1.782f, 2.0f };
        for (int i = 0; i < bells.length; i++)
            out.add(Cue.at(19.7f + 0.4f * i, "note/bell", bells[i], 0.3f));
        out.add(Cue.at(SPIRITS, "mob/allay/item_given1", 1.0f, 0.7f));
        out.add(Cue.at(SPIRITS + 0.6f, "mob/fox/sniff1", 1.2f, 0.6f));
        out.add(Cue.at(SPIRITS + 1.3f, "mob/parrot/fly1", 1.0f, 0.5f));
        out.add(Cue.at(SPIRITS + 2.2f, "mob/fox/idle1", 1.3f, 0.5f));
        out.add(Cue.at(SPIRITS + 3.0f, "mob/allay/idle_without_item1", 1.1f, 0.5f));
        out.add(Cue.at(SPIRITS + 3.6f, "mob/parrot/fly3", 1.1f, 0.5f));
        out.add(Cue.at(SPIRITS + 4.4f, "mob/fox/idle3", 1.4f, 0.4f));
        out.add(Cue.at(FRUIT, "block/amethyst/resonate1", 1.4f, 0.7f));
        out.add(Cue.at(FRUIT + 0.5f, "block/beacon/power2", 1.5f, 0.4f));
        out.add(Cue.at(DROP, "block/amethyst/shimmer", 1.3f, 0.8f));
        for (int i = 0; i < 5; i++)
            out.add(Cue.at(29f + 0.8f * i, "note/flute", 1.335f - 0.08f * i, 0.25f));
        out.add(Cue.at(OPEN, "block/bell/resonate", 1.6f, 0.7f));
        out.add(Cue.at(OPEN + 0.05f, "random/levelup", 1.3f, 0.5f));
        out.add(Cue.at(OPEN + 0.10f, "block/respawn_anchor/set_spawn1", 1.5f, 0.6f));
        out.add(Cue.at(34f, "block/amethyst/shimmer", 1.5f, 0.7f));
        // farewell: leaves fall and the ground settles
        for (int i = 0; i < 6; i++)
            out.add(Cue.at(REFORM + 0.5f * i, "block/azalea_leaves/break" + (1 + i % 7), 0.7f + 0.05f * i, 0.6f));
        out.add(Cue.at(35.6f, "block/rooted_dirt/break1", 0.5f, 0.7f));
        out.add(Cue.at(36f, "ambient/cave/cave7", 0.8f, 0.4f));
        float[] fade = { 2.0f, 1.782f, 1.498f, 1.335f, 1.0f };
        for (int i = 0; i < fade.length; i++)
            out.add(Cue.at(37.399998f + 0.45f * i, "note/icechime", fade[i], 0.3f));
        // List.sort is stable, so cues with equal times, such as the two at AWAKEN, keep the order
        // they were added.
        out.sort((a, b) -> Float.compare(a.at(), b.at()));
        return out.toArray(new Cue[0]);
    }
}
