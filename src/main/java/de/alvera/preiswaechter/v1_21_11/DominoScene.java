package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.DominoChain;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_765;

/** Domino chain show: a row of stones that rise, tip over one after another and sink again, a stair and a seesaw with the held tool resting on it, and a
 *  marble. Stones and props are block cuboids laid on tilted frames; the pips are flat quads on the stone face turned toward the camera. The trigger
 *  effects add particles and lights only. */
final class DominoScene implements Summoning {

    private static final class Frame {
        final float[] o, x, y, z;
        Frame(float[] o, float[] x, float[] y, float[] z) { this.o = o; this.x = x; this.y = y; this.z = z; }

        float[] point(float a, float h, float w) {
            // a runs along x (across), h along y (up) and w along z (face direction).
            return new float[] { o[0] + x[0] * a + y[0] * h + z[0] * w, o[1] + x[1] * a + y[1] * h + z[1] * w, o[2] + x[2] * a + y[2] * h + z[2] * w };
        }

        /** Frame at (x, y, z) whose x axis runs across the chain direction (df, 0, -ds), with the up and face axes tipped by {@code tilt} degrees
         *  about it. */
        static Frame tipped(float x, float y, float z, float ds, float df, float tilt) {
            double r = Math.toRadians(tilt);
            float c = (float) Math.cos(r), s = (float) Math.sin(r);
            // Along the chain direction (ds, 0, df), y = (ds·sin, cos, df·sin) and z = (ds·cos,
            // -sin, df·cos), so tilt 0 gives an upright stone with z facing ahead. With (ds, df)
            // of unit length the three axes stay orthonormal.
            return new Frame(new float[] { x, y, z }, new float[] { df, 0f, -ds }, new float[] { ds * s, c, df * s }, new float[] { ds * c, -s, df * c });
        }
    }

    private static final int WHITE = 0xFFFFFFFF;
    private static final int PIP = 0xFF1C1C1C;
    private static final class_2680 FACE = class_2246.field_10107.method_9564(),
            INK = class_2246.field_10458.method_9564(),
            STAIR = class_2246.field_28892.method_9564(),
            BOARD = class_2246.field_10161.method_9564();

    /** Pip patterns per value 0..6: column and row offset of each pip. */
    private static final int[][][] PIPS = { {},
        { {0, 0} },
        { {-1, 1}, {1, -1} },
        { {-1, 1}, {0, 0}, {1, -1} },
        { {-1, 1}, {1, 1}, {-1, -1}, {1, -1} },
        { {-1, 1}, {1, 1}, {0, 0}, {-1, -1}, {1, -1} },
        { {-1, 1}, {1, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1} } };

    /** Ground heights relative to the feet, refreshed in {@link #setUp}: one per row per stone, one for the stair and one for the seesaw. */
    private float[][] grounds = new float[0][];
    private float stairGround, seesawGround;
    /** Current tilt angle per stone in degrees, refreshed each frame in {@link #draw}. */
    private float[] tilts = new float[0];
    /** UV corners of the ink block's first quad, used for the pips. */
    private float[] ink = new float[8];

    @Override
    public float ahead() { return 1.0f; }

