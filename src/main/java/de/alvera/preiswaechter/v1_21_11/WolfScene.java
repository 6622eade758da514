package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.SpiritWolves;

import java.util.Random;

import net.minecraft.class_10085;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_624;
import net.minecraft.class_7833;

/**
 * Summoning scene with a pack of seven spirit wolves under a painted night
 * sky and moon; the last wolf brings the tool back.
 */
final class WolfScene implements Summoning {

    @Override public float ahead() {
        return 1.0f;
    }

    @Override public float headroom() {
        return 4.0f;
    }

    private static final class_2960 SKIN =
            class_2960.method_60656("textures/entity/wolf/wolf.png");

    /** Moon disc texture, painted at runtime in {@link #paint()}. */
    private static final class_2960 MOON =
            class_2960.method_60655("preiswaechter", "wolves/moon");

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BODY = 0xA8D8ECFF;
    private static final int GLOW = 0xFF7FB0FF;
    private static final int SPIRIT = 0xFF9FD8FF;
    private static final int MOONLIGHT = 0xFFE4EEFF;

    private static boolean painted;

    private float dome = 170.0f;
    private class_624 model;
    private class_1921 body;
    private class_1921 glow;

    private static int alpha(int colour, float a) {
        return WorldQuads.mix(colour, colour, 0.0f, Ease.clamp(a, 0.0f, 1.0f));
    }

    /**
     * View-relative offsets → camera-relative position. Right/ahead rotate
     * with the view; height is measured from the player's feet.
     */
    private static float[] at(ArsenalStage d, float right, float height, float ahead) {
        // The player's feet sit 1.62 below the eye, so height 0 is foot level; right and ahead
        // follow the horizontal view axes and ignore pitch.
        return new float[]{
                (float) (d.eyeX - d.camX + d.rightX * right + d.aheadX * ahead),
                (float) (d.eyeY - d.camY + height - 1.62),
                (float) (d.eyeZ - d.camZ + d.rightZ * right + d.aheadZ * ahead)
        };
    }

    /** Ground height at a view-relative offset, measured from the player's feet. */
    private static float ground(ArsenalStage d, float right, float ahead) {
        // Returns the cell height minus the feet height, so a flat floor level with the feet
        // yields 0.
        return (float) (d.cellAt(d.eyeX + d.rightX * right + d.aheadX * ahead,
                d.eyeZ + d.rightZ * right + d.aheadZ * ahead) - (d.eyeY - 1.62));
    }

    /** World yaw for a player-relative facing (0 = straight down the view). */
    private static float yaw(ArsenalStage d, float rightAngle) {
        double a = Math.toRadians(rightAngle);
        return SpiritModels.yaw(
                d.rightX * Math.sin(a) + d.aheadX * Math.cos(a),
                d.rightZ * Math.sin(a) + d.aheadZ * Math.cos(a));
    }

    /**
     * Sky direction at (az clockwise from view, el above the horizon).
     * y = 1.62 cancels the feet offset so the skydome is centred on the eye.
     */
    private static float[] sky(ArsenalStage d, float az, float el, float radius) {
        // az 0 is straight ahead and 90 is to the right; el 90 is straight up. For az 0 and el 0
        // the point lies radius ahead at eye height.
        double a = Math.toRadians(az), e = Math.toRadians(el);
        float right = (float) (Math.sin(a) * Math.cos(e)) * radius;
        float ahead = (float) (Math.cos(a) * Math.cos(e)) * radius;
        // Adding 1.62 to the height cancels the feet offset in at(), so the dome is centred on the
        // eye rather than the feet.
        return at(d, right, 1.62f + (float) Math.sin(e) * radius, ahead);
    }

    /** Ground under the wolf: at its current spot, or at its home spot once it has taken off. */
    private static float base(ArsenalStage d, int wolf, float[] g, float t) {
        // Once a wolf has taken off it rises from its home spot; measuring ground there stops its
        // height from jumping as it flies over uneven terrain.
        if (t >= SpiritWolves.takeoff(wolf)) {
            float[] home = SpiritWolves.home(wolf);
            return ground(d, home[0], home[1]);
        }
        return ground(d, g[0], g[2]);
    }

