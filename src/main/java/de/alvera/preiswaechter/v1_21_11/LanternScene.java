package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.LanternFestival;

import java.util.Random;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The lantern scene: a dusk sky dome with stars, a procession of paper
 * lanterns that light up one after another, and a big lantern lit with the
 * carried tool.  The lantern paper texture is painted procedurally once.
 */
final class LanternScene implements Summoning
{
    private static final int WHITE = 0xFFFFFFFF;
    private static final int EMBER = 0xFFFFB050;
    private static final int WARM = 0xFFFFA040;
    private static final class_2960 PAPER = class_2960.method_60655("preiswaechter", "lantern/paper");
    /**
     * Shared by every instance, so the texture is built and registered once per game session, not
     * once per scene.
     */
    private static boolean painted;

    private float dome = 170;

    @Override
    public float ahead()
    {return 1F;}

    @Override
    public float headroom()
    {return 4F;}

    @Override
    public void setUp(ArsenalStage stage)
    {
        ShowEffects.make();
        paint();
        // Dome radius follows the render distance, clamped to 60..170 blocks.
        this.dome = Math.max(60F, Math.min(170F, class_310.method_1551().field_1690.method_38521() * 16 * 0.82F));
        stage.scanCells(28);
    }

    private static int alpha(int colour, float a)
    {return WorldQuads.mix(colour, colour, 0F, Ease.clamp(a, 0F, 1F));}

    /* === assets =========================================================== */

    /** Paints the 32x32 lantern paper texture once and registers it. */
    private static void paint()
    {
        if (painted)
        {
            return;
        }
        // Set before painting, so a later setUp returns early even if registration below throws.
        painted = true;
        final int size = 32;
        class_1043 texture = new class_1043(() -> "ChronoKit lantern paper", size, size, false);
        class_1011 image = texture.method_4525();
        for (int y = 0; y < size; y++)
        {
            for (int x = 0; x < size; x++)
            {
                // Maps the pixel centres to -1..1. With size 32, x = 0 gives -0.97 and x = 31
                // gives 0.97.
                float u = (x + 0.5F) / size * 2 - 1;
                float v = 1 - (y + 0.5F) / size * 2; // 1 = top row
                image.method_61941(x, y, paper(u, v));
            }
        }
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(PAPER, texture);
    }

    private static int paper(float u, float v)
    {
        float rim = (v + 1) / 2; // 0 bottom .. 1 top
        float halfWidth = 0.72F + 0.22F * rim;
        if (rim > 0.84F)
        {
            // Narrows the top 16% of the height into a rounded cap. At the very top the width
            // scales by sqrt(1 - 0.9) ≈ 0.32, and the max(0, ...) keeps the root from going
            // negative.
            halfWidth *= (float) Math.sqrt(Math.max(0F, 1 - ((rim - 0.84F) / 0.16F) * ((rim - 0.84F) / 0.16F) * 0.9F));
        }
        float inside = halfWidth - Math.abs(u);
        // Outside the silhouette, or in the bottom 3% of rows, the pixel is fully transparent.
        if (inside <= 0F || rim < 0.03F)
        {
            return 0;
        }
        // Fades alpha over the outermost 0.1 of width so the lantern edge is soft.
        float alpha = Ease.clamp(inside / 0.1F, 0F, 1F);
        // Gaussian hot spot centred low, at rim 0.2, where the flame would sit.
        float hot = (float) Math.exp(-((u / 0.5F) * (u / 0.5F) + ((rim - 0.2F) / 0.42F) * ((rim - 0.2F) / 0.42F)));
        float grain = 0.88F + 0.12F * (float) Math.cos(u / halfWidth * Math.PI * 2.5D);
        float dark = 0.45F + 0.55F * hot;
        float wall = (1F - 0.4F * Ease.clamp(1F - inside / 0.14F, 0F, 1F))
                * (1F - 0.35F * Ease.clamp((rim - 0.55F) / 0.45F, 0F, 1F))
                * (rim < 0.08F ? 1.25F : 1F);
        // Darkens a thin band at rim 0.62 ± 0.025 to form a paper seam, together with the vertical
        // ribs and the wall shading.
        dark *= grain * (Math.abs(rim - 0.62F) < 0.025F ? 0.82F : 1F) * wall;
        return ShowEffects.color(alpha, 1F * dark, (0.42F + 0.5F * hot) * dark, (0.12F + 0.45F * hot) * dark);
    }