    @Override
    public float headroom() { return 4.0f; }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        // The cells must be scanned before ground() samples them below.
        stage.scanCells(22);
        DominoChain.Stone[] stones = DominoChain.STONES;
        grounds = new float[stones.length][];
        stairGround = ground(stage, 0.0f, 12.3f);
        seesawGround = ground(stage, 0.0f, 5.4f);
        for (int si = 0; si < stones.length; si++) {
            DominoChain.Stone b = stones[si];
            grounds[si] = new float[b.rows()];
            for (int r = 0; r < b.rows(); r++) {
                float off = b.offset(r);
                // Each row is shifted sideways by off along the cross axis (df, -ds), matching
                // Frame.tipped's x axis.
                float s = b.s() + b.df() * off, f = b.f() - b.ds() * off;
                // Stones with a positive step stand on the stair and share its ground height
                // instead of sampling the terrain under them.
                grounds[si][r] = b.step() > 0.0f ? stairGround : ground(stage, s, f);
            }
        }
        tilts = new float[stones.length];
        var shape = BlockMesh.of(INK);
        ink = new float[8];
        // An ink block with no quads leaves the pip UVs all zero.
        if (shape.count > 0) System.arraycopy(shape.uvs, 0, ink, 0, 8);
    }

    private static int alpha(int argb, float a) { return WorldQuads.mix(argb, argb, 0.0f, Ease.clamp(a, 0.0f, 1.0f)); }

    // --- frame helpers: rig-local point (right, height, ahead) and direction, converted to camera-relative for the quad builders ------------------------

    private static float[] at(ArsenalStage stage, float right, float h, float ahead) {
        return new float[] { (float) (stage.eyeX - stage.camX + stage.rightX * right + stage.aheadX * ahead),
                (float) (stage.eyeY - stage.camY + h - 1.62),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * right + stage.aheadZ * ahead) };
    }

    private static float[] at(ArsenalStage stage, float[] local) { return at(stage, local[0], local[1], local[2]); }

    /** Camera-relative direction over the captured facing, scaled — for the size/orientation inputs of the quad builders. */
    private static float[] way(ArsenalStage stage, float[] local, float scale) {
        return new float[] { (float) (stage.rightX * local[0] + stage.aheadX * local[2]) * scale, local[1] * scale,
                (float) (stage.rightZ * local[0] + stage.aheadZ * local[2]) * scale };
    }

    private static float ground(ArsenalStage stage, float s, float f) {
        return (float) (stage.cellAt(stage.eyeX + stage.rightX * s + stage.aheadX * f, stage.eyeZ + stage.rightZ * s + stage.aheadZ * f)
                - (stage.eyeY - 1.62));
    }

    /** Lays a block cuboid spanning the given frame-local corners along the frame's axes. */
    private static void box(ArsenalStage stage, Frame frame, float x0, float h0, float w0, float x1, float h1, float w1, class_2680 state, int light) {
        // The base corner sits at w1, and the z extent below is negated, so the cuboid spans from
        // w1 back to w0 along the frame's z axis.
        float[] base = at(stage, frame.point(x0, h0, w1));
        BlockMesh.lay(stage.blocks(), stage.clearBlocks(), BlockMesh.of(state), 0x3F, base[0], base[1], base[2],
                way(stage, frame.x, x1 - x0), way(stage, frame.y, h1 - h0), way(stage, frame.z, -(w1 - w0)), 0xFFFFFF, 1.0f, light);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public float[] tool(ArsenalStage stage, float t) {
        float[] l = DominoChain.tool(t);
        float[] p = at(stage, l[0], seesawGround + l[1], l[2]);
        return new float[] { p[0], p[1], p[2], l[3] };
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public void events(ArsenalStage stage, float t, float dt) {
        float q = ArsenalStage.quality();
        DominoChain.Stone[] stones = DominoChain.STONES;
        for (int si = 0; si < stones.length; si++) {
            DominoChain.Stone b = stones[si];
            // Dust where every third stone rises.
            if (si % 3 == 0 && Summoning.passed(stage, t, b.raise()) && stage.random.nextFloat() < q) {
                float[] p = at(stage, b.s(), grounds[si][0], b.f());
                stage.dust(p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ, 1, 0.4f, 0x80A09080, 0x706050);
            }
            // A spark at the top of the previous stone when this one is hit.
            if (si > 0 && Summoning.passed(stage, t, b.tip())) {
                DominoChain.Stone prev = stones[si - 1];
                float[] tip = at(stage, prev.s() + prev.ds() * 0.3f, grounds[si - 1][0] + prev.step() + prev.tall() * 0.95f,
                        prev.f() + prev.df() * 0.3f);
                ArsenalStage.Bit spark = stage.add(9, tip[0] + stage.camX, tip[1] + stage.camY, tip[2] + stage.camZ);
                spark.vy = 0.4f;
                spark.look(0.6f, 0.35f, 0.1f, WHITE, 0xFFE8A0);
                if (si % 4 == 0 && stage.random.nextFloat() < q) {
                    float[] fp = at(stage, b.s(), grounds[si][0] + b.step(), b.f());
                    stage.dust(fp[0] + stage.camX, fp[1] + stage.camY, fp[2] + stage.camZ, 1, 0.3f, 0x60C8C0B0, 0xA09888);
                }
            }
            // Dust where every fifth stone sinks.
            if (si % 5 == 0 && Summoning.passed(stage, t, b.sink()) && stage.random.nextFloat() < q) {
                float[] gp = at(stage, b.s(), grounds[si][0], b.f());
                stage.dust(gp[0] + stage.camX, gp[1] + stage.camY, gp[2] + stage.camZ, 2, 0.6f, 0x80A09080, 0x706050);
            }
        }
        // Sparks at the marble's position at t=5.4.
        if (Summoning.passed(stage, t, 5.4f)) {
            float[] m = DominoChain.marble(5.4f);
            if (m != null) {
                // The marble and its effects are measured from the first stone's first-row ground.
                float[] mp = at(stage, m[0], grounds[0][0] + m[1], m[2]);
                stage.sparks(mp[0] + stage.camX, mp[1] + stage.camY, mp[2] + stage.camZ, 16, 2.5f, WHITE, 0xFFFFE0A0, 0.08f, 0.2f);
            }
        }
        // A trail of particles behind the marble while it moves.
        float[] m = DominoChain.marble(t);
        // The chance dt·50·q gives about 50 trail bits per second at full quality, independent of
        // frame rate; at high dt it saturates at one per frame.
        if (m != null && stage.random.nextFloat() < dt * 50.0f * q) {
            float[] mp = at(stage, m[0], grounds[0][0] + m[1], m[2]);
            ArsenalStage.Bit bit = stage.add(9, mp[0] + stage.camX, mp[1] + stage.camY, mp[2] + stage.camZ);
            bit.look(0.5f, 0.2f, 0.05f, WHITE, 0xA0E0FF);
        }
        // The seesaw hit at t=19.4: dust and sparks at the plank end, a shockwave below it and sparks at the tool.
        if (Summoning.passed(stage, t, 19.4f)) {
            // The plank end is 7.1 ahead, 1.7 past the seesaw pivot at 5.4.
            float tipS = 7.1000004f;
            float[] cp = at(stage, 0.0f, seesawGround + 0.6f, tipS);
            stage.dust(cp[0] + stage.camX, cp[1] + stage.camY, cp[2] + stage.camZ, 8, 1.5f, 0xA0C8C0B0, 0xA09888);
            stage.sparks(cp[0] + stage.camX, cp[1] + stage.camY, cp[2] + stage.camZ, 24, 4.0f, WHITE, 0xFFFFD070, 0.1f, 0.4f);
            float[] pivot = at(stage, 0.0f, seesawGround, tipS);
            stage.shockwave(pivot[0] + stage.camX, pivot[1] + stage.camY, pivot[2] + stage.camZ, 4.0f, 0.5f, 0x80E8E0D0);
            float[] wp = DominoChain.tool(t);
            float[] wpAt = at(stage, wp[0], seesawGround + wp[1], wp[2]);
            stage.sparks(wpAt[0] + stage.camX, wpAt[1] + stage.camY, wpAt[2] + stage.camZ, 20, 3.0f, WHITE, 0xFFFFD070, 0.08f, 0.6f);
        }
        // Particles around the tool shortly after the hit.
        if (t > 19.4f && t < 20.0f && stage.random.nextFloat() < dt * 60.0f * q) {
            float[] wp = DominoChain.tool(t);
            float[] wpAt = at(stage, wp[0], seesawGround + wp[1], wp[2]);
            ArsenalStage.Bit spark = stage.add(9, wpAt[0] + stage.camX, wpAt[1] + stage.camY, wpAt[2] + stage.camZ);
            spark.look(0.5f, 0.25f, 0.05f, WHITE, 0xFFD070);
        }
    }

    @Override
    @SuppressWarnings({ "checkstyle:MagicNumber", "checkstyle:MethodLength" })
    public void draw(ArsenalStage stage, float t) {
        if (t < 0.4f) return; // nothing drawn before t=0.4
        DominoChain.Stone[] stones = DominoChain.STONES;
        // The tilts array is filled in place each frame so no array is allocated per draw.
        DominoChain.tilts(t, tilts);
        int light = class_765.method_23687(12, 15);
        boolean ornate = ArsenalStage.quality() >= 0.6f;
        // Each stone rises out of the ground, tips and sinks back; one cuboid per row.
        for (int si = 0; si < stones.length; si++) {
            DominoChain.Stone b = stones[si];
            float visible = Math.min(1.0f, DominoChain.standing(b, t)), sunk = DominoChain.sunk(b, t);
            // A stone that has not yet risen, or that has fully sunk, draws nothing.
            if (visible <= 0.0f || sunk >= 1.0f) continue;
            // A stone rises from tall + 0.3 below its rest height and sinks to tall + 0.5 below
            // it. For tall = 1, visible = 0.5 and sunk = 0 give dy = -0.65.
            float dy = -(b.tall() + 0.3f) * (1.0f - visible) - (b.tall() + 0.5f) * sunk;
            for (int r = 0; r < b.rows(); r++) {
                float off = b.offset(r);
                float s = b.s() + b.df() * off, f = b.f() - b.ds() * off;
                Frame frame = Frame.tipped(s, grounds[si][r] + b.step() + dy, f, b.ds(), b.df(), tilts[si]);
                box(stage, frame, -b.wide() / 2.0f, 0.0f, -b.thick(), b.wide() / 2.0f, b.tall(), 0.0f, FACE, light);
                // Pips are drawn only at quality 0.6 or higher. The last stone is flagged so it
                // always shows double six.
                if (ornate) pips(stage, frame, b, si * 3 + r, si == stones.length - 1, light);
            }
        }
        stairAndSeesaw(stage, t, light);
        resting(stage, t);
        marble(stage, t);
    }

    /** Draws two pip values and the dividing line on the stone face turned toward the camera; skipped beyond 16 blocks. The values are hashed from
     *  {@code idx}; the last stone shows double six. */
    @SuppressWarnings("checkstyle:MagicNumber")
    private void pips(ArsenalStage stage, Frame frame, DominoChain.Stone b, int idx, boolean last, int light) {
        float[] center = at(stage, frame.point(0.0f, b.tall() / 2.0f, 0.0f));
        // Pips are skipped when the face center is more than 16 blocks from the camera; the test
        // compares squared lengths to avoid a square root.
        if (center[0] * center[0] + center[1] * center[1] + center[2] * center[2] > 16.0f * 16.0f) return;
        float[] outward = way(stage, frame.z, 1.0f);
        // A negative dot product of the face center with the face normal means the +z face (w = 0)
        // is toward the camera. Otherwise the pips go on the far face at w = -thick.
        boolean nearCam = center[0] * outward[0] + center[1] * outward[1] + center[2] * outward[2] < 0.0f;
        // The 0.012 offset lifts the pips just off the face so they do not z-fight with the block
        // surface.
        float off = nearCam ? 0.012f : -b.thick() - 0.012f, zn = nearCam ? 1.0f : -1.0f;
        float w = b.wide(), tall = b.tall();
        // Hashes the stone-and-row index into a pip pair, so each row keeps the same values every
        // frame without stored state.
        int h0 = ((idx * 73856093) ^ 0x5bd1e995);
        h0 ^= h0 >>> 13;
        // The top value is the hash mod 7 and the bottom value is (hash / 7) mod 7, both in 0..6
        // to index PIPS. floorMod keeps a negative hash in range.
        int topValue = last ? 6 : Math.floorMod(h0, 7), bottomValue = last ? 6 : Math.floorMod(h0 / 7, 7);
        float[] ex = way(stage, frame.x, 1.0f), ey = way(stage, frame.y, 1.0f);
        // The cross product of the face's x and y axes is compared against the visible face's
        // normal. If they disagree, the x extent is mirrored so the pip quads wind toward the
        // camera.
        float[] cr = { ex[1] * ey[2] - ex[2] * ey[1], ex[2] * ey[0] - ex[0] * ey[2], ex[0] * ey[1] - ex[1] * ey[0] };
        float sx = cr[0] * outward[0] + cr[1] * outward[1] + cr[2] * outward[2];
        if (sx * zn < 0.0f) sx = -1.0f; else sx = 1.0f;
        ViewQuads quads = stage.blocks();
        float r2 = w * 0.075f;
        for (int block = 0; block < 2; block++) {
            int value = block == 0 ? topValue : bottomValue;
            float rowH = block == 0 ? tall * 0.75f : tall * 0.25f;
            for (int[] p : PIPS[value]) {
                // Pip columns sit at ±0.26 of the width and rows at ±0.13 of the height, around
                // 3/4 height for the top value and 1/4 for the bottom.
                float[] q = at(stage, frame.point(p[0] * w * 0.26f, rowH + p[1] * tall * 0.13f, off));
                quads.plane(q[0], q[1], q[2], ex[0] * r2 * sx, ex[1] * r2 * sx, ex[2] * r2 * sx,
                        ey[0] * r2, ey[1] * r2, ey[2] * r2, ink[0], ink[1], ink[4], ink[5], PIP, light);
            }
        }
        float[] dp = at(stage, frame.point(0.0f, tall / 2.0f, off));
        float len = w * 0.36f * sx, thick = tall * 0.012f;
        quads.plane(dp[0], dp[1], dp[2], ex[0] * len, ex[1] * len, ex[2] * len, ey[0] * thick, ey[1] * thick, ey[2] * thick,
                ink[0], ink[1], ink[4], ink[5], PIP, light);
    }

    /** The stair steps, the seesaw's base and its plank tilted by {@link DominoChain#plank}; all rise and sink together. */
    private void stairAndSeesaw(ArsenalStage stage, float t, int light) {
        float visible = Math.min(1.0f, DominoChain.propsUp(t)), sunk = DominoChain.propsSunk(t);
        if (visible <= 0.0f || sunk >= 1.0f) return;
        // The props rise from 1.2 below and sink to 1.5 below, sharing one offset with the tool in
        // resting().
        float dy = -1.2f * (1.0f - visible) - 1.5f * sunk;
        float w = 1.2f;
        for (float[] piece : DominoChain.STEPS) {
            // Each step runs ahead from piece[1] to piece[0] and up from -0.6 to piece[2], so it
            // reaches into the ground.
            box(stage, Frame.tipped(0.0f, stairGround + dy, piece[1], 0.0f, 1.0f, 0.0f), -w, -0.6f, 0.0f, w, piece[2], piece[0] - piece[1],
                    STAIR, light);
        }
        float sy = seesawGround + dy;
        box(stage, Frame.tipped(0.0f, sy, 5.4f, 0.0f, 1.0f, 0.0f), -0.35f, -0.4f, -0.3f, 0.35f, 0.51f, 0.3f, STAIR, light);
        // The plank pivots 0.55 above the seesaw ground, just above the base top at 0.51. The tilt
        // is negated to match the frame's sign.
        Frame plank = Frame.tipped(0.0f, sy + 0.55f, 5.4f, 0.0f, 1.0f, -DominoChain.plank(t));
        float len = 2.0f;
        for (int i = 0; i < 4; i++) {
            // There are four segments of length 1 from -2 to +2 around the pivot.
            float zz = -len + i * len / 2.0f;
            box(stage, plank, -0.45f, 0.0f, zz, 0.45f, 0.16f, zz + len / 2.0f, BOARD, light);
        }
    }

    /** The held tool resting at its scripted spot with a pulsing glow, until t=20. */
    private void resting(ArsenalStage stage, float t) {
        float visible = Math.min(1.0f, DominoChain.propsUp(t));
        // The t >= 20 cutoff matches the end of the after-hit particle window in events.
        if (visible <= 0.01f || t >= 20.0f) return;
        float[] l = DominoChain.tool(t);
        float[] p = at(stage, l[0], seesawGround + l[1] + -1.2f * (1.0f - visible), l[2]);
        float press = Ease.seg(t, 19.4f, 19.699999f), pulse = 0.6f + 0.4f * Ease.sin(t * 3.0f);
        stage.light(p[0], p[1], p[2], l[3] * 0.7f, alpha(0xFFFFE8B0, 0.25f * pulse + 0.2f * press));
        // During the press from 19.4 to 19.7 the item scale eases from 70 down to 20.
        float scale = Ease.mix(70.0f, 20.0f, press);
        stage.item(41, stage.tool, p[0], p[1], p[2], l[3], stage.facing() + 180.0f + l[4], scale, 0.0f,
                ArsenalGlow.overlay(stage.material, 0.3f + 0.2f * press));
    }

    /** The marble as two lights, fading out between t=5.55 and t=5.8; nothing while {@link DominoChain#marble} returns null. */
    private void marble(ArsenalStage stage, float t) {
        float[] m = DominoChain.marble(t);
        if (m == null) return;
        // The fade runs from 1 to 0 over 5.55..5.8, just after the t = 5.4 spark burst.
        float fade = 1.0f - Ease.seg(t, 5.55f, 5.8f);
        float[] p = at(stage, m[0], grounds[0][0] + m[1], m[2]);
        stage.light(p[0], p[1], p[2], 0.9f, alpha(0xFFA0E0FF, 0.5f * fade));
        stage.light(p[0], p[1], p[2], 0.22f, alpha(WHITE, fade));
    }
}