    /** Position of the wolf's body centre, or null while it is invisible. */
    private static float[] middle(ArsenalStage d, int wolf, float t) {
        float[] g = SpiritWolves.wolf(wolf, t);
        // Below this opacity the wolf counts as invisible, and callers must handle the null.
        if (g[8] <= 0.01f) return null;
        // The body centre sits 0.45 model units above the paws, scaled by the wolf's size in g[9].
        return at(d, g[0], base(d, wolf, g, t) + g[1] + 0.45f * g[9], g[2]);
    }

    @Override
    public float[] tool(ArsenalStage d, float t) {
        // s[4] is the lift: at 0 the height is relative to the ground 5.2 ahead of the player, and
        // at 1 it is relative to the feet alone.
        float[] s = SpiritWolves.tool(t);
        // s[4] blends from ground-relative height towards the raw height.
        float groundY = ground(d, 0.0f, 5.2f);
        float[] p = at(d, s[0], s[1] + (1.0f - s[4]) * groundY, s[2]);
        // The fourth value passes s[3] through with the position.
        return new float[]{p[0], p[1], p[2], s[3]};
    }

    @Override
    public void setUp(ArsenalStage d) {
        ShowEffects.make();
        paint();
        // The dome radius follows the render distance at 82 % of its block length, clamped to
        // 60..170. At 8 chunks that gives 8 × 16 × 0.82 = 104.96.
        dome = Math.max(60.0f, Math.min(170.0f,
                class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // The terrain around the player is sampled before any ground() call in this scene.
        d.scanCells(36);
        // The model and render types are built once and reused on later setUps.
        if (this.model == null) {
            this.model = new class_624(class_310.method_1551().method_31974().method_32072(class_5602.field_27636));
            this.body = class_12249.method_76000(SKIN);
            this.glow = class_12249.method_76014(SKIN);
        }
    }

    @Override
    public void events(ArsenalStage d, float t, float step) {
        // Every random spawn rate below is scaled by the quality factor, so lower settings emit
        // fewer particles.
        float boost = ArsenalStage.quality();

        // ── MOMENTS (each fires once) ───────────────────────────────────────
        for (int w = 0; w < 7; w++) {
            // Burst where each of the first six wolves appears.
            if (w < 6 && Summoning.passed(d, t, SpiritWolves.start(w))) {
                // The burst is placed 0.3 after the wolf's start, when middle() already reports it
                // as visible; if it is still hidden, no burst is made.
                float[] at = middle(d, w, SpiritWolves.start(w) + 0.3f);
                if (at != null) {
                    d.add(4, at[0] + d.camX, at[1] + d.camY, at[2] + d.camZ)
                            .look(0.8f, 1.5f, 5.0f, 0xC0D8F0FF, 0x7FB0FF);
                    d.sparks(at[0] + d.camX, at[1] + d.camY, at[2] + d.camZ,
                            16, 4.0f, WHITE, SPIRIT, 0.2f, 0.3f);
                }
            }

            float[] g = SpiritWolves.wolf(w, t);
            // A higher threshold than in middle() keeps nearly faded wolves from emitting
            // particles.
            if (g[8] <= 0.05f) continue;
            float gy = base(d, w, g, t);
            boolean aloft = t >= SpiritWolves.takeoff(w);

            // Motes at the paws while the wolf runs on the ground.
            if (!aloft && g[5] > 0.4f && d.random.nextFloat() < step * 16.0f * boost) {
                float[] p = at(d, g[0] + d.spread(0.5f), gy + 0.1f, g[2] + d.spread(0.5f));
                ArsenalStage.Bit mote = d.add(9, p[0] + d.camX, p[1] + d.camY, p[2] + d.camZ);
                mote.vy = 0.6f;
                mote.look(0.9f, 0.35f, 0.1f, WHITE, 0x7FB0FF);
            }

            // Breath puffs from the head; the last wolf uses the mouth position.
            if (g[7] > 0.5f && d.random.nextFloat() < step * 12.0f * boost) {
                float[] mouth = SpiritWolves.mouth(t);
                // Wolf 6 breathes from the mouth point that SpiritWolves supplies; the others
                // breathe from 1.25 of their size above the ground.
                float[] p = w == 6
                        ? at(d, mouth[0], gy + mouth[1] + 0.5f, mouth[2])
                        : at(d, g[0], gy + 1.25f * g[9], g[2]);
                ArsenalStage.Bit puff = d.add(12, p[0] + d.camX, p[1] + d.camY, p[2] + d.camZ);
                puff.vx = (float) d.aheadX * 0.8f + d.spread(0.3f);
                puff.vy = 1.6f + d.random.nextFloat();
                puff.vz = (float) d.aheadZ * 0.8f + d.spread(0.3f);
                puff.look(1.6f, 0.3f, 0.7f, 0xE0E8F4FF, 0x7FB0FF);
            }

            // Motes falling off the spirit once it is aloft.
            if (aloft && d.random.nextFloat() < step * 45.0f * boost) {
                float[] m = middle(d, w, t);
                if (m != null) {
                    ArsenalStage.Bit mote = d.add(9, m[0] + d.camX + d.spread(0.8f),
                            m[1] + d.camY + d.spread(0.6f), m[2] + d.camZ + d.spread(0.8f));
                    mote.vy = -0.4f;
                    mote.look(1.2f, 0.45f, 0.1f, WHITE, 0x5A8CFF);
                }
            }

            if (Summoning.passed(d, t, SpiritWolves.takeoff(w))) {
                float[] at = middle(d, w, t);
                if (at != null) {
                    d.sparks(at[0] + d.camX, at[1] + d.camY, at[2] + d.camZ,
                            24, 5.0f, WHITE, SPIRIT, 0.22f, 0.4f);
                    d.add(4, at[0] + d.camX, at[1] + d.camY, at[2] + d.camZ)
                            .look(0.6f, 2.0f, 6.0f, 0xC0E8F4FF, 0x7FB0FF);
                }
            }
        }

        // Motes drawn down the moonbeam while it shines.
        float gyAll = ground(d, 0.0f, 24.0f);
        // Spawning stops after time 20 even if the beam value remains above 0.3.
        if (SpiritWolves.moonbeam(t) > 0.3f && t < 20.0f
                && d.random.nextFloat() < step * 50.0f * boost) {
            float y = 3.0f + 14.0f * d.random.nextFloat();
            // Higher motes start further out, so they slant in from the moon's side.
            float[] from = at(d, d.spread(1.2f), gyAll + y,
                    24.0f + d.spread(1.2f) + y * 0.3f);
            float[] to = at(d, 0.0f, gyAll + 1.5f, 24.0f);
            ArsenalStage.Bit ray = d.add(9, from[0] + d.camX, from[1] + d.camY, from[2] + d.camZ);
            ray.vy = -3.0f;
            // Every mote is steered to 1.5 above the ground where the beam lands, 24 ahead of the
            // player.
            ray.towards(to[0] + d.camX, to[1] + d.camY, to[2] + d.camZ, 6.0f);
            ray.look(1.6f, 0.5f, 0.15f, WHITE, 0xB8D0FF);
        }

        // Shockwave where the moonbeam meets the ground.
        if (Summoning.passed(d, t, 18.0f)) {
            float[] at = at(d, 0.0f, gyAll, 24.0f);
            d.shockwave(at[0] + d.camX, at[1] + d.camY, at[2] + d.camZ, 7.0f, 0.9f, 0xC0C8E4FF);
            d.sparks(at[0] + d.camX, at[1] + d.camY + 1.5, at[2] + d.camZ,
                    40, 6.0f, WHITE, SPIRIT, 0.25f, 0.5f);
        }

        // Sparks where the returned tool is set down.
        if (Summoning.passed(d, t, 24.4f)) {
            float[] s = SpiritWolves.tool(t);
            float gy = ground(d, 0.0f, 5.2f);
            float[] at = at(d, s[0], s[1] + gy, s[2]);
            d.sparks(at[0] + d.camX, at[1] + d.camY, at[2] + d.camZ,
                    26, 2.5f, WHITE, 0xFFC8E0FF, 0.12f, 0.5f);
        }
    }

    @Override
    public void draw(ArsenalStage d, float t) {
        // Draw order matters: the sky, then the moon and beam on top of it, then the wolves with
        // their trails, and the tool last.
        night(d, t);
        moon(d, t);
        moonbeam(d, t);
        for (int w = 0; w < 7; w++) {
            wolf(d, w, t);
            trail(d, w, t);
        }
        carried(d, t);
    }

    private void night(ArsenalStage d, float t) {
        float n = SpiritWolves.night(t);
        if (n <= 0.01f) return;
        ViewQuads flat = d.backdrop(ShowEffects.FLAT);
        float dome = this.dome;
        // Sky dome from slightly below the horizon up to past the zenith.
        int parallels = 7, meridians = 24;
        for (int p = 0; p < parallels; p++) {
            // Seven bands span -8° to 90°, each 14° high, so the top edge meets the zenith and the
            // dome dips below the horizon.
            float el0 = -8.0f + 98.0f * p / parallels;
            float el1 = -8.0f + 98.0f * (p + 1) / parallels;
            for (int mi = 0; mi < meridians; mi++) {
                float a0 = 360.0f * mi / meridians, a1 = 360.0f * (mi + 1) / meridians;
                float[] p00 = sky(d, a0, el0, dome), p10 = sky(d, a1, el0, dome);
                float[] p11 = sky(d, a1, el1, dome), p01 = sky(d, a0, el1, dome);
                flat.corners(p00[0], p00[1], p00[2], p10[0], p10[1], p10[2],
                        p11[0], p11[1], p11[2], p01[0], p01[1], p01[2],
                        skyColour(a0, el0, n), skyColour(a1, el0, n),
                        skyColour(a1, el1, n), skyColour(a0, el1, n), 0x00F000F0);
            }
        }

        // Fixed seed so the stars stay in place from frame to frame.
        Random sky = new Random(53);
        ViewQuads air = d.backdropGlow(ShowEffects.SPARK[2]);
        for (int s = 0; s < 150; s++) {
            float az = sky.nextFloat() * 360.0f;
            // The square root biases stars towards higher elevations, within 8°..88°.
            float el = 8.0f + 80.0f * (float) Math.sqrt(sky.nextFloat());
            float tw = 0.6f + 0.4f * Ease.sin(t * (2.0f + sky.nextFloat() * 3.0f) + s);
            // Stars within 10° of the moon (az 0, el 17) are dimmed to 30 % and reach full
            // brightness beyond 30°.
            float winter = Ease.seg((float) Math.hypot(Math.min(az, 360.0f - az), el - 17.0f), 10.0f, 30.0f);
            float[] at = sky(d, az, el, dome * 0.9f);
            float size = dome * (0.004f + 0.004f * sky.nextFloat());
            WorldQuads.billboard(air, at[0], at[1], at[2], size, 0.0f, d.right, d.up,
                    alpha(0xFFE8F0FF, n * tw * (0.3f + 0.7f * winter)));
        }
    }

    /**
     * A deep blue zenith melting to a lighter horizon, brightened around the
     * moon's position straight ahead.
     */
    private static int skyColour(float az, float el, float n) {
        float up = Ease.clamp(el / 70.0f, 0.0f, 1.0f);
        // The glow around the moon's direction adds up to 0.12 in blue, with smaller shares in red
        // and green, and fades to nothing by 45°.
        float moonRoad = 0.12f * (1.0f - Ease.seg(
                (float) Math.hypot(Math.min(az, 360.0f - az), el - 17.0f), 0.0f, 45.0f));
        return ShowEffects.color(0.9f * n,
                Ease.mix(0.07f, 0.015f, up) + moonRoad * 0.7f,
                Ease.mix(0.10f, 0.03f, up) + moonRoad * 0.8f,
                Ease.mix(0.24f, 0.11f, up) + moonRoad);
    }

    private void moon(ArsenalStage d, float t) {
        float light = SpiritWolves.moonLight(t);
        if (light <= 0.01f) return;
        float el = SpiritWolves.moonEl(t);
        // The moon sits inside the dome (0.86) and the star sphere (0.9) so it draws in front of
        // them.
        float distance = dome * 0.86f;
        float[] at = sky(d, 0.0f, el, distance);
        // The disc half-size spans 8.5° as seen from the eye; at distance 100 that is about 14.9.
        float radius = distance * (float) Math.tan(Math.toRadians(8.5));
        WorldQuads.billboard(d.backdropGlow(MOON), at[0], at[1], at[2], radius, 0.0f,
                d.right, d.up, alpha(0xFFF4F8FF, Math.min(1.0f, light)));
        d.skyGlow(ShowEffects.SOFT, at[0], at[1], at[2], radius * 2.2f, 0.0f,
                alpha(MOONLIGHT, 0.32f * light), dome);
        d.skyGlow(ShowEffects.SOFT, at[0], at[1], at[2], radius * 4.5f, 0.0f,
                alpha(0xFF6A90D0, 0.16f * light), dome);
    }

    private void moonbeam(ArsenalStage d, float t) {
        float beam = SpiritWolves.moonbeam(t);
        if (beam <= 0.01f) return;
        // The shaft runs from the ground in front of the player up to the moon.
        float[] feet = at(d, 0.0f, ground(d, 0.0f, 24.0f), 24.0f);
        float[] moon = sky(d, 0.0f, SpiritWolves.moonEl(t), dome * 0.8f);
        float pulse = 0.85f + 0.15f * Ease.sin(t * 5.0f);
        d.beam(feet, moon, 3.2f, alpha(MOONLIGHT, 0.16f * beam * pulse));
        d.beam(feet, moon, 1.1f, alpha(WHITE, 0.30f * beam * pulse));
        WorldQuads.ground(d.glowing(ShowEffects.SOFT),
                feet[0], feet[1] + 0.05f, feet[2], 4.0f, alpha(MOONLIGHT, 0.40f * beam));
        d.light(feet[0], feet[1] + 1.6f, feet[2], 4.0f, alpha(MOONLIGHT, 0.30f * beam));
    }

    private void wolf(ArsenalStage d, int w, float t) {
        float[] g = SpiritWolves.wolf(w, t);
        float a = g[8];
        if (a <= 0.01f) return;
        float gy = base(d, w, g, t);
        float scale = g[9];

        float[] p = at(d, g[0], gy + g[1], g[2]);
        class_10085 state = new class_10085();
        // Scene time in ticks drives the model's animation.
        state.field_53328 = t * 20.0f;
        state.field_53450 = g[4];
        state.field_53451 = g[5];
        state.field_53625 = g[6] > 0.5f;
        state.field_53626 = g[6] > 0.5f ? 0.7f : 1.15f;
        state.field_53448 = g[12];
        state.field_53447 = g[11];
        state.field_53453 = 1.0f;
        state.field_53454 = 1.0f;
        // Full-bright packed light, so the wolves ignore the world's lighting.
        state.field_61820 = 0xF000F0;
        state.field_61821 = 0;

        class_4587 stack = d.pose;
        stack.method_22903();
        stack.method_46416(p[0], p[1], p[2]);
        // Model space faces the opposite way from the computed yaw, hence the 180° offset.
        stack.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yaw(d, g[3])));
        if (g[10] != 0.0f) {
            // Tilt about a pivot at body height.
            stack.method_46416(0.0f, 0.45f * scale, 0.0f);
            stack.method_22907(class_7833.field_40714.rotationDegrees(g[10]));
            stack.method_46416(0.0f, -0.45f * scale, 0.0f);
        }
        stack.method_22905(scale, scale, scale);
        // Entity models are built upside down; flip and lift them onto the ground.
        stack.method_22905(-1.0f, -1.0f, 1.0f);
        // 1.501 lifts the flipped model so its paws rest on the origin; the extra 0.001 keeps them
        // just above the ground.
        stack.method_46416(0.0f, -1.501f, 0.0f);

        // Two passes of one body: coat, then a pulsing glow.
        float pulse = 0.85f + 0.15f * Ease.sin(t * 2.3f + w);
        // The body and glow passes reuse the same pose stack, so both layers line up exactly.
        d.collector.method_73490((class_3879) this.model, state, stack, this.body, 0x00F000F0,
                class_4608.field_21444, alpha(BODY, a), null, 0, null);
        d.collector.method_73490((class_3879) this.model, state, stack, this.glow, 0x00F000F0,
                class_4608.field_21444, alpha(GLOW, a * pulse * (w == 6 ? 1.0f : 0.85f)), null, 0, null);
        stack.method_22909();

        // Every wolf lights its surroundings; the last one more widely.
        float[] at = at(d, g[0], gy + g[1] + 0.5f * scale, g[2]);
        d.light(at[0], at[1], at[2], 2.2f * scale, alpha(SPIRIT, 0.20f * a));
        if (w == 6) d.light(at[0], at[1], at[2], 4.5f * scale, alpha(0xFF5A8CFF, 0.12f * a));
    }

