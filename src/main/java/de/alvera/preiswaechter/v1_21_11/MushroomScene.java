package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.MushroomForest;

import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2381;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_765;

/**
 * A mushroom forest growing from mycelium under a dusk sky: glowing caps, drifting spores and fireflies, and the
 * biggest mushroom opening its cap in petals around a glowing heart.
 */
final class MushroomScene implements Summoning {

    private static final class_2960 MYCELIUM = class_2960.method_60656("textures/block/mycelium_top.png");
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FIREFLY = 0xFFC8FF60;

    private static final class_2680 STEM = class_2246.field_10556.method_9564();
    private static final class_2680 RED =
            class_2246.field_10240.method_9564().method_11657(class_2381.field_11169, false);
    private static final class_2680 BROWN =
            class_2246.field_10580.method_9564().method_11657(class_2381.field_11169, false);

    /** Rings of the cap mesh, from the centre to the rim. */
    private static final int RINGS = 6;
    /** Segments of the cap mesh around. */
    private static final int AROUND = 16;

    /**
     * Glowing spots on the cap, each {@code {radius fraction, angle}}; they fade as the biggest cap blooms.
     */
    private static final float[][] SPOTS = {
            {0.25f, 0.30f}, {0.45f, 1.60f}, {0.55f, 2.90f}, {0.40f, 4.20f},
            {0.65f, 5.30f}, {0.70f, 0.90f}, {0.30f, 3.60f},
    };

    private float dome = 170;

    @Override
    public float ahead()
    {
        return 1f;
    }

    @Override
    public float headroom()
    {
        return 4f;
    }

