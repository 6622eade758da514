package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Volcano;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_765;

/**
 * The volcano scene: under a night sky the ground cracks, a cone of blocks rises around a vent,
 * erupts in a lava fountain, throws bombs and sends lava rivers down its flanks, and finally the
 * tool rises glowing above it.
 */
final class VolcanoScene implements Summoning {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int HOT = 0xFFFFE2A0;
    private static final int ORANGE = 0xFFFF8A2A;
    private static final int RED = 0xFFD8380E;

    /** The rock blocks the cone is built from. */
    private static final class_2680[] ROCK = {
            class_2246.field_22091.method_9564(),
            class_2246.field_23869.method_9564(),
            class_2246.field_29032.method_9564() };
    private static final class_2680 MAGMA = class_2246.field_10092.method_9564();

    /** Face bits for the block mesh (UP .. EAST). */
    private static final int UP = 0b000010, NORTH = 0b000100, SOUTH = 0b001000, WEST = 0b010000,
            EAST = 0b100000;

    /** One block column of the cone: its own ground and its own growth. */
    private static final class Column {
        final int bx, bz;
        final float ground;     // the ground level here
        float top;              // where the rock stands right now
        final int tall;         // blocks to the crown
        final float d;          // distance from the vent
        final class_2680[] blocks;   // material per block, from the top down
        Column north, south, west, east;

        Column(int bx, int bz, float ground, int tall, float d, class_2680[] blocks) {
            this.bx = bx; this.bz = bz; this.ground = ground; this.top = ground;
            this.tall = tall; this.d = d; this.blocks = blocks;
        }
    }

    private float dome = 170f;
    private float base;    // the ground level under the vent - the reference the cone grows from
    private final List<Column> columns = new ArrayList<>();
    private float[] bombGround = {};
    private float[][] crackGround = {};

    // --- The rivers: a fixed sampling of each channel, precomputed once. ---
    private float[][] riverGround = {};      // [river][step] ground height (base-relative)
    /** The cone column each river point lies over (null off the cone). */
    private Column[][] riverColumns = {};

    @Override public float ahead() { return 1f; }

    @Override public float headroom() { return 4f; }

    @Override
    public void setUp(ArsenalStage st) {
        ShowEffects.make();
        this.dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        class_638 world = class_310.method_1551().field_1687;
        float[] c = Volcano.CENTRE;

        // Base is sampled first with a reference of 0. Every later groundAt call is clamped around
        // it, so it must be set before the columns, bombs, cracks and rivers.
        this.base = groundAt(st, world, c[0], c[1], 0f);

        // The cone's columns, one per world block cell around the vent.
        columns.clear();
        Map<Long, Column> at = new HashMap<>();
        double cx = worldX(st, c[0], c[1]), cz = worldZ(st, c[0], c[1]);
        float reach = 11f;   // the cone's reach, in cells
        // The pad is one cell past the reach, so cells on the cone's fringe are still tested. A
        // reach of 11 gives a pad of 12, which is a 25 by 25 grid of cells.
        int pad = (int) Math.ceil(reach) + 1;
        for (int bx = (int) Math.floor(cx) - pad; bx <= (int) Math.floor(cx) + pad; bx++) {
            for (int bz = (int) Math.floor(cz) - pad; bz <= (int) Math.floor(cz) + pad; bz++) {
                // Cell centre in right/ahead coordinates.
                double wx = bx + 0.5, wz = bz + 0.5;
                float s = (float) ((wx - st.eyeX) * st.rightX + (wz - st.eyeZ) * st.rightZ);
                float f = (float) ((wx - st.eyeX) * st.aheadX + (wz - st.eyeZ) * st.aheadZ);
                // The cone height is taken at the cell centre and rounded. Cells under half a
                // block round to 0 and are skipped.
                int tall = Math.round(Volcano.cone(s, f));
                if (tall <= 0) continue;   // no rock here

                // Per-block material from a hash of the cell and the block index.
                int h = (bx * 73856093) ^ (bz * 19349663);
                float d = (float) Math.hypot(s - c[0], f - c[1]);
                class_2680[] blocks = new class_2680[tall];
                for (int i = 0; i < tall; i++) {
                    // floorMod keeps the result in 0..99 even when the hash is negative.
                    int hi = Math.floorMod(h ^ (i * 83492791), 100);
                    // Mostly rock with scattered magma; the top block near the vent is always magma.
                    blocks[i] = (i != 0 || d >= 4.2f) && hi >= 8
                            ? ROCK[hi < 52 ? 0 : (hi < 86 ? 1 : 2)] : MAGMA;
                }

                // Each column's ground is clamped around base, so neighbouring columns differ by
                // at most 5 blocks of ground.
                Column col = new Column(bx, bz, groundAt(st, world, s, f, base), tall, d, blocks);
                columns.add(col);
                at.put(key(bx, bz), col);
            }
        }
        // Neighbours are linked only after every column exists. A null neighbour means the cell
        // next door carries no cone.
        for (Column col : columns) {
            col.north = at.get(key(col.bx, col.bz - 1));
            col.south = at.get(key(col.bx, col.bz + 1));
            col.west = at.get(key(col.bx - 1, col.bz));
            col.east = at.get(key(col.bx + 1, col.bz));
        }

        this.bombGround = new float[Volcano.BOMBS.length];
        for (int i = 0; i < Volcano.BOMBS.length; i++) {
            Volcano.Bomb b = Volcano.BOMBS[i];
            bombGround[i] = groundAt(st, world, b.s(), b.f(), base);
        }
        this.crackGround = new float[Volcano.CRACK.length][];
        for (int i = 0; i < Volcano.CRACK.length; i++) {
            float[][] path = Volcano.CRACK[i];
            crackGround[i] = new float[path.length];
            for (int p = 0; p < path.length; p++)
                crackGround[i][p] = groundAt(st, world, path[p][0], path[p][1], base);
        }
        // And the rivers: sample each channel once - the column under it and the ground.
        int rn = Volcano.RIVER_WAY.length;
        // The 31 samples cover steps 0..30 inclusive. This must match steps = 30 in rivers and the
        // 30 in riverPoint, or their lookups fall out of range.
        this.riverColumns = new Column[rn][31];
        this.riverGround = new float[rn][31];
        for (int ri = 0; ri < rn; ri++) {
            for (int i = 0; i <= 30; i++) {
                float[] pt = Volcano.river(ri, i / 30f);
                double wx = worldX(st, pt[0], pt[1]);
                double wz = worldZ(st, pt[0], pt[1]);
                // The cone column under this river point, if any.
                riverColumns[ri][i] = at.get(key((int) Math.floor(wx), (int) Math.floor(wz)));
                riverGround[ri][i] = groundAt(st, world, pt[0], pt[1], base);
            }
        }
    }