    /**
     * A short tail behind each wolf's recent path, drawn while it runs
     * and after it has taken off.
     */
    private void trail(ArsenalStage d, int w, float t) {
        boolean aloft = t >= SpiritWolves.takeoff(w);
        float[] near = SpiritWolves.wolf(w, t);
        // Grounded wolves show no trail until their g[5] value reaches 0.3.
        if (!aloft && near[5] < 0.3f) return;

        int segments = aloft ? 14 : 9;
        float span = aloft ? 0.07f : 0.06f;
        float width = (aloft ? 0.32f : 0.24f) * near[9];
        float[] last = null;
        for (int k = 0; k <= segments; k++) {
            // Each segment samples the wolf's path span seconds further in the past.
            float age = t - k * span;
            float[] g = SpiritWolves.wolf(w, age);
            // A grounded trail stops where the wolf had not yet appeared; an airborne one keeps
            // going.
            if (g[8] <= 0.02f && !aloft) break;
            float[] p = at(d, g[0], base(d, w, g, age) + g[1] + 0.5f * g[9], g[2]);
            if (last != null) {
                // Fades along the tail, and once aloft also fades over 2.2..3.2 after takeoff, so
                // by then the whole trail is gone.
                float a = (1.0f - (float) k / (segments + 1))
                        * (aloft ? Math.min(1.0f, g[8] + 0.4f)
                                * (1.0f - Ease.seg(t - SpiritWolves.takeoff(w), 2.2f, 3.2f))
                                : g[8] * g[5]);
                if (a > 0.01f) {
                    d.beam(last, p, width * (0.4f + 0.6f * a), alpha(SPIRIT, 0.45f * a));
                    d.beam(last, p, width * 2.4f, alpha(0xFF5A8CFF, 0.14f * a));
                }
            }
            last = p;
        }
    }