    @Override
    public void setUp(ArsenalStage stage)
    {
        ShowEffects.make();
        // The radius tracks the render distance in chunks × 16 blocks × 0.82, clamped to 60..170
        // blocks; for example, 8 chunks gives 104.96.
        dome = Math.max(60f, Math.min(170f,
                class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // The ground cells are scanned here before draw and events read them through cellAt.
        stage.scanCells(26);
    }

    // ------------------------------------------------------------------- geometry

    private static int alpha(int rgb, float a)
    {
        return WorldQuads.mix(rgb, rgb, 0f, Ease.clamp(a, 0f, 1f));
    }

    /** A hue of the mushroom's own colour: moved toward white, then dimmed. */
    private static int tone(int rgb, float whiteness, float dim)
    {
        int lit = WorldQuads.mix(rgb, WHITE, whiteness, 1f);
        return ShowEffects.color(1f, WorldQuads.channel(lit, 16) * dim, WorldQuads.channel(lit, 8) * dim,
                WorldQuads.channel(lit, 0) * dim);
    }

    /** A camera-relative point at {@code (right, height above the feet, ahead)} of the viewer. */
    private static float[] at(ArsenalStage stage, float right, float height, float ahead)
    {
        // Subtracting the camera position keeps the coordinates small for rendering; 1.62 is the
        // eye height above the feet, so height counts up from the feet.
        return new float[]{
                (float) (stage.eyeX - stage.camX + stage.rightX * right + stage.aheadX * ahead),
                (float) (stage.eyeY - stage.camY + height - 1.62),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * right + stage.aheadZ * ahead),
        };
    }

    /** The ground height beneath a point {@code right} and {@code ahead} of the viewer, relative to the feet. */
    private static float ground(ArsenalStage stage, float right, float ahead)
    {
        // The result is relative to the feet, so 0 means level with the viewer and positive means
        // higher ground.
        return (float) (stage.cellAt(stage.eyeX + stage.rightX * right + stage.aheadX * ahead,
                stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead) - (stage.eyeY - 1.62));
    }

    /** A point in the sky dome, far off. */
    private static float[] sky(ArsenalStage stage, float yaw, float pitch, float radius)
    {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        float dx = (float) (Math.sin(y) * Math.cos(p)) * radius;
        float dz = (float) (Math.cos(y) * Math.cos(p)) * radius;
        // Adding 1.62 cancels the eye-to-feet offset in at(), so the dome is centred on the eye;
        // yaw 0 points straight ahead.
        return at(stage, dx, 1.62f + (float) Math.sin(p) * radius, dz);
    }

    /** Lays one block of {@code state}, {@code size} wide, centred on the given point. */
    private static void block(ArsenalStage stage, class_2680 state, float right, float height,
                              float ahead, float size, int layer, int light)
    {
        // The origin sits at the left, bottom, far corner; eA runs back toward the viewer, so the
        // box covers ahead ± size/2.
        float inset = size / 2f;
        float[] o = at(stage,
                right - inset,
                height - inset,
                ahead + inset);
        float[] eR = {(float) stage.rightX * size, 0f, (float) stage.rightZ * size};
        float[] eU = {0f, size, 0f};
        float[] eA = {(float) -stage.aheadX * size, 0f, (float) -stage.aheadZ * size};
        BlockMesh.lay(stage.blocks(), stage.clearBlocks(), BlockMesh.of(state), layer,
                o[0], o[1], o[2], eR, eU, eA, 0xFFFFFF, 1f, light);
    }

    /** Ground height of mushroom {@code i}, sinking as it shrinks away. */
    private static float foot(ArsenalStage stage, int i, float clock)
    {
        MushroomForest.Mushroom m = MushroomForest.MUSHROOMS[i];
        // The foot sinks by up to 1.5 blocks as the mushroom shrinks, so the wilting mushroom
        // drops into the ground.
        return ground(stage, m.s(), m.f()) - 1.5f * MushroomForest.shrunk(i, clock);
    }

    /** The height of a cap point at radius fraction {@code t}: the dome, and the dip at the rim. */
    private static float capY(MushroomForest.Mushroom m, float t)
    {
        // The first term is a dome with height capHeight at t = 0 falling to 0 at t = 1; the
        // second term is zero near the centre and lowers the rim by 0.18·cap at t = 1.
        return m.capBase() + m.capHeight() * (float) Math.pow(Math.max(0f, 1f - t * t), 0.75)
                - 0.18f * m.cap() * (float) Math.pow(t, 8);
    }

    // ------------------------------------------------------------------- Summoning

    @Override
    public float[] tool(ArsenalStage stage, float clock)
    {
        float[] t = MushroomForest.tool(clock);
        MushroomForest.Mushroom big = MushroomForest.MUSHROOMS[MushroomForest.BIGGEST];
        float g = ground(stage, big.s(), big.f());
        // t[4] blends between ground-relative and foot-relative height: at 1 the ground term drops
        // out, and at 0 the full ground height under the biggest mushroom is added.
        float[] p = at(stage, t[0], t[1] + (1f - t[4]) * g, t[2]);
        return new float[]{p[0], p[1], p[2], t[3]};
    }

    @Override
    public void events(ArsenalStage stage, float clock, float dt)
    {
        float q = ArsenalStage.quality();
        for (int i = 0; i < MushroomForest.MUSHROOMS.length; i++)
        {
            MushroomForest.Mushroom m = MushroomForest.MUSHROOMS[i];
            float g = ground(stage, m.s(), m.f());
            float[] base = at(stage, m.s(), g, m.f());
            double wx = base[0] + stage.camX;
            double wy = base[1] + stage.camY;
            double wz = base[2] + stage.camZ;
            // passed() is used as a one-shot trigger for the frame in which the clock crosses
            // grow().
            if (Summoning.passed(stage, clock, m.grow()))
            {
                // Sprouting: debris and dust at the foot, sparks from the cap.
                stage.debris(wx, wy, wz, 4, stage.ground, 4f, 0.4f, 0.8f);
                stage.dust(wx, wy, wz, 2, 0.8f, 0x90786050, 0x504030);
                float[] cap = at(stage, m.s(), g + m.capBase(), m.f());
                stage.sparks(cap[0] + stage.camX, cap[1] + stage.camY, cap[2] + stage.camZ, 18, 3f,
                        WHITE, m.kind().colour(), 0.14f, 0.3f);
            }
            // Random dust while the biggest mushroom grows; the chance is dt × 12 × quality per
            // frame, which is about 12 per second at quality 1.
            if (i == MushroomForest.BIGGEST && clock > m.grow() && clock < m.grow() + m.growing()
                    && stage.random.nextFloat() < dt * 12f * q)
            {
                stage.dust(wx, wy, wz, 1, 1.4f, 0x90786050, 0x504030);
                stage.debris(wx, wy, wz, 1, stage.ground, 3f, 0.35f, 1.4f);
            }
            if (Summoning.passed(stage, clock, m.wilt() + 0.2f))
            {
                // Wilting: sparks from the sinking cap and a puff of dust.
                float[] cap2 = at(stage, m.s(), g + m.capBase() * 0.6f, m.f());
                stage.sparks(cap2[0] + stage.camX, cap2[1] + stage.camY, cap2[2] + stage.camZ,
                        12, 2f, WHITE, m.kind().colour(), 0.12f, 0.4f);
                stage.dust(wx, wy, wz, 2, 0.7f, 0x70786050, 0x504030);
            }
        }

        // Spores rising from the glowing caps.
        float spore = MushroomForest.spores(clock);
        if (spore > 0.02f)
        {
            // The whole part plus a random extra for the fraction keeps the average at 40 ×
            // quality × spore per second; for example, 2.6 gives 2, plus 1 with a 60% chance.
            int born = (int) (dt * 40f * q * spore) + (stage.random.nextFloat()
                    < dt * 40f * q * spore % 1f ? 1 : 0);
            for (int k = 0; k < born; k++)
            {
                int idx = stage.random.nextInt(MushroomForest.MUSHROOMS.length);
                MushroomForest.Mushroom m = MushroomForest.MUSHROOMS[idx];
                float grown = MushroomForest.grown(idx, clock);
                // Picks that land on a non-glowing or half-grown mushroom are skipped, so the
                // actual rate is below the computed count.
                if (!m.kind().glows() || grown < 0.50f)
                {
                    continue;
                }
                double angle = stage.random.nextDouble() * Math.PI * 2;
                float rad = m.cap() * grown * (0.3f + 0.7f * stage.random.nextFloat());
                float sx = m.s() + (float) Math.cos(angle) * rad;
                float sf = m.f() + (float) Math.sin(angle) * rad;
                float g2 = foot(stage, idx, clock);
                float[] sp = at(stage, sx, g2 + m.capBase() * grown - 0.2f, sf);
                ArsenalStage.Bit b = stage.add(9, sp[0] + stage.camX, sp[1] + stage.camY,
                        sp[2] + stage.camZ);
                b.vx = stage.spread(0.3f);
                b.vy = 0.5f + stage.random.nextFloat() * 0.6f;
                b.vz = stage.spread(0.3f);
                b.look(2.4f + stage.random.nextFloat(), 0.22f, 0.12f, WHITE, m.kind().colour() & 0xFFFFFF);
            }
        }

        // Above the biggest mushroom's cap: a burst at 14 s, then motes while its heart glows.
        MushroomForest.Mushroom big = MushroomForest.MUSHROOMS[MushroomForest.BIGGEST];
        float bg = ground(stage, big.s(), big.f());
        float[] cap = at(stage, big.s(), bg + big.capBase() + 0.4f, big.f());
        if (Summoning.passed(stage, clock, 14f))
        {
            stage.sparks(cap[0] + stage.camX, cap[1] + stage.camY, cap[2] + stage.camZ, 50, 5f,
                    WHITE, 0xFFE0B0FF, 0.2f, 0.6f);
            stage.add(4, cap[0] + stage.camX, cap[1] + stage.camY, cap[2] + stage.camZ)
                    .look(0.8f, 2f, 9f, 0xF0FFF0FF, 0xB070FF);
        }
        float healing = MushroomForest.heart(clock);
        if (healing > 0.30f && stage.random.nextFloat() < dt * 25f * q)
        {
            ArsenalStage.Bit glow = stage.add(9, cap[0] + stage.camX + stage.spread(1.2f), cap[1] + stage.camY,
                    cap[2] + stage.camZ + stage.spread(1.2f));
            glow.vy = 1.2f + stage.random.nextFloat();
            glow.look(1.6f, 0.4f, 0.1f, WHITE, 0xD0A0FF);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float clock)
    {
        dusk(stage, clock);

        // Mycelium spreads to 15 blocks between 0.9 s and 5.4 s and recedes between 21.2 s and
        // 24.5 s; it is skipped under 0.3.
        float myc = 15f * Ease.outCubic(Ease.seg(clock, 0.9f, 5.4f))
                * (1f - Ease.inOutSine(Ease.seg(clock, 21.2f, 24.5f)));
        if (myc > 0.3f)
        {
            stage.skin(MYCELIUM, myc, 0xFF8C84A4, 0xFF5E5878);
        }

        for (int i = 0; i < MushroomForest.MUSHROOMS.length; i++)
        {
            mushroom(stage, i, clock);
        }

        flies(stage, clock);
        toolOut(stage, clock);
    }

    // ------------------------------------------------------------------- the sky

    private void dusk(ArsenalStage stage, float clock)
    {
        float light = MushroomForest.dusk(clock);
        if (light <= 0.01f)
        {
            return;
        }

        // A gradient dome drawn behind everything.
        ViewQuads d = stage.backdrop(ShowEffects.FLAT);
        float sky = dome;
        float top = 90f;
        float bottom = -8f;
        int seg = 24;
        int rings = 7;
        for (int r = 0; r < rings; r++)
        {
            float p0 = bottom + (top - bottom) * r / rings;
            float p1 = bottom + (top - bottom) * (r + 1) / rings;
            int c0 = skyColour(p0, light);
            int c1 = skyColour(p1, light);
            for (int s = 0; s < seg; s++)
            {
                float y0 = s * 360f / seg;
                float y1 = (s + 1) * 360f / seg;
                float[] a0 = sky(stage, y0, p0, sky);
                float[] a1 = sky(stage, y1, p0, sky);
                float[] b1 = sky(stage, y1, p1, sky);
                float[] b0 = sky(stage, y0, p1, sky);
                d.corners(a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], b1[0], b1[1], b1[2], b0[0], b0[1], b0[2],
                        c0, c0, c1, c1, 0xF000F0);
            }
        }

        // The stars: seeded points on the dome, each with its own twinkle.
        Random rng = new Random(61);
        ViewQuads stars = stage.backdropGlow(ShowEffects.SPARK[2]);
        for (int i = 0; i < 70; i++)
        {
            float y = rng.nextFloat() * 360f;
            // The square root biases pitch toward 85 degrees, so stars thin out toward the horizon
            // but never go below 25 degrees.
            float pitch = 25f + 60f * (float) Math.sqrt(rng.nextFloat());
            float twinkle = 0.6f + 0.4f * Ease.sin(clock * (2f + rng.nextFloat() * 3f) + i);
            float[] c = sky(stage, y, pitch, sky * 0.9f);
            float s = sky * (0.003f + 0.004f * rng.nextFloat());
            WorldQuads.billboard(stars, c[0], c[1], c[2], s, 0f, stage.right, stage.up,
                    alpha(0xFFF0E8FF, 0.8f * light * twinkle));
        }
    }

    /** The sky colour at a pitch: darkening toward the top, shifted toward green and blue near the horizon. */
    private static int skyColour(float pitch, float light)
    {
        // The glow term is 1 at the horizon and falls to 0 by 20 degrees; below 0 degrees the
        // clamp holds it at 1, and above 70 degrees the dark end holds.
        float up = Ease.clamp(pitch / 70f, 0f, 1f);
        float glow = 1f - Ease.clamp(pitch / 20f, 0f, 1f);
        float r = Ease.mix(0.20f, 0.06f, up) - 0.08f * glow;
        float g = Ease.mix(0.10f, 0.04f, up) + 0.12f * glow;
        float b = Ease.mix(0.32f, 0.16f, up) + 0.02f * glow;
        return ShowEffects.color(0.78f * light, r, g, b);
    }

    // ------------------------------------------------------------------- mushrooms

    private void mushroom(ArsenalStage stage, int i, float clock)
    {
        float grown = MushroomForest.grown(i, clock);
        if (grown <= 0.01f)
        {
            return;
        }
        MushroomForest.Mushroom m = MushroomForest.MUSHROOMS[i];
        float g = foot(stage, i, clock);
        // Packed light with block level 11 and sky level 15, so the blocks read as lit at dusk.
        int light = class_765.method_23687(11, 15);

        // The block-built mushroom, scaled by how far it has grown.
        class_2680 capState = m.kind() == MushroomForest.Kind.RED ? RED : BROWN;
        for (float[] cb : MushroomForest.blocks(i))
        {
            // cb[3] == 0 marks a stem block; +0.5 lifts the centred block so its base sits on the
            // foot, and every offset scales with growth.
            block(stage, cb[3] == 0f ? STEM : capState, m.s() + cb[0] * grown, g + (cb[1] + 0.5f) * grown,
                    m.f() + cb[2] * grown, grown, (int) cb[4], light);
        }

        if (!m.kind().glows())
        {
            return;
        }

        float pulse = 0.85f + 0.15f * Ease.sin(clock * 1.7f + i * 1.3f);
        int shade = m.kind().colour();
        ViewQuads cap = stage.shaded(ShowEffects.FLAT);
        float radius = m.cap();
        int rings = RINGS;

        // The cap's surface, ring by ring from the centre out to the rim.
        float[][][] node = new float[rings + 1][AROUND + 1][];
        for (int r = 0; r <= rings; r++)
        {
            float t = r / (float) rings;
            for (int a = 0; a <= AROUND; a++)
            {
                double angle = Math.PI * 2 * a / AROUND;
                float cs = (float) Math.cos(angle);
                float sn = (float) Math.sin(angle);
                node[r][a] = new float[]{radius * t * cs, capY(m, t), radius * t * sn};
            }
        }

        // The ring where the underside meets the stem.
        float[][] under = new float[AROUND + 1][];
        for (int a = 0; a <= AROUND; a++)
        {
            double angle = Math.PI * 2 * a / AROUND;
            under[a] = new float[]{0.18f * radius * (float) Math.cos(angle), m.capBase() - 0.05f,
                    0.18f * radius * (float) Math.sin(angle)};
        }

        for (int w = 0; w < AROUND; w++)
        {
            // On the biggest mushroom the cap opens in petals of two segments each.
            boolean great = i == MushroomForest.BIGGEST;
            // Petal w/2 covers segments 2n and 2n+1, and its middle angle is that of segment 2n+1;
            // with AROUND = 16, segments 4 and 5 give mid = 2π·5/16.
            double mid = Math.PI * 2 * ((w / 2) * 2 + 1) / AROUND;
            // Petal progress 1 turns the petal by 125 degrees, which is past upright, so the petal
            // leans outward.
            float twist = great ? (float) Math.toRadians(125f * MushroomForest.petal(w / 2, clock)) : 0f;
            float[] hub0, hub1;
            {
                for (int r = 0; r < rings; r++)
                {
                    float[] p00 = place(stage, m, g, grown, petal(node[r][w], m, mid, twist));
                    float[] p01 = place(stage, m, g, grown, petal(node[r + 1][w], m, mid, twist));
                    float[] p11 = place(stage, m, g, grown, petal(node[r + 1][w + 1], m, mid, twist));
                    float[] p10 = place(stage, m, g, grown, petal(node[r][w + 1], m, mid, twist));
                    // Paler and brighter toward the centre, darker toward the rim.
                    float w0 = r / (float) rings;
                    float w1 = (r + 1) / (float) rings;
                    float s0 = 0.75f + 0.25f * (1f - w0);
                    float s1 = 0.75f + 0.25f * (1f - w1);
                    int q0 = tone(shade, 0.35f * (1f - w0), s0);
                    int q1 = tone(shade, 0.35f * (1f - w1), s1);
                    cap.corners(p00[0], p00[1], p00[2], p01[0], p01[1], p01[2],
                            p11[0], p11[1], p11[2], p10[0], p10[1], p10[2],
                            q0, q1, q1, q0, 0xF000F0);
                }
                hub0 = place(stage, m, g, grown, petal(node[rings][w], m, mid, twist));
                hub1 = place(stage, m, g, grown, petal(node[rings][w + 1], m, mid, twist));
            }

            // The underside, from the stem out to the rim.
            float[] ra0 = place(stage, m, g, grown, petal(under[w], m, mid, twist));
            float[] ra1 = place(stage, m, g, grown, petal(under[w + 1], m, mid, twist));
            cap.corners(ra0[0], ra0[1], ra0[2], hub0[0], hub0[1], hub0[2], hub1[0], hub1[1], hub1[2],
                    ra1[0], ra1[1], ra1[2], tone(shade, 0.55f, 1f), tone(shade, 0.20f, 0.8f),
                    tone(shade, 0.20f, 0.8f), tone(shade, 0.55f, 1f), 0xF000F0);

            // A glowing seam along the rim, broken where petals lift.
            if (twist < 0.05f)
            {
                stage.beam(hub0, hub1, 0.12f * grown, alpha(tone(shade, 0.50f, 1f), 0.6f * pulse));
            }
        }

        // Glowing spots on the cap, hidden once the biggest cap blooms.
        float dampen = i == MushroomForest.BIGGEST ? MushroomForest.bloom(clock) : 0f;
        // Spots fade linearly as bloom goes from 0 to 0.2, reaching alpha 0 at 0.2, where drawing
        // stops.
        if (dampen < 0.2f)
        {
            for (float[] sp : SPOTS)
            {
                float t = sp[0];
                float y0 = capY(m, t) + 0.05f;
                float[] c = place(stage, m, g, grown,
                        new float[]{radius * t * (float) Math.cos(sp[1]), y0, radius * t * (float) Math.sin(sp[1])});
                stage.light(c[0], c[1], c[2], 0.22f * radius * grown,
                        alpha(tone(shade, 0.70f, 1f), 0.8f * pulse * (1f - dampen * 5f)));
            }
        }

        // A glow inside the cap and a pool of light on the ground below.
        float[] lamp = place(stage, m, g, grown, new float[]{0f, m.capBase() + 0.3f * m.capHeight(), 0f});
        stage.light(lamp[0], lamp[1], lamp[2], 2.3f * radius * grown, alpha(shade, 0.22f * pulse));
        // The pool uses the unsunk ground height, so it stays on the surface while the mushroom
        // sinks.
        float[] pool = at(stage, m.s(), ground(stage, m.s(), m.f()) + 0.06f, m.f());
        WorldQuads.ground(stage.glowing(ShowEffects.SOFT), pool[0], pool[1], pool[2], 1.6f * radius * grown,
                alpha(shade, 0.30f * pulse));

        if (i == MushroomForest.BIGGEST)
        {
            heart(stage, m, g, clock);
        }
    }

    /**
     * Rotates a cap point by {@code twist} about the rim tangent at {@code angle}, folding that part of the cap
     * open like a petal.
     */
    private static float[] petal(float[] node, MushroomForest.Mushroom m, double angle, float twist)
    {
        // Returns the same array instance when there is no twist, so callers must not modify the
        // result; place() only reads it.
        if (twist == 0f)
        {
            return node;
        }
        // The axis is the rim tangent at the petal's middle angle, so both segments of a petal
        // turn as one rigid piece about the same hinge.
        float cx = (float) Math.cos(angle), cz = (float) Math.sin(angle);
        float r = m.cap();
        // The rim point the rotation pivots on.
        float[] c = {r * cx, capY(m, 1f), r * cz};
        // The rim tangent, the rotation axis.
        float[] k = {cz, 0f, -cx};
        float cosT = (float) Math.cos(twist), sinT = (float) Math.sin(twist);

        // Rodrigues' rotation of (node - c) about k, then translate back.
        float[] v = {node[0] - c[0], node[1] - c[1], node[2] - c[2]};
        // Rodrigues' formula: v cosT + (k × v) sinT + k (k·v)(1 − cosT); k is unit length because
        // cx² + cz² = 1.
        float dot = k[0] * v[0] + k[1] * v[1] + k[2] * v[2];
        float[] rot = {
                k[1] * v[2] - k[2] * v[1],
                k[2] * v[0] - k[0] * v[2],
                k[0] * v[1] - k[1] * v[0],
        };
        return new float[]{
                c[0] + v[0] * cosT + rot[0] * sinT + k[0] * dot * (1f - cosT),
                c[1] + v[1] * cosT + rot[1] * sinT + k[1] * dot * (1f - cosT),
                c[2] + v[2] * cosT + rot[2] * sinT + k[2] * dot * (1f - cosT),
        };
    }

    /** Places a cap-local point, scaled by growth, on the mushroom's foot. */
    private float[] place(ArsenalStage stage, MushroomForest.Mushroom m, float g, float grown, float[] local)
    {
        return at(stage, m.s() + local[0] * grown, g + local[1] * grown, m.f() + local[2] * grown);
    }

    /** The biggest mushroom's heart: a light above the cap with rays reaching upward. */
    private void heart(ArsenalStage stage, MushroomForest.Mushroom m, float g, float clock)
    {
        float healing = MushroomForest.heart(clock);
        if (healing <= 0.01f)
        {
            return;
        }
        float[] core = at(stage, m.s(), g + m.capBase() + 0.3f, m.f());
        stage.light(core[0], core[1], core[2], 4.5f, alpha(0xFFD0A0FF, 0.55f * healing));
        stage.light(core[0], core[1], core[2], 1.6f, alpha(WHITE, 0.75f * healing));
        for (int k = 0; k < 7; k++)
        {
            // Each ray sways with its own phase.
            double angle = Math.PI * 2 * k / 7 + 0.3 * Ease.sin(clock * 0.8f + k);
            float len = 0.9f + 0.2f * Ease.sin(clock * 1.3f + k * 2);
            float[] tip = at(stage, m.s() + (float) Math.cos(angle) * len,
                    g + m.capBase() + 0.3f + 1.8f * healing,
                    m.f() + (float) Math.sin(angle) * len);
            stage.beam(core, tip, 0.07f, alpha(0xFFF0D8FF, 0.7f * healing));
            stage.light(tip[0], tip[1], tip[2], 0.35f, alpha(WHITE, 0.8f * healing));
        }
    }

    // ------------------------------------------------------------------- fireflies

    private void flies(ArsenalStage stage, float clock)
    {
        for (int i = 0; i < MushroomForest.FLIES.length; i++)
        {
            float[] f = MushroomForest.fly(i, clock);
            if (f[3] <= 0.02f)
            {
                continue;
            }
            float[] p = at(stage, f[0], ground(stage, f[0], f[2]) + f[1], f[2]);
            // A soft glow with a small bright core.
            stage.light(p[0], p[1], p[2], 0.4f, alpha(FIREFLY, 0.55f * f[3]));
            stage.light(p[0], p[1], p[2], 0.13f, alpha(0xFFF8FFD8, f[3]));
        }
    }

    // ------------------------------------------------------------------- the tool

    private void toolOut(ArsenalStage stage, float clock)
    {
        float[] t = MushroomForest.tool(clock);
        if (t[5] <= 0.01f)
        {
            return;
        }
        MushroomForest.Mushroom big = MushroomForest.MUSHROOMS[MushroomForest.BIGGEST];
        float g = ground(stage, big.s(), big.f());
        float[] p = at(stage, t[0], t[1] + (1f - t[4]) * g, t[2]);
        // A glow around the tool, with an extra bright one that fades out between 14.8 s and 16 s.
        float falling = t[3] * t[5];
        stage.light(p[0], p[1], p[2], falling * 0.7f, alpha(0xFFE8D0FF, 0.45f * t[5]));
        float sky = 1f - Ease.seg(clock, 14.8f, 16f);
        if (sky > 0.01f)
        {
            stage.light(p[0], p[1], p[2], falling * 1.2f, alpha(WHITE, 0.5f * sky));
        }
        // The item is turned to face the viewer with 180 degrees added, plus the t[6] spin.
        stage.item(41, stage.tool, p[0], p[1], p[2], falling, stage.facing() + 180f + t[6], 20f,
                0f, ArsenalGlow.overlay(stage.material, 0.45f));
    }
}