    private static long key(int x, int z) {
        // X goes into the high 32 bits and z into the low 32. The mask stops a negative z from
        // sign-extending over x's bits, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static double worldX(ArsenalStage st, float right, float ahead) {
        return st.eyeX + st.rightX * right + st.aheadX * ahead;
    }

    private static double worldZ(ArsenalStage st, float right, float ahead) {
        return st.eyeZ + st.rightZ * right + st.aheadZ * ahead;
    }

    private static float groundAt(ArsenalStage st, class_638 world, float right, float ahead, float base) {
        // Without a world, every sample falls back to base and the scene stands on flat ground.
        if (world == null) return base;
        double h = st.groundAt(world, worldX(st, right, ahead), worldZ(st, right, ahead));
        // Heights are measured from the eye's feet (eyeY - 1.62). They are clamped to base ± 2.5
        // so a cliff or a pit can't drag the cone far off the plain. With base 0, terrain 6 blocks
        // up gives 2.5.
        return Ease.clamp((float) (h - (st.eyeY - 1.62)), base - 2.5f, base + 2.5f);
    }

    private static int alpha(int rgb, float a) {
        return WorldQuads.mix(rgb, rgb, 0f, Ease.clamp(a, 0f, 1f));
    }

    private static float hash(int n) {
        n = (n << 13) ^ n;
        return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648f;
    }

    /** Camera-relative position of a point given right, up and ahead of the eye's feet. */
    private static float[] at(ArsenalStage st, float right, float up, float ahead) {
        // Positions are returned relative to the camera, so the floats stay small. The 1.62 turns
        // "up" into a height above the eye's feet.
        return new float[] {
                (float) (st.eyeX - st.camX + st.rightX * right + st.aheadX * ahead),
                (float) (st.eyeY - st.camY + up - 1.62),
                (float) (st.eyeZ - st.camZ + st.rightZ * right + st.aheadZ * ahead) };
    }