    /** The returned tool: resting on the ground, then lifted and held. */
    private void carried(ArsenalStage d, float t) {
        float[] s = SpiritWolves.tool(t);
        if (s[5] <= 0.01f) return;
        // Ground under the carrying wolf, frozen at the moment it sets the tool down.
        float[] carrier = SpiritWolves.wolf(6, Math.min(t, 24.4f));
        float gy = ground(d, carrier[0], carrier[2]);
        float lift = s[4];
        // As in tool(), lift blends from ground-relative height to the raw height.
        float[] center = at(d, s[0], s[1] + (1.0f - lift) * gy, s[2]);
        float gold = s[3] * s[5];

        d.light(center[0], center[1], center[2], gold * 0.7f, alpha(0xFFD8E8FF, 0.4f * s[5]));
        // A pale heart that fades as the tool is lifted.
        if (lift > 0.0f) d.light(center[0], center[1], center[2], gold * 0.3f, alpha(WHITE, 0.35f * (1.0f - lift)));
        // Sways with the lift and turns from lying flat to upright.
        float spin = 25.0f * Ease.sin(t * 1.6f) * lift;
        d.item(41, d.tool, center[0], center[1], center[2], gold,
                d.facing() + 180.0f + spin, 18.0f * lift + 8.0f, 45.0f * (1.0f - lift),
                ArsenalGlow.overlay(d.material, 0.45f));
    }