    /* === coordinates ====================================================== */

    private static float[] at(ArsenalStage stage, float right, float up, float ahead)
    {
        return new float[]{
                (float) (stage.eyeX - stage.camX + stage.rightX * right + stage.aheadX * ahead),
                (float) (stage.eyeY - stage.camY + up - 1.62D),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * right + stage.aheadZ * ahead)};
    }

    /** Cell height along the stage axes, relative to the feet, for ground placement. */
    private static float ground(ArsenalStage stage, float right, float ahead)
    {
        // Result is the ground height relative to the feet. Zero means level with the viewer's
        // feet.
        return (float) (stage.cellAt(stage.eyeX + stage.rightX * right + stage.aheadX * ahead,
                stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead) - (stage.eyeY - 1.62D));
    }

    private static float[] sky(ArsenalStage stage, float azimuth, float elevation, float dist)
    {
        double yaw = Math.toRadians(azimuth); // relative to the stage's ahead axis
        double pitch = Math.toRadians(elevation);
        float right = (float) (Math.sin(yaw) * Math.cos(pitch)) * dist;
        float ahead = (float) (Math.cos(yaw) * Math.cos(pitch)) * dist;
        return at(stage, right, 1.62F + (float) Math.sin(pitch) * dist, ahead);
    }

    /** One procession lantern: camera-relative position placed on the ground
     *  of its track cell, followed by the four values from the festival
     *  (heat, intensity, size, yaw); null when the festival has none. */
    private static float[] lanternAt(ArsenalStage stage, int index, float time)
    {
        float[] moving = LanternFestival.lantern(index, time);
        if (moving == null)
        {
            return null;
        }
        float[] track = LanternFestival.LANTERNS[index];
        float base = ground(stage, track[0], track[1]);
        float[] at = at(stage, moving[0], base + moving[1], moving[2]);
        // Layout is x, y, z followed by the festival's heat, intensity, size and yaw. The
        // lanterns() method reads index 6 as the tilt.
        return new float[]{at[0], at[1], at[2], moving[3], moving[4], moving[5], moving[6]};
    }

    @Override
    public float[] tool(ArsenalStage stage, float t)
    {
        float[] hand = LanternFestival.tool(t);
        float[] at = at(stage, hand[0], hand[1], hand[2]);
        return new float[]{at[0], at[1], at[2], hand[3]};
    }

    /* === events =========================================================== */

    /** Sparks as lanterns light, rising specks after dusk, a burst at the big
     *  lantern, falling embers below it, and sparks at the tool. */
    @Override
    public void events(ArsenalStage stage, float t, float dt)
    {
        float q = ArsenalStage.quality();
        // A small spark shower per lantern as it lights; past the first 30
        // only a quality-scaled share.
        for (int i = 0; i < 300; i++)
        {
            // passed() presumably fires once, in the frame that crosses the lighting time. The
            // first 30 lanterns always spark. The rest spark with chance 0.4*q, so at q = 1 about
            // 40% of them do.
            if (!Summoning.passed(stage, t, LanternFestival.lit(i)) || i >= 30 && stage.random.nextFloat() >= 0.4F * q)
            {
                continue;
            }
            float[] flame = lanternAt(stage, i, t);
            if (flame != null)
            {
                // Sparks use world coordinates, so the camera offset that at() subtracted is added
                // back here.
                stage.sparks(flame[0] + stage.camX, flame[1] - 0.3F + stage.camY, flame[2] + stage.camZ,
                        4, 1F, WHITE, EMBER, 0.05F, 0.6F);
            }
        }
        // Warm specks rising from the ground around the viewer after dusk.
        float evening = LanternFestival.evening(t);
        if (evening > 0.3F && stage.random.nextFloat() < 14F * dt * q * evening)
        {
            double angle = stage.random.nextDouble() * Math.PI * 2;
            // The square root spreads the specks evenly over the 3..15 block ring rather than
            // bunching them near the centre.
            float radius = 3F + 12F * (float) Math.sqrt(stage.random.nextDouble());
            float shoreAhead = (float) Math.sin(angle) * radius;
            float right = (float) Math.cos(angle) * radius;
            // The call to ground() passes (shoreAhead, right) in the opposite order from at().
            // This gives a different column than the one where the speck is drawn.
            float[] moth = at(stage, shoreAhead, ground(stage, shoreAhead, right) + 0.3F + 1.2F * stage.random.nextFloat(), right);
            ArsenalStage.Bit bit = stage.add(4, moth[0] + stage.camX, moth[1] + stage.camY, moth[2] + stage.camZ);
            bit.vx = stage.spread(0.3F);
            bit.vy = 0.15F + stage.spread(0.1F);
            bit.vz = stage.spread(0.3F);
            bit.look(2.2F, 0.22F, 0.08F, 0xFFE8FF90, 0xC0FF60);
        }
        // A spark burst at the big lantern at 16.5 s.
        if (Summoning.passed(stage, t, 16.5F))
        {
            float[] grip = LanternFestival.big(t);
            float[] at = at(stage, grip[0], grip[1], grip[2]);
            stage.sparks(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ,
                    40, 6F, WHITE, 0xFFFFD070, 0.3F, 0.1F);
        }
        // Embers fall from below the big lantern between 17 s and 27 s.
        if (t > 17F && t < 27F && stage.random.nextFloat() < 25F * dt * q)
        {
            float[] big = LanternFestival.big(t);
            float[] at = at(stage, big[0] + stage.spread(0.6F), big[1] - 0.9F, big[2] + stage.spread(0.6F));
            ArsenalStage.Bit bit = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
            bit.vy = -0.8F;
            bit.look(1.4F, 0.18F, 0.05F, WHITE, 0xFFD070);
        }
        // Sparks at the tool at 25 s.
        if (Summoning.passed(stage, t, 25F))
        {
            float[] hand = LanternFestival.tool(t);
            float[] at = at(stage, hand[0], hand[1], hand[2]);
            stage.sparks(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ,
                    24, 3F, WHITE, 0xFFFFD070, 0.1F, 0.2F);
        }
    }

    /* === drawing ========================================================== */

    @Override
    public void draw(ArsenalStage stage, float t)
    {
        evening(stage, t);
        lanterns(stage, t);
        bigLantern(stage, t);
    }

    /** The dusk dome: a tessellated sphere with per-vertex sky colours, a soft
     *  glow low on the horizon, and a twinkling star field fading in. */
    private void evening(ArsenalStage stage, float t)
    {
        float e = LanternFestival.evening(t);
        if (e <= 0.01F)
        {
            return;
        }
        // Every dome vertex is recomputed each frame from the current stage axes, so the dome
        // turns with the stage's ahead axis.
        ViewQuads dome = stage.backdrop(ShowEffects.FLAT);
        float dist = this.dome;
        int azimuths = 24;
        int bands = 7;
        for (int b = 0; b < bands; b++)
        {
            // Seven bands run from -8° to 90°, each 14° tall. Starting below the horizon hides the
            // seam at ground level.
            float pitch0 = -8F + 98F * b / bands;
            float pitch1 = -8F + 98F * (b + 1) / bands;
            for (int a = 0; a < azimuths; a++)
            {
                float az0 = a * 360F / azimuths;
                float az1 = (a + 1) * 360F / azimuths;
                float[] c00 = sky(stage, az0, pitch0, dist);
                float[] c10 = sky(stage, az1, pitch0, dist);
                float[] c11 = sky(stage, az1, pitch1, dist);
                float[] c01 = sky(stage, az0, pitch1, dist);
                dome.corners(c00[0], c00[1], c00[2], c10[0], c10[1], c10[2],
                        c11[0], c11[1], c11[2], c01[0], c01[1], c01[2],
                        skyColour(pitch0, az0, e), skyColour(pitch0, az1, e),
                        skyColour(pitch1, az1, e), skyColour(pitch1, az0, e), 0x00F000F0);
            }
        }
        float[] star = sky(stage, -25F, 2F, dist * 0.9F);
        stage.skyGlow(ShowEffects.SOFT, star[0], star[1], star[2],
                dist * 0.45F, 0F, alpha(0xFFFF9050, 0.22F * e), this.dome);
        float stars = e * Ease.seg(t, 4F, 9F);
        if (stars <= 0.01F)
        {
            return;
        }
        // The fixed seed reproduces the same 70 stars every frame. Each star must draw its random
        // values in the same order, or the stars would jump between frames.
        Random random = new Random(52L);
        ViewQuads glow = stage.backdropGlow(ShowEffects.SPARK[2]);
        for (int i = 0; i < 70; i++)
        {
            float azimuth = random.nextFloat() * 360F;
            // The square root pushes the stars towards the zenith, which lies at the top of the
            // 28°..88° range.
            float elevation = 28F + 60F * (float) Math.sqrt(random.nextFloat());
            float twinkle = 0.6F + 0.4F * Ease.sin(t * (2F + random.nextFloat() * 3F) + i);
            float[] at = sky(stage, azimuth, elevation, dist * 0.9F);
            float size = dist * (0.004F + 0.003F * random.nextFloat());
            WorldQuads.billboard(glow, at[0], at[1], at[2], size, 0F,
                    stage.right, stage.up, alpha(0xFFFFF0E0, 0.7F * stars * twinkle));
        }
    }

    /** Dome colour at one vertex: warmer on the side facing -25 degrees,
     *  shifting towards a dark blue with height, with alpha scaled by the
     *  evening amount. */
    private static int skyColour(float pitch, float azimuth, float e)
    {
        // Gives 1 at azimuth -25°, where the horizon glow sits, and 0 on the opposite side.
        float side = 0.5F + 0.5F * (float) Math.cos(Math.toRadians(azimuth + 25F));
        // The "below" value reaches 1 at 16° pitch and the "far" value reaches 1 at 70°, so the
        // warm band only shows near the horizon.
        float below = Ease.clamp((pitch + 8F) / 24F, 0F, 1F);
        float far = Ease.clamp((pitch - 14F) / 56F, 0F, 1F);
        float red = Ease.mix(Ease.mix(0.46F, 0.82F, side), 0.34F, below);
        float green = Ease.mix(Ease.mix(0.24F, 0.4F, side), 0.17F, below);
        float blue = Ease.mix(Ease.mix(0.4F, 0.28F, side), 0.36F, below);
        red = Ease.mix(red, 0.09F, far);
        green = Ease.mix(green, 0.06F, far);
        blue = Ease.mix(blue, 0.2F, far);
        return ShowEffects.color(0.9F * e, red, green, blue);
    }

    /** A vertical quad centred at {@code centre}, facing the camera
     *  horizontally and tilted by {@code yawDeg} within its plane. */
    private static void upright(ViewQuads quads, ArsenalStage stage, float[] centre,
                                float width, float height, float yawDeg, int colour)
    {
        // Horizontal axis perpendicular to the direction to the centre: (-relZ, relX).
        float axisX = -centre[2];
        float axisZ = centre[0];
        // When the centre is directly above or below the camera there is no horizontal direction
        // to face. In that case the camera's right vector is used instead.
        float length = (float) Math.sqrt(axisX * axisX + axisZ * axisZ);
        if (length < 0.001F)
        {
            axisX = stage.right.x;
            axisZ = stage.right.z;
            length = Math.max(0.001F, (float) Math.sqrt(axisX * axisX + axisZ * axisZ));
        }
        axisX /= length;
        axisZ /= length;
        double yaw = Math.toRadians(yawDeg);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float halfW = width / 2;
        float halfH = height / 2;
        // The two edge vectors are the horizontal axis and the vertical axis, both rotated by yaw
        // in the plane of the quad. They stay perpendicular, so the quad keeps its size as it
        // tilts.
        quads.plane(centre[0], centre[1], centre[2],
                axisX * cosYaw * halfW, -sinYaw * halfW, axisZ * cosYaw * halfW,
                axisX * sinYaw * halfH, cosYaw * halfH, axisZ * sinYaw * halfH,
                colour, 0x00F000F0);
    }

    /** Every procession lantern: paper drawn within 55 blocks, tinted from
     *  grey towards white with heat; lit ones add a flickering warm light and,
     *  within 30 blocks, a small bright core. */
    private void lanterns(ArsenalStage stage, float t)
    {
        ViewQuads paper = stage.glowing(PAPER);
        for (int i = 0; i < 300; i++)
        {
            float[] xyzHeat = lanternAt(stage, i, t);
            if (xyzHeat == null)
            {
                continue;
            }
            float heat = xyzHeat[3];
            float intensity = xyzHeat[4];
            float size = xyzHeat[5];
            float flicker = 0.85F + 0.15F * Ease.sin(t * 7F + i * 1.7F) * Ease.sin(t * 3.1F + i);
            float reach = (float) Math.sqrt(xyzHeat[0] * xyzHeat[0] + xyzHeat[1] * xyzHeat[1] + xyzHeat[2] * xyzHeat[2]);
            float lightLevel = heat * flicker * intensity;
            if (reach < 55F)
            {
                int airy = 0xFF6A5048;
                int lit = WorldQuads.mix(airy, WHITE, heat,
                        intensity * (0.55F + 0.45F * flicker * heat + 0.45F * (1F - heat)));
                upright(paper, stage, xyzHeat, 0.75F * size, 0.95F * size,
                        xyzHeat[6], lit);
            }
            if (lightLevel <= 0.01F)
            {
                continue;
            }
            // Light radius grows by 0.02 per block beyond 20 blocks. At 50 blocks it is size*2.1,
            // which keeps distant lanterns visible.
            float carry = size * (1.5F + Math.max(0F, reach - 20F) * 0.02F);
            stage.light(xyzHeat[0], xyzHeat[1], xyzHeat[2], carry, alpha(WARM, 0.3F * lightLevel));
            if (reach < 30F)
            {
                stage.light(xyzHeat[0], xyzHeat[1] - 0.95F * size * 0.3F, xyzHeat[2],
                        0.16F * size, alpha(0xFFFFF0C0, 0.9F * lightLevel));
            }
        }
    }

    /** The big lantern with its lights, a fading flash after 16.5 s, and the
     *  tool with a beam from below the lantern to the tool's tip while shown. */
    private void bigLantern(ArsenalStage stage, float t)
    {
        float[] big = LanternFestival.big(t);
        if (big[3] <= 0.01F)
        {
            return;
        }
        float heat = big[3];
        float flicker = 0.9F + 0.1F * Ease.sin(t * 6.3F) * Ease.sin(t * 2.7F);
        float[] at = at(stage, big[0], big[1], big[2]);
        float width = 1.5F;
        float height = 2F;
        upright(stage.glowing(PAPER), stage, at, width, height, big[4],
                alpha(0xFFFFF0C8, heat));
        stage.light(at[0], at[1], at[2], 4.5F, alpha(0xFFFFC060, 0.35F * heat * flicker));
        stage.light(at[0], at[1] - 0.5F, at[2], 1.4F, alpha(0xFFFFF4D0, 0.5F * heat * flicker));
        // Drops from 1 to 0 between 16.5 s and 18 s, the same time as the spark burst in events().
        float burn = 1F - Ease.seg(t, 16.5F, 18F);
        if (burn > 0.01F)
        {
            stage.light(at[0], at[1], at[2], 9F, alpha(0xFFFFE0A0, 0.4F * burn));
        }
        // The tool: drawn only while shown, with its own light.
        float shown = LanternFestival.toolShown(t);
        if (shown <= 0.01F)
        {
            return;
        }
        float[] hand = LanternFestival.tool(t);
        float[] handAt = at(stage, hand[0], hand[1], hand[2]);
        float[] anchor = at(stage, big[0], big[1] - 0.9F, big[2]);
        double yaw = Math.toRadians(hand[4]);
        // The wick point is 0.45 blocks along the tool's tilted up axis, found by rotating (0,
        // 0.45) by the yaw.
        float[] wickAt = at(stage, hand[0] - (float) Math.sin(yaw) * 0.45F,
                hand[1] + (float) Math.cos(yaw) * 0.45F, hand[2]);
        stage.beam(anchor, wickAt, 0.03F, alpha(0xFFFFE0B0, 0.7F * shown));
        stage.light(handAt[0], handAt[1], handAt[2], hand[3] * 0.7F, alpha(0xFFFFE0A0, 0.35F * shown));
        // The item is rotated 180° from the stage facing and rolled by the negative tool yaw,
        // which matches the wick direction above.
        stage.item(41, stage.tool, handAt[0], handAt[1], handAt[2],
                hand[3] * shown, stage.facing() + 180, 20F, -hand[4],
                ArsenalGlow.overlay(stage.material, 0.4F));
    }
}