    /** A point of the sky dome: yaw degrees from due ahead, pitch degrees up, at radius r. */
    private static float[] sky(ArsenalStage st, float yaw, float pitch, float r) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        float right = (float) (Math.sin(y) * Math.cos(p)) * r;
        float ahead = (float) (Math.cos(y) * Math.cos(p)) * r;
        // 1.62 is added back because at subtracts it, so the dome is centred on the eye and not
        // the feet.
        return at(st, right, 1.62f + (float) Math.sin(p) * r, ahead);
    }

    /** The tool's pose, its height raised onto the plain's level. */
    private float[] toolNow(float t) {
        float[] p = Volcano.tool(t);
        // The lift onto the plain is scaled by 1 - p[6]. At p[6]=1 the height is used as
        // Volcano.tool returns it, at 0 it is raised by the full base.
        p[1] += base * (1f - p[6]);
        return p;
    }

    /** A bomb's position, lifted onto the ground along its flight (null = none in flight). */
    private float[] bombNow(int i, float t) {
        Volcano.Bomb b = Volcano.BOMBS[i];
        float[] p = Volcano.bomb(b, t);
        // The height offset blends from base toward the ground under the bomb's landing point by
        // p[3].
        if (p != null) p[1] += Ease.mix(base, bombGround[i], p[3]);
        return p;
    }

    @Override
    public float[] tool(ArsenalStage st, float t) {
        float[] p = toolNow(t);
        float[] at = at(st, p[0], p[1], p[2]);
        return new float[] { at[0], at[1], at[2], p[3] };
    }

    @Override
    public void events(ArsenalStage st, float t, float dt) {
        float q = ArsenalStage.quality();
        float gx = Volcano.CENTRE[0], gz = Volcano.CENTRE[1];
        // The crown stands 13 above base. The plume, vent and fountain use the same 13 so their
        // effects meet at the crater.
        float top = base + 13f;

        // CRACK: a breath of dust and sparks as each seam opens.
        for (int i = 0; i < Volcano.CRACK.length; i++) {
            // Each seam fires once as its time passes: seam 2 at 0.5 + 0.24 + 0.5 = 1.24.
            if (!Summoning.passed(st, t, 0.5f + 0.12f * i + 0.5f)) continue;
            float[][] path = Volcano.CRACK[i];
            // The sample lies just past the path's middle, offset by i % 3. With i % 3 = 2 a path
            // needs at least five points to stay in range.
            float[] pt = at(st, path[path.length / 2 + i % 3][0], crackGround[i][path.length / 2 + i % 3],
                    path[path.length / 2 + i % 3][1]);
            st.dust(pt[0] + st.camX, pt[1] + st.camY, pt[2] + st.camZ, 2, 0.6f, 0x90807060, 0x504030);
            st.sparks(pt[0] + st.camX, pt[1] + st.camY, pt[2] + st.camZ, 6, 2.5f, HOT, ORANGE, 0.06f, 0.8f);
        }

        // CHARGE: dust and rocks thrown up on a ring closing in on the vent.
        if (t > 1.6f && t < 7.2f && st.random.nextFloat() < dt * 16f * q) {
            double a = st.random.nextDouble() * Math.PI * 2;
            // The ring shrinks from 11 to 4.4 cells between 1.6 and 7.2, with up to one cell of
            // jitter.
            float rr = 11f * (1f - 0.6f * Ease.seg(t, 1.6f, 7.2f)) + st.spread(1f);
            float[] cpt = at(st, gx + (float) Math.sin(a) * rr, base, gz + (float) Math.cos(a) * rr);
            st.dust(cpt[0] + st.camX, cpt[1] + st.camY, cpt[2] + st.camZ, 1, 0.8f, 0x80706050, 0x504030);
            st.debris(cpt[0] + st.camX, cpt[1] + st.camY, cpt[2] + st.camZ, 1, ROCK[st.random.nextInt(3)], 4f, 0.5f, 0.5f);
        }

        float[] vent = at(st, gx, top + 0.5f, gz);
        double x = vent[0] + st.camX, y = vent[1] + st.camY, w = vent[2] + st.camZ;
        // ERUPT: glowing bits climbing out of the crater while it burns.
        float vent_ = Volcano.crater(t);
        // The spawn rate scales with the crater's strength, so bits thin out as it dims.
        if (vent_ > 0.05f && st.random.nextFloat() < dt * 30f * q * vent_) {
            ArsenalStage.Bit b = st.add(3, x + st.spread(1.5f), y, w + st.spread(1.5f));
            b.vx = st.spread(0.6f) + 0.4f;
            b.vy = 2f + 2f * st.random.nextFloat();            // climbing up out of the vent
            b.vz = st.spread(0.6f);
            b.gravity = 0.6f;
            b.drag = 0.4f;
            b.look(1.6f + st.random.nextFloat(), 0.22f, 0.08f, 0xFFFFC060, 0xC02008);
        }

        if (Summoning.passed(st, t, 9f)) {
            st.blast(x, y + 1.0, w, 1.3f, 0xFFFFE0A0, 0xFFE04010);
            st.sparks(x, y, w, 90, 11f, HOT, RED, 0.16f, 0.6f);
            float[] b0 = at(st, gx, base, gz);
            st.shockwave(b0[0] + st.camX, b0[1] + st.camY, b0[2] + st.camZ, 26f, 1.1f, 0xA0FF8040);
        }
        if (Summoning.passed(st, t, 15.8f)) {
            st.blast(x, y + 1.5, w, 1.1f, 0xFFFFF0C0, 0xFFE04010);
            st.sparks(x, y, w, 70, 10f, HOT, RED, 0.15f, 0.7f);
        }

        // The FOUNTAIN: sparks spat from the top of the jet.
        float fount = Volcano.fountain(t);
        if (fount > 0.5f && st.random.nextFloat() < dt * 40f * q) {
            st.sparks(x, y + fount, w, 4, 4f, HOT, ORANGE, 0.12f, 0.3f);
        }
        // The BOMBS: sparks at launch, a glowing trail in flight, and a blast where each lands.
        for (int i = 0; i < Volcano.BOMBS.length; i++) {
            Volcano.Bomb b = Volcano.BOMBS[i];
            if (Summoning.passed(st, t, b.launch()))
                st.sparks(x, y, w, 8, 5f, HOT, ORANGE, 0.1f, 0.6f);
            float[] bp = bombNow(i, t);
            if (bp != null && st.random.nextFloat() < dt * 30f * q) {
                float[] bat = at(st, bp[0], bp[1], bp[2]);
                ArsenalStage.Bit sp = st.add(3, bat[0] + st.camX, bat[1] + st.camY, bat[2] + st.camZ);
                sp.vy = -0.5f;
                sp.gravity = -3f;
                sp.look(0.5f + 0.3f * st.random.nextFloat(), 0.3f, 0.08f, 0xFFFFC060, 0xA02008);
            }
            if (Summoning.passed(st, t, b.land())) {
                // The blast sits on the cone's surface at the landing point: the cone height plus
                // the ground sampled there.
                float lan = Volcano.cone(b.s(), b.f()) + bombGround[i];
                float[] lt = at(st, b.s(), lan, b.f());
                double lx = lt[0] + st.camX, ly = lt[1] + st.camY, lz = lt[2] + st.camZ;
                st.blast(lx, ly + 0.4, lz, 0.35f, 0xFFFFD080, 0xFFD83A10);
                st.sparks(lx, ly + 0.3, lz, 18, 5f, HOT, RED, 0.1f, 0.7f);
                // Even bombs throw magma and odd ones throw rock, picked by i % 3.
                st.debris(lx, ly, lz, 3, i % 2 == 0 ? MAGMA : ROCK[i % 3], 5f, 0.5f, 0.4f);
                st.dust(lx, ly, lz, 1, 0.6f, 0x80605048, 0x403028);
                st.shockwave(lx, ly, lz, 3.5f, 0.5f, 0x90FF9040);
            }
        }

        // The RIVERS: sparks over each flow's front while it runs, and steam as the lava cools.
        for (int ri = 0; ri < Volcano.RIVER_WAY.length; ri++) {
            float front = Volcano.flowed(ri, t);
            // Sparks show only while the front is mid-run, not before it starts or after it
            // arrives.
            if (front > 0.02f && front < 0.999f
                    && st.random.nextFloat() < dt * 12f * q) {
                float[] fpt = riverPoint(st, ri, front);
                st.sparks(fpt[0] + st.camX, fpt[1] + st.camY + 0.2, fpt[2] + st.camZ,
                        3, 2f, HOT, ORANGE, 0.08f, 0.8f);
            }
            float cool = Volcano.riverHeat(t);
            if (cool < 0.95f && cool > 0.05f && st.random.nextFloat() < dt * 5f * q) {
                float[] fpt = riverPoint(st, ri, 0.2f + 0.8f * st.random.nextFloat());
                st.dust(fpt[0] + st.camX, fpt[1] + st.camY, fpt[2] + st.camZ, 1, 0.3f, 0x70D0D0D0, 0xA0A0A0);
            }
        }

        // The final burst from the vent.
        if (Summoning.passed(st, t, 18.2f)) {
            st.blast(x, y, w, 0.8f, 0xFFFFFFF0, 0xFFFFA040);
            st.sparks(x, y, w, 60, 9f, WHITE, HOT, 0.14f, 0.8f);
        }

        // RISE: embers streaming up from the glowing tool.
        if (t > 18.2f && t < 22.2f) {
            float[] tp = toolNow(t);
            if (tp[4] > 0.15f && st.random.nextFloat() < dt * 50f * q * tp[4]) {
                float[] rp = at(st, tp[0], tp[1], tp[2]);
                ArsenalStage.Bit s2 = st.add(3, rp[0] + st.camX + st.spread(0.3f),
                        rp[1] + st.camY + st.spread(0.3f), rp[2] + st.camZ + st.spread(0.3f));
                s2.gravity = -6f;
                s2.look(0.5f + 0.4f * st.random.nextFloat(), 0.25f, 0.06f, 0xFFFFF0C0, 0xFF6010);
            }
        }
        // Afterwards: dust settling around the cone.
        if (t > 24f && t < 28f
                && st.random.nextFloat() < dt * 14f * q) {
            double a = st.random.nextDouble() * Math.PI * 2;
            float rr = 11f * (0.4f + 0.6f * st.random.nextFloat());
            float[] dpt = at(st, gx + (float) Math.sin(a) * rr, base, gz + (float) Math.cos(a) * rr);
            st.dust(dpt[0] + st.camX, dpt[1] + st.camY, dpt[2] + st.camZ, 1, 1f, 0x80706050, 0x504030);
        }
    }

    @Override
    public void draw(ArsenalStage st, float t) {
        sky(st, t);
        cracks(st, t);
        mountain(st, t);
        plume(st, t);
        vent(st, t);
        fountain(st, t);
        bombs(st, t);
        rivers(st, t);
        toolOut(st, t);
    }

    /** The night dome around the viewer, with a glow over the volcano while it burns. */
    private void sky(ArsenalStage st, float t) {
        float night = Volcano.night(t);
        if (night <= 0.01f) return;
        float flare = Volcano.glare(t);
        ViewQuads b = st.backdrop(ShowEffects.FLAT);
        // Rings of quads from just below the horizon up past the zenith.
        float r = dome;
        final int rings = 7, slices = 24;
        final float pitch0 = -8f, pitchSpan = 98f;
        for (int ring = 0; ring < rings; ring++) {
            // The seven rings span pitch -8 to 90, 14 degrees each, so the last ring closes at the
            // zenith.
            float p0 = pitch0 + pitchSpan * ring / rings;
            float p1 = pitch0 + pitchSpan * (ring + 1) / rings;
            for (int z = 0; z < slices; z++) {
                float yaw0 = z * 360f / slices, yaw1 = (z + 1) * 360f / slices;
                float[] a = sky(st, yaw0, p0, r), a1 = sky(st, yaw1, p0, r);
                float[] a2 = sky(st, yaw1, p1, r), a3 = sky(st, yaw0, p1, r);
                b.corners(a[0], a[1], a[2], a1[0], a1[1], a1[2], a2[0], a2[1], a2[2], a3[0], a3[1], a3[2],
                        skyColour(yaw0, p0, night, flare), skyColour(yaw1, p0, night, flare),
                        skyColour(yaw1, p1, night, flare), skyColour(yaw0, p1, night, flare),
                        15728880);
            }
        }

        // The sky glows above the mountain while it burns.
        float glowStrength = Math.max(Volcano.crater(t), Volcano.erupting(t));
        if (glowStrength > 0.01f) {
            float[] g = at(st, Volcano.CENTRE[0], base + 13f + 8f, Volcano.CENTRE[1] + 10f);
            float a = (0.14f + 0.5f * flare) * glowStrength * night;
            st.skyGlow(ShowEffects.SOFT, g[0], g[1], g[2], 30f, 0f, alpha(0xFFFF5020, a), dome);
        }
    }

    /** A horizon-up gradient: warm near the horizon ahead, darker above, brighter with the glare. */
    private static int skyColour(float yaw, float pitch, float night, float flare) {
        float up = Ease.clamp(pitch / 60f, 0f, 1f);
        // Tone falls off with the square of height, is strongest straight ahead (yaw 0) and half
        // as strong behind, and is boosted up to 2.5× by the glare.
        float tone = (1f - up) * (1f - up)
                * (0.5f + 0.5f * (1f + (float) Math.cos(Math.toRadians(yaw))) / 2f) * (1f + 1.5f * flare);
        float r = 0.88f * night, g = Ease.mix(0.10f, 0.05f, up) + 0.42f * tone;
        float b = Ease.mix(0.06f, 0.035f, up) + 0.13f * tone;
        float a = Ease.mix(0.06f, 0.05f, up) + 0.04f * tone;
        return ShowEffects.color(r, g, b, a);
    }

    private void cracks(ArsenalStage st, float t) {
        float strength = Volcano.crackGlow(t);
        if (strength <= 0.01f) return;
        for (int c = 0; c < Volcano.CRACK.length; c++) {
            float grown = Volcano.cracked(c, t);
            if (grown <= 0f) continue;      // this seam has not opened yet
            float[][] path = Volcano.CRACK[c];
            // How far along its path the seam has torn.
            float reach = grown * (path.length - 1);
            float[] prev = null;
            for (int i = 0; i < path.length && i <= reach + 1f; i++) {
                float a = path[i][0], b = path[i][1];
                // The last point is cut short where the tear has got to.
                float g = crackGround[c][i];
                if (i > reach) {
                    float w = reach - (i - 1);
                    a = Ease.mix(path[i - 1][0], a, w);
                    b = Ease.mix(path[i - 1][1], b, w);
                    g = Ease.mix(crackGround[c][i - 1], g, w);
                }
                float[] pt = at(st, a, g + 0.04f, b);
                if (prev != null) {
                    float heat = (1f - 0.5f * i / path.length) * strength;
                    st.groundBeam(prev, pt, 0.24f, alpha(ORANGE, 0.75f * heat));
                    st.groundBeam(prev, pt, 0.07f, alpha(HOT, heat));
                }
                prev = pt;
            }
            // A light at the tip while the seam is still tearing.
            if (grown < 1f && prev != null)
                st.light(prev[0], prev[1] + 0.2f, prev[2], 1.2f, alpha(HOT, 0.8f * strength));
        }
    }

    private void mountain(ArsenalStage st, float t) {
        if (!Volcano.standing(t)) return;
        float eye = (float) (st.eyeY - 1.62 - st.camY);

        // The cone's shape this frame.
        for (Column c : columns) c.top = c.ground + c.tall * Volcano.risen(c.d, t);

        // Block light rises with the eruption; magma is always fully lit.
        float heat = Math.max(Volcano.erupting(t), 0.5f * Volcano.crater(t));
        int block = class_765.method_23687(9 + Math.round(4f * heat), 15);
        int hot = class_765.method_23687(15, 15);

        ViewQuads top = st.blocks();
        ViewQuads side = st.clearBlocks();
        for (Column k : columns) {
            float rise = k.top - k.ground;
            if (rise <= 0.02f) continue;   // not yet risen
            float lx = (float) (k.bx - st.camX), lz = (float) (k.bz - st.camZ);
            // The -0.001 stops float noise from adding a block: a rise of 3.0000002 still gives 3.
            // The cap at tall keeps i inside blocks.
            int lo = 0, hi = Math.min(k.tall, (int) Math.ceil(rise - 0.001f));
            for (int i = lo; i < hi; i++) {
                // Blocks count down from the top, matching the top-down order of blocks.
                float by = k.top - i;
                float up = eye + by - 1f;          // block bottom, relative to the camera
                // Only faces turned toward the camera and open to the air.
                int edges = 0;
                // The top face is drawn only for the crown block, and only when its upper surface
                // lies below the camera.
                if (i == 0 && up + 1f < 0f) edges |= UP;
                // A face is drawn only if the camera is on its side, lz > 0 meaning the camera is
                // north of the block, and only if the neighbour is lower there.
                if (lz > 0f && lower(k.north, k, by)) edges |= NORTH;
                if (lz + 1f < 0f && lower(k.south, k, by)) edges |= SOUTH;
                if (lx > 0f && lower(k.west, k, by)) edges |= WEST;
                if (lx + 1f < 0f && lower(k.east, k, by)) edges |= EAST;
                if (edges == 0) continue;
                class_2680 bs = k.blocks[i];
                BlockMesh.lay(top, side, BlockMesh.of(bs), edges, lx, up, lz,
                        RIGHT, UP_AXIS, BACK, 0xFFFFFF, 1f,
                        bs == MAGMA ? hot : block);
            }
        }
    }

    /** A face is open where the neighbour's top (or the bare ground, without one) lies below it. */
    private static boolean lower(Column neighbour, Column k, float by) {
        // With no neighbour column, the face is open down to this column's own ground.
        float under = neighbour == null ? k.ground : neighbour.top;
        return under < by - 0.02f;
    }

    private static final float[] RIGHT = { 1f, 0f, 0f };
    private static final float[] UP_AXIS = { 0f, 1f, 0f };
    private static final float[] BACK = { 0f, 0f, 1f };

    /** The smoke column: puffs climbing over the crater and drifting off to the side. */
    private void plume(ArsenalStage st, float t) {
        float smoke = Volcano.smoke(t);
        if (smoke <= 0.01f) return;
        float hot = Math.max(Volcano.crater(t), Volcano.erupting(t));
        final int blooms = 9;
        for (int i = 0; i < blooms; i++) {
            // Each puff climbs in its own phase of the continuous roll.
            float x = ((t - 5.2f) * 0.22f + (float) i / blooms) % 1f;
            float h = base + 13f + 1.5f + x * 13f;   // climbing past the peak
            float gx = Volcano.CENTRE[0] + x * x * 7f + 0.8f * Ease.sin(i * 2.1f + t * 0.3f);
            float gz = Volcano.CENTRE[1] + 2.5f + x * 3f;
            float size = 2.2f + x * 5.5f;
            int lit = WorldQuads.mix(0xFF4A403C, 0xFFC0603A, hot * (1f - x) * 0.8f,
                    smoke * 0.4f * Ease.sin((float) Math.PI * x));
            float[] p = at(st, gx, h, gz);
            WorldQuads.billboard(st.shaded(ShowEffects.SMOKE[i % ShowEffects.SMOKE.length]),
                    p[0], p[1], p[2], size, i * 1.3f + t * 0.1f, st.right, st.up, lit);
        }
    }

    /** The crater's glow: two lights over the vent, whitening toward the climax. */
    private void vent(ArsenalStage st, float t) {
        float glow = Volcano.crater(t);
        if (glow <= 0.01f) return;
        float white = Volcano.white(t);
        float[] v = at(st, Volcano.CENTRE[0], base + 13f + 0.6f, Volcano.CENTRE[1]);
        // The outer glow pulses gently.
        float breath = 0.85f + 0.15f * Ease.sin(t * 2.7f);
        st.light(v[0], v[1], v[2], (6f + 4f * white) * breath,
                alpha(WorldQuads.mix(ORANGE, WHITE, white, 1f), (0.30f + 0.25f * white) * glow));
        st.light(v[0], v[1], v[2], 2.6f + 2.4f * white,
                alpha(WorldQuads.mix(HOT, WHITE, white, 1f), (0.55f + 0.45f * white) * glow));
    }

    /** The fountain: a swaying column of lava out of the crater, with glowing drops arcing off it. */
    private void fountain(ArsenalStage st, float t) {
        float jet = Volcano.fountain(t);
        if (jet <= 0.05f) return;
        final float gx = Volcano.CENTRE[0], gz = Volcano.CENTRE[1];
        final float y0 = base + 13f - 2f, y1 = base + 13f;   // sunk in the crown
        final float top = y1 + jet;

        // THE COLUMN: two bands from the foot to the tip, the lava texture animating along them.
        int along = (int) (t * 12f) % 20;
        float v0 = along / (float) 20, v1 = (along + 1) / (float) 20;
        ViewQuads fire = st.glowing(ArsenalTextures.LAVA);
        float[] foot = at(st, gx, y0, gz);
        float[] mid = at(st, gx + 0.2f * Ease.sin(t * 3f), Ease.mix(y0, top, 0.55f), gz);
        float[] prev = at(st, gx + 0.35f * Ease.sin(t * 2.2f), top, gz);
        band(fire, foot, mid, 1.15f, v0, v1, WHITE);
        band(fire, mid, prev, 0.75f, v0, v1, WHITE);
        st.beam(foot, prev, 0.35f, alpha(HOT, 0.85f));   // the hot core
        // Lights up the column.
        for (int k = 0; k < 4; k++) {
            float[] lp = at(st, gx, Ease.mix(y1, top, k / 3f), gz);
            st.light(lp[0], lp[1], lp[2], 3.4f - 0.4f * k, alpha(ORANGE, 0.3f));
        }
        st.light(prev[0], prev[1], prev[2], 2.2f, alpha(HOT, 0.6f));   // the tip

        // Glowing drops on ballistic arcs, each reborn every cycle with new hashed launch values.
        int tumblers = st.many(26);
        float every = 1.5f, g = 16f;
        // The sqrt keeps the arc height in step with the jet, with a floor of 0.2: a jet of 5
        // gives 1, a jet of 1 gives about 0.45.
        float climbScale = (float) Math.sqrt(Math.max(0.2f, jet / 5f));   // a lower fountain throws lower
        for (int i = 0; i < tumblers; i++) {
            // Drops are staggered by i/tumblers of a 1.5 s cycle. Life is the seconds since this
            // drop's current launch.
            float u = (t - 9f) / every + (float) i / tumblers;
            int cycle = (int) Math.floor(u);
            float life = (u - cycle) * every;
            // The fountain is checked at launch time, so drops already in the air finish their arc
            // as the jet sinks.
            if (Volcano.fountain(t - life) < 1f) continue;   // the fountain was not up at launch
            // The prime multipliers give each drop and cycle its own seed, so every relaunch takes
            // a new direction.
            int seed = i * 7919 + cycle * 104729;
            float vy = (8f + 5f * hash(seed)) * climbScale, vs = 1f + 2.6f * hash(seed + 1);
            double a = hash(seed + 2) * Math.PI * 2;
            float s = gx + (float) Math.sin(a) * vs * life, f = gz + (float) Math.cos(a) * vs * life;
            float hgt = y0 + vy * life - 0.5f * g * life * life;
            // Drops vanish once they fall below the cone's surface.
            if (hgt < base + Volcano.cone(s, f) + 0.2f) continue;   // landed on the cone: gone
            float[] pt = at(st, s, hgt, f);
            st.light(pt[0], pt[1], pt[2], 0.95f, alpha(ORANGE, 0.6f));
            st.light(pt[0], pt[1], pt[2], 0.34f, alpha(HOT, 0.95f));
        }
    }

    /** A quad between two points, turned to face the camera across its midpoint. */
    private static void band(ViewQuads q, float[] p, float[] b, float half, float v0, float v1, int color) {
        float ax = b[0] - p[0], ay = b[1] - p[1], az = b[2] - p[2];
        float mx = (p[0] + b[0]) / 2f, my = (p[1] + b[1]) / 2f, mz = (p[2] + b[2]) / 2f;
        // The cross product of the axis with the midpoint (the camera is at the origin) is
        // perpendicular to both, so the quad turns toward the view.
        float rx = ay * mz - az * my, ry = az * mx - ax * mz, rz = ax * my - ay * mx;
        float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        // An axis pointing straight at the camera gives no width and is skipped.
        if (len < 1e-6f) return;
        float s = half / len;
        q.plane(mx, my, mz, ax / 2f, ay / 2f, az / 2f, rx * s, ry * s, rz * s,
                0f, v0, 1f, v1, color, 15728880);
    }

    /** The bombs: spinning magma blocks arcing from the vent, glowing, with a trail behind. */
    private void bombs(ArsenalStage st, float t) {
        int shiny = class_765.method_23687(15, 15);
        for (int i = 0; i < Volcano.BOMBS.length; i++) {
            float[] p = bombNow(i, t);
            if (p == null) continue;
            float[] a = at(st, p[0], p[1], p[2]);
            float spin = (t - Volcano.BOMBS[i].launch()) * 300f;
            st.meshBlock(MAGMA, a[0], a[1], a[2], 0.75f, spin + i * 40, spin * 0.7f, i * 25,
                    0xFFFFFF, 1f, shiny);
            st.light(a[0], a[1], a[2], 2f, alpha(RED, 0.55f));
            st.light(a[0], a[1], a[2], 0.8f, alpha(HOT, 0.8f));
            // A fading trail through where the bomb was a moment ago.
            float[] back = a;
            for (int k = 1; k <= 4; k++) {
                // The trail stops where the bomb was not yet in flight.
                float[] q = bombNow(i, t - k * 0.07f);
                if (q == null) break;
                float[] pt = at(st, q[0], q[1], q[2]);
                float fade = 1f - k / 5f;
                st.beam(back, pt, 0.38f * fade, alpha(ORANGE, 0.7f * fade));
                back = pt;
            }
        }
    }

    /** A point along a river, just above its surface. */
    private float[] riverPoint(ArsenalStage st, int ri, float frac) {
        float[] pt = Volcano.river(ri, frac);
        // The index is clamped so a fraction at or just past 1 still reads sample 30.
        int i = Math.min(30, Math.round(frac * 30));
        return at(st, pt[0], riverTop(ri, i) + 0.06f, pt[1]);
    }

    /** The flow's surface at one sample: the cone column's top or the ground, whichever is higher. */
    private float riverTop(int ri, int i) {
        Column cl = riverColumns[ri][i];
        return cl != null ? Math.max(cl.top, riverGround[ri][i]) : riverGround[ri][i];
    }

    /** THE RIVERS: lava channels running down the cone, laid as strips segment by segment,
     *  pooling at their ends once they have run their full length. */
    private void rivers(ArsenalStage st, float t) {
        float heat = Volcano.riverHeat(t);
        if (heat <= 0.01f || t < 9.6f || !Volcano.standing(t)) return;
        ViewQuads lava = st.glowing(ArsenalTextures.LAVA);
        final int steps = 30;
        float width = 0.55f;
        // The lava cools from white toward dark red and fades as the heat drops.
        int base0 = WorldQuads.mix(WHITE, 0xFFB02008, 1f - heat, heat);
        int spark = WorldQuads.mix(ORANGE, RED, 1f - heat, 0.32f * heat);
        int along = (int) (t * 8f) % 20;
        float v0 = along / (float) 20, v1 = (along + 1) / (float) 20;
        for (int r = 0; r < Volcano.RIVER_WAY.length; r++) {
            float front = Volcano.flowed(r, t);
            if (front <= 0.01f) continue;
            float[] prev = null;
            float prevH = 0f;
            for (int i = 0; i <= steps; i++) {
                float f = i / (float) steps;
                boolean head = f >= front;
                if (head) f = front;                 // the last segment ends at the flow's front
                float[] pt = Volcano.river(r, f);
                float ground = riverTop(r, Math.min(steps, Math.round(f * steps)));
                // Never dip below the previous sample's surface.
                float h = prev == null ? ground : Math.max(ground, prevH);
                float[] a = at(st, pt[0], h + 0.06f, pt[1]);
                if (prev != null) {
                    float hw = width * (head ? 0.8f : 1f);
                    // A strip along the segment, its width level and across the flow.
                    float rx = a[0] - prev[0], rz = a[2] - prev[2];
                    float span = (float) Math.sqrt(rx * rx + rz * rz);
                    if (span > 1e-4f)
                        lava.plane((a[0] + prev[0]) / 2f, (a[1] + prev[1]) / 2f, (a[2] + prev[2]) / 2f,
                                rx / 2f, (a[1] - prev[1]) / 2f, rz / 2f,
                                rz / span * hw, 0f, -rx / span * hw,
                                0f, v0, 1f, v1, base0, 15728880);
                    if (i % 3 == 0)   // a light every third sample
                        st.light(a[0], a[1] + 0.3f, a[2], 2.3f, spark);
                }
                prev = a;
                // This stores the raw ground, not h, so a raised sample does not carry on past one
                // step.
                prevH = ground;
                if (head) break;
            }
            if (prev != null) {
                if (front < 0.999f) {
                    // The front end: a lit tip where the flow is still running.
                    st.light(prev[0], prev[1] + 0.2f, prev[2], 1.3f, alpha(HOT, 0.85f * heat));
                } else {
                    // The flow has arrived: a pool spreads at its end.
                    float react = Ease.seg(t, 9.6f + 0.7f * r + 5.5f,
                            9.6f + 0.7f * r + 7.5f);
                    float pn = 1.7f * Ease.outCubic(react);
                    if (pn > 0.05f) {
                        lava.plane(prev[0], prev[1] - 0.02f, prev[2], pn, 0f, 0f, 0f, 0f, -pn, 0f,
                                v0, 1f, v1, base0, 15728880);
                        st.light(prev[0], prev[1] + 0.4f, prev[2], pn * 2.2f, spark);
                    }
                }
            }
        }
    }

    /** The tool rising out of the volcano, glowing with its heat, with a trail of its recent poses. */
    private void toolOut(ArsenalStage st, float t) {
        // The window matches the RISE embers in events, so the glow and the embers start and end
        // together.
        if (t < 18.1f || t >= 22.2f) return;
        float shown = Volcano.toolShown(t);
        if (shown <= 0.01f) return;
        float[] tp = toolNow(t);
        float[] at = at(st, tp[0], tp[1], tp[2]);
        float a = tp[3] * shown, fire = tp[4];
        int tint = WorldQuads.mix(0xFFFF7A20, 0xFFFFF6E0, fire, 1f);
        st.light(at[0], at[1], at[2], a * 0.75f, alpha(tint, 0.15f + 0.5f * fire));
        if (fire > 0.3f) st.light(at[0], at[1], at[2], a * 0.3f, alpha(WHITE, 0.75f * fire));
        // A fading trail through the tool's recent poses.
        float[] prev = at;
        for (int k = 1; k <= 6; k++) {
            float pt = t - k * 0.05f;
            // Poses from before 18.2 are not used for the trail.
            if (pt < 18.2f) break;
            float[] q = toolNow(pt);
            float[] b = at(st, q[0], q[1], q[2]);
            float f = (1f - k / 7f) * (0.2f + 0.8f * fire);
            st.beam(prev, b, 0.35f * f * a / 6f + 0.08f, alpha(
                    WorldQuads.mix(ORANGE, HOT, fire, 1f), 0.7f * f));
            prev = b;
        }
        // Below a fire of 0.03 the item uses the plain light value and not the heat overlay.
        int light = fire > 0.03f ? HeatOverlay.at(fire) : class_4608.field_21444;
        st.item(41, st.tool, at[0], at[1], at[2], a,
                st.facing() + 180f, 20f, tp[5], light);
    }
}