    // ── texture ─────────────────────────────────────────────────────────────

    /**
     * Paints the moon disc once and registers it as {@link #MOON}: a soft
     * round edge, dark maria, a few small craters and a darker limb.
     */
    private static void paint() {
        // The static flag makes the painting and registration happen once per run, however often
        // setUp is called.
        if (painted) {
            return;
        }
        painted = true;

        int size = 64;
        class_1043 base = new class_1043(() -> "ChronoKit " + MOON.method_12832(), size, size, false);
        class_1011 px = base.method_4525();
        // Maria: centre x, centre y, radius, darkening.
        float[][] maria = {
                {-0.30f, 0.25f, 0.32f, 0.22f},
                {0.15f, 0.35f, 0.22f, 0.18f},
                {0.25f, -0.10f, 0.28f, 0.20f},
                {-0.20f, -0.35f, 0.20f, 0.15f},
                {0.45f, 0.30f, 0.12f, 0.12f},
                {-0.50f, -0.05f, 0.14f, 0.12f},
        };
        // Craters: centre x, centre y, radius.
        float[][] craters = {
                {0.05f, -0.55f, 0.09f}, {-0.55f, 0.40f, 0.07f}, {0.55f, -0.40f, 0.08f},
                {0.35f, 0.60f, 0.06f}, {-0.10f, 0.05f, 0.05f},
        };
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Maps pixel centres to [-1, 1] with u growing right; for size 64, x = 0 gives u =
                // -0.984 and x = 63 gives u = 0.984.
                float u = (x + 0.5f) / size * 2 - 1;
                // v is flipped so it grows upwards, because image rows count down from the top.
                float v = 1.0f - (y + 0.5f) / size * 2;
                float r = (float) Math.sqrt(u * u + v * v);
                // Alpha ramps from 0 at r = 0.94 to 1 at r = 0.90, giving a soft rim four
                // hundredths of the radius wide; at r = 0.92 edge is 0.5.
                float edge = Ease.clamp((0.94f - r) / 0.04f, 0.0f, 1.0f);
                // Pixels outside the disc are written fully transparent and skip the shading, so
                // the corners of the square never show.
                if (edge <= 0.0f) {
                    px.method_61941(x, y, 0x00000000);
                    continue;
                }
                // Slightly darker towards the limb.
                float lum = 1.0f - 0.12f * (r * r);
                for (float[] m : maria) {
                    float d = (float) Math.hypot(u - m[0], v - m[1]) / m[2];
                    lum -= m[3] * Ease.clamp(1.3f - d, 0.0f, 1.0f);
                }
                for (float[] c : craters) {
                    float d = (float) Math.hypot(u - c[0], v - c[1]) / c[2];
                    // Inside a crater the floor darkens towards the centre, and the outer quarter
                    // of the rim on the side where (du + dv) > 0 is lifted by 0.10, giving each
                    // crater a lit edge.
                    if (d < 1.0f) lum = lum - 0.12f * (1.0f - d)
                            + (d > 0.75f && (u - c[0] + (v - c[1])) > 0 ? 0.10f : 0.0f);
                }
                // Maria and craters can push lum below zero or above one; clamping keeps each
                // channel within 0..255 after scaling.
                lum = Ease.clamp(lum, 0.0f, 1.0f);
                // Packs edge alpha into the top byte and a slightly blue-tinted grey below it,
                // with red at 93 %, green at 96 % and the last byte at up to 102 % capped to 1.
                px.method_61941(x, y, (Math.round(edge * 255.0f) << 24)
                        | (Math.round(lum * 0.93f * 255.0f) << 16)
                        | (Math.round(lum * 0.96f * 255.0f) << 8)
                        | Math.round(Math.min(1.0f, lum * 1.02f) * 255.0f));
            }
        }
        // The painted pixels are uploaded before the texture is registered under MOON.
        base.method_4524();
        class_310.method_1551().method_1531().method_4616(MOON, base);
    }
}
