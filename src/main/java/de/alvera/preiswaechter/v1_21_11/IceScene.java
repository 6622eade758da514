package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.IceAge;

import java.util.Random;

import net.minecraft.class_10052;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_588;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * The Ice Age scene: snowfall, a night sky with aurora, ice spikes, the crystal and the ghost bird,
 * with particles timed to the scene.
 *
 * <p>Ground level is not hardcoded here: objects on the ground stand on the height read from the
 * stage's scanned cells below them.</p>
 */
final class IceScene implements Summoning {

    private static final class_2960 SNOW_TEXTURE = class_2960.method_60656("textures/block/snow.png");

    // colors in ARGB
    private static final int WHITE = 0xFFFFFFFF, ICE = 0xFFCFEFFF,
            FROST = 0xFF9FE4FF, AURORA_GREEN = 0xFF6AFFB4;

    /** ice block states used for debris, shards and the spike bases */
    private static final class_2680[] ICE_BLOCKS = {class_2246.field_10225.method_9564(),
            class_2246.field_10384.method_9564(), class_2246.field_10295.method_9564()};

    /** how far away the "sky" (far horizon textures) is -- adjusted to the render distance in setUp */
    private float dome = 170f;

    /** model for the ghost bird, created once in setUp */
    private class_588 bird;

    @Override public float ahead() { return 1f; }

    @Override public float headroom() { return 4f; }

    @Override
    public void setUp(ArsenalStage stage) {
        // Both texture sets are built before anything is drawn; setUp is the only place this class
        // calls them.
        ShowEffects.make();
        IceTextures.make();

        // Sky distance within the render distance, clamped between 60 and 170.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // scan cells over 30 radius, since the scene reaches far outwards
        stage.scanCells(30);

        // The model is built only once; later calls to setUp keep the same model.
        if (bird == null) bird = new class_588(class_310.method_1551().method_31974()
                .method_32072(class_5602.field_27620));
    }

    private static int alpha(int color, float alpha) {
        // The alpha is clamped to 0..1 first, so callers may pass products of fades that
        // overshoot.
        return WorldQuads.mix(color, color, 0f, Ease.clamp(alpha, 0f, 1f));
    }

    /** world position from relative coordinates: right/up from the eye, forward along the look
     *  direction, relative to the camera. */
    private static float[] at(ArsenalStage s, float right, float up, float forward) {
        // The result is relative to the camera, so callers add camX/camY/camZ for world particles.
        // "up" is measured from the feet, eye height minus 1.62.
        return new float[] {
                (float) (s.eyeX - s.camX + s.rightX * right + s.aheadX * forward),
                (float) (s.eyeY - s.camY + up - 1.62),
                (float) (s.eyeZ - s.camZ + s.rightZ * right + s.aheadZ * forward)};
    }

    /** real ground height above the eye, at the given relative position */
    private static float ground(ArsenalStage s, float right, float forward) {
        // The result is in the same frame as "up" in at(): 0 means the feet level. Example: eyeY
        // 71.62 over a cell at 70 gives 0; a cell at 68 gives -2.
        return (float) (s.cellAt(s.eyeX + s.rightX * right + s.aheadX * forward,
                s.eyeZ + s.rightZ * right + s.aheadZ * forward) - (s.eyeY - 1.62));
    }

    /** model yaw angle (facing the player) for an object at yaw degrees relative to the look */
    private static float yaw(ArsenalStage s, float relYawDeg) {
        double rad = Math.toRadians(relYawDeg);
        // The relative yaw is turned into a world direction from the right and ahead vectors
        // before being handed to the model yaw.
        return SpiritModels.yaw(s.rightX * Math.sin(rad) + s.aheadX * Math.cos(rad),
                s.rightZ * Math.sin(rad) + s.aheadZ * Math.cos(rad));
    }

    /** sky point on the dome -- yaw degrees relative to the look, pitch degrees above it */
    private static float[] sky(ArsenalStage s, float yawDeg, float pitchDeg, float dome) {
        double y = Math.toRadians(yawDeg), p = Math.toRadians(pitchDeg);
        // This is a spherical point: cos(pitch) scales the horizontal reach and sin(pitch) the
        // height, so every point lies at distance dome.
        float right = (float) (Math.sin(y) * Math.cos(p)) * dome;
        float ahead = (float) (Math.cos(y) * Math.cos(p)) * dome;
        // Adding 1.62 cancels the feet offset in at(), so the dome is centred on the eye.
        return at(s, right, 1.62f + (float) Math.sin(p) * dome, ahead);
    }

    @Override
    public float[] tool(ArsenalStage stage, float sec) {
        // This is the same spot and height the crystal draws the tool at when grow is 0, without
        // the tremble.
        float base = ground(stage, IceAge.CRYSTAL_AT[0], IceAge.CRYSTAL_AT[1]);
        float[] along = at(stage, IceAge.CRYSTAL_AT[0], base + 3.2f, IceAge.CRYSTAL_AT[1]);
        return new float[] {along[0], along[1], along[2], 1.5f};
    }

    // -------------------------------------------------------------------------------------------
    //  Particles
    // -------------------------------------------------------------------------------------------

    @Override
    public void events(ArsenalStage stage, float sec, float dt) {
        float quality = ArsenalStage.quality();

        // ---- 0) snowfall around camera ----
        float snow = IceAge.snow(sec);
        if (snow > 0.02f) {
            // The whole part of the expected count is always spawned, and the fraction adds one
            // more by chance, so the average rate holds at any frame rate. Example: dt 0.016 at
            // full quality and snow gives 2.24, which is 2 flakes plus a third 24% of the time.
            int rate = (int) (dt * 140 * quality * snow)
                    + (stage.random.nextFloat() < (dt * 140 * quality * snow) % 1 ? 1 : 0);
            for (int i = 0; i < rate; i++) {
                double angle = stage.random.nextDouble() * Math.PI * 2;
                // The square root spreads the flakes evenly over the disc area instead of crowding
                // them at the centre.
                float d = 15 * (float) Math.sqrt(stage.random.nextDouble());
                double px = stage.camX + Math.sin(angle) * d, pz = stage.camZ + Math.cos(angle) * d;
                // Flakes start 6 to 12 blocks above the camera.
                ArsenalStage.Bit flake = stage.add(10, px, stage.camY + 6 + stage.random.nextFloat() * 6, pz);
                flake.texture = IceTextures.SNOWFLAKE;
                flake.vy = -1.2f - stage.random.nextFloat();
                // The sideways drift follows the view's right vector, so the wind always blows
                // across the screen.
                flake.vx = (float) stage.rightX * 0.8f + stage.spread(0.4f);
                flake.vz = (float) stage.rightZ * 0.8f + stage.spread(0.4f);
                flake.spin = stage.spread(2f);
                float s = 0.07f + stage.random.nextFloat() * 0.08f;
                flake.look(6f, s, s, 0xF0FFFFFF, 0xC0E8F4FF);
            }
        }

        // ---- 0b) breath from mouth and nose ----
        if (stage.lastSec >= 0 && IceAge.breath(stage.lastSec, sec)) {
            // a small puff of vapour in front of the face, drifting upwards
            Vector3f head = stage.orientation.transform(new Vector3f(0f, -0.25f, -1.1f));
            // Four puffs share one spawn point, and their negative ages stagger when they appear.
            for (int i = 0; i < 4; i++) {
                ArsenalStage.Bit breath = stage.add(4, stage.camX + head.x, stage.camY + head.y, stage.camZ + head.z);
                breath.vx = head.x * 0.7f + stage.spread(0.1f);
                breath.vy = 0.15f + stage.spread(0.05f);
                breath.vz = head.z * 0.7f + stage.spread(0.1f);
                breath.drag = 1.5f;
                breath.age = -0.08f * i; // staggered start
                breath.look(1.3f, 0.18f, 0.7f, 0x40FFFFFF, 0x00FFFFFF);
            }
        }

        // ---- 1) snow covering -> snowflakes settling slowly ----
        float cover = IceAge.cover(sec);
        // This spawns at most one flake per frame, with a chance of dt*40*quality, and only once
        // the cover radius exceeds 2.
        if (cover > 2 && stage.random.nextFloat() < dt * 40 * quality) {
            // spawn above real ground, so flakes visibly settle on the snow
            double angle = stage.random.nextDouble() * Math.PI * 2;
            // The spread uses the current cover radius, so the settling flakes keep within the
            // snow that has already spread.
            float d = cover * (float) Math.sqrt(stage.random.nextDouble());
            float right = (float) Math.sin(angle) * d, ahead = (float) Math.cos(angle) * d;
            float[] there = at(stage, right, ground(stage, right, ahead) + 0.05f, ahead);
            stage.add(9, there[0] + stage.camX, there[1] + stage.camY, there[2] + stage.camZ)
                    .look(0.5f, 0.12f, 0.03f, WHITE, 0x00B0E8FF);
        }

        // ---- 2) spear impacts: debris, dust and sparks at the foot of each spear
        for (int i = 0; i < IceAge.SPIKE.length; i++) {
            // Effects are emitted only at the moment this spear's burst time is passed.
            if (!Summoning.passed(stage, sec, IceAge.burst(i))) continue;
            float[] spear = IceAge.SPIKE[i];
            float groundY = ground(stage, spear[0], spear[1]);
            float[] tip = at(stage, spear[0], groundY, spear[1]);
            stage.debris(tip[0] + stage.camX, tip[1] + stage.camY, tip[2] + stage.camZ, 5,
                    ICE_BLOCKS[i % ICE_BLOCKS.length], 5.0f, 0.45f, 0.8f);
            stage.dust(tip[0] + stage.camX, tip[1] + stage.camY, tip[2] + stage.camZ, 3, 1.2f, 0xE0F0F8FF, 0x00C8E0F0);
            // The sparks start one block above the foot.
            stage.sparks(tip[0] + stage.camX, tip[1] + stage.camY + 1.0, tip[2] + stage.camZ, 10, 4f,
                    WHITE, FROST, 0.08f, 0.6f);
        }

        // ---- 3) trailing frost behind the bird
        float[] bird = IceAge.bird(sec);
        // The trail is emitted only while the bird's opacity, bird[7], is above 0.2.
        if (bird[7] > 0.2f && stage.random.nextFloat() < dt * 70 * quality) {
            float[] at = at(stage, bird[0] + stage.spread(3f), bird[1] + stage.spread(0.8f), bird[2] + stage.spread(3f));
            ArsenalStage.Bit frost = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
            frost.vy = -0.6f;
            frost.look(1.4f, 0.22f, 0.05f, WHITE, 0x0080E0FF);
        }

        // ---- 4) crystal: growing dust cloud, shock impact, ice shards ----
        float base = ground(stage, IceAge.CRYSTAL_AT[0], IceAge.CRYSTAL_AT[1]);
        float[] here = at(stage, IceAge.CRYSTAL_AT[0], base, IceAge.CRYSTAL_AT[1]);
        double cx = here[0] + stage.camX, cy = here[1] + stage.camY, cz = here[2] + stage.camZ;
        // During the 18.5 to 20 second window, dust and debris trickle out at a rate scaled by
        // frame time.
        if (sec > 18.5f && sec < 20f && stage.random.nextFloat() < dt * 30 * quality) {
            stage.dust(cx, cy, cz, 1, 1.4f, 0xE0F0F8FF, 0x00C8E0F0);
            stage.debris(cx, cy, cz, 1, ICE_BLOCKS[0], 3.0f, 0.4f, 1.2f);
        }
        if (Summoning.passed(stage, sec, 22.4f)) {
            // This marks the shock at 22.4 seconds; the sparks start 6.5 up, near the top of the
            // 7-high crystal.
            stage.sparks(cx, cy + 6.5, cz, 50, 6.0f, WHITE, FROST, 0.12f, 0.3f);
            stage.shockwave(cx, cy, cz, 9.0f, 0.7f, 0xC0D8F4FF);
        }
        if (Summoning.passed(stage, sec, 24.0f)) { // ice shards of real block types
            // The shard count goes through stage.many, so the 90 is a base figure.
            for (int i = 0; i < stage.many(90); i++) {
                float h = stage.random.nextFloat() * 6.5f;
                ArsenalStage.Bit shard = stage.add(7, cx + stage.spread(1f), cy + h, cz + stage.spread(1f));
                float[] dir = stage.direction();
                float speed = 4f + stage.random.nextFloat() * 9f;
                // The vertical speed is kept upward with an extra lift of 2, so shards always
                // leave in an upward arc.
                shard.vx = dir[0] * speed; shard.vy = Math.abs(dir[1]) * speed * 0.8f + 2f; shard.vz = dir[2] * speed;
                // The floor at the crystal's base height stops shards from falling below the
                // ground they burst from.
                shard.gravity = -16f; shard.drag = 0.4f; shard.spin = stage.spread(10f); shard.floor = cy;
                shard.state = ICE_BLOCKS[i % ICE_BLOCKS.length];
                float s = 0.15f + stage.random.nextFloat() * 0.35f;
                shard.look(2.4f + stage.random.nextFloat(), s, s, WHITE, WHITE);
            }
            stage.sparks(cx, cy + 3.0, cz, 120, 10f, WHITE, FROST, 0.14f, 0.3f);
            stage.dust(cx, cy + 1.0, cz, 10, 2.5f, 0xE8F4FCFF, 0x00C8E0F0);
            stage.shockwave(cx, cy, cz, 22f, 1.2f, 0xD0E8FCFF);
            stage.blast(cx, cy + 3.0, cz, 0.35f, 0xFFF0FCFF, 0xFF7FD8FF);
        }
        // ice splinters falling off the growing spikes
        if (sec > 26f && sec < 32f && stage.random.nextFloat() < dt * 30 * quality) {
            // A random spear is picked; a spear that has barely grown yields nothing this frame.
            int beast = stage.random.nextInt(IceAge.SPIKE.length);
            float growth = IceAge.spike(beast, sec);
            if (growth > 0.05f) {
                float[] grow = IceAge.SPIKE[beast];
                // The splinter starts at a random height along the grown part of the spear.
                float[] base2 = at(stage, grow[0], ground(stage, grow[0], grow[1]) + grow[3] * growth *
                        stage.random.nextFloat(), grow[1]);
                ArsenalStage.Bit splinter = stage.add(9, base2[0] + stage.camX, base2[1] + stage.camY,
                        base2[2] + stage.camZ);
                splinter.gravity = -10f;
                splinter.look(1.0f, 0.10f, 0.05f, WHITE, 0x6080D0FF);
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    //  Quads
    // -------------------------------------------------------------------------------------------

    @Override
    public void draw(ArsenalStage stage, float sec) {
        // The draw order places the sky layers first and the ground cover, spikes, crystal and
        // bird after them.
        night(stage, sec);
        aurora(stage, sec);

        // snow covering
        float cover = IceAge.cover(sec);
        // The snow skin is drawn only once the cover radius passes 0.3.
        if (cover > 0.3f) stage.skin(SNOW_TEXTURE, cover, 0xFFF4FAFF, 0xFFD0E4F4);

        spikes(stage, sec);
        crystal(stage, sec);
        bird(stage, sec);
    }

    /** the graded night sky: vault gradient and stars */
    private void night(ArsenalStage stage, float sec) {
        float night = IceAge.night(sec);
        if (night <= 0.01f) return;

        ViewQuads sky = stage.backdrop(ShowEffects.FLAT);
        float dome = this.dome;
        // Seven bands span pitch -8 to 90 degrees, 14 degrees each, so the lowest band reaches
        // just below the horizon.
        int cols = 24, bands = 7;
        for (int band = 0; band < bands; band++) {
            float pitchLow = -8f + 98f * band / bands, pitchHigh = -8f + 98f * (band + 1) / bands;
            int colLow = skyColor(pitchLow, night), colHigh = skyColor(pitchHigh, night);
            for (int col = 0; col < cols; col++) {
                float[] bl = sky(stage, 360f * col / cols, pitchLow, dome);
                float[] br = sky(stage, 360f * (col + 1) / cols, pitchLow, dome);
                float[] tr = sky(stage, 360f * (col + 1) / cols, pitchHigh, dome);
                float[] tl = sky(stage, 360f * col / cols, pitchHigh, dome);
                // Each band's lower and upper edges take their own colours, so the gradient runs
                // smoothly across bands.
                sky.corners(bl[0], bl[1], bl[2], br[0], br[1], br[2], tr[0], tr[1], tr[2], tl[0], tl[1], tl[2],
                        colLow, colLow, colHigh, colHigh, 0x00F000F0);
            }
        }

        // stars: constant seed, so they are the same sky every frame
        Random stars = new Random(77);
        ViewQuads twinkle = stage.backdropGlow(ShowEffects.SPARK[2]);
        for (int i = 0; i < 160; i++) {
            // The square root pushes the pitch upwards, so stars thin out towards the horizon.
            // Pitch stays between 8 and 88.
            float yaw = stars.nextFloat() * 360f, pitch = 8f + 80f * (float) Math.sqrt(stars.nextFloat());
            float pulse = 0.6f + 0.4f * Ease.sin(sec * (2f + stars.nextFloat() * 3f) + i);
            // The stars sit inside the vault at 90% of the dome so they are not hidden behind it.
            float[] at = sky(stage, yaw, pitch, dome * 0.9f);
            float radius = dome * (0.004f + stars.nextFloat() * 0.004f);
            WorldQuads.billboard(twinkle, at[0], at[1], at[2], radius, 0f, stage.right, stage.up,
                    alpha(0xFFE8F4FF, night * pulse));
        }
    }

    /** sky gradient: deep vault up top, a lighter horizon band towards the ground */
    private static int skyColor(float pitch, float night) {
        // The gradient is full horizon colour at pitch 0 or below, and full vault colour from 70
        // degrees up.
        float t = Ease.clamp(pitch / 70f, 0f, 1f);
        return ShowEffects.color(0.88f * night, Ease.mix(0.10f, 0.02f, t),
                Ease.mix(0.20f, 0.05f, t), Ease.mix(0.34f, 0.14f, t));
    }

    /** aurora curtains ahead: tilted luminous bands with shimmering bottom edge */
    private void aurora(ArsenalStage stage, float sec) {
        float active = IceAge.aurora(sec);
        if (active <= 0.01f) return;

        ViewQuads curtain = stage.glowing(IceTextures.AURORA);
        // The curtains sit at 62% of the dome, in front of both the stars and the vault.
        float dome = this.dome * 0.62f;
        int cols = 28;
        for (int band = 0; band < IceAge.CURTAINS.length; band++) {
            float[] curve = IceAge.CURTAINS[band];
            float[] prevLow = null, prevHigh = null; float prevU = 0;
            // There are cols+1 points for cols segments. The first point only seeds the previous
            // edge.
            for (int col = 0; col <= cols; col++) {
                float frac = (float) col / cols;
                // curve[0] is the centre yaw and curve[1] the width; a slow sine makes the curtain
                // sway by up to 4 degrees.
                float yaw = curve[0] - curve[1] / 2 + curve[1] * frac + 4f * Ease.sin(sec * 0.4f + frac * 5f + band);
                float dim = 1f + 0.07f * Ease.sin(frac * 9f + sec * 0.7f + band * 2);
                float pitchLow = curve[2] + 3f * Ease.sin(frac * 6f + sec * 0.5f + band);
                float pitchHigh = curve[3] + 6f * Ease.sin(frac * 4f - sec * 0.6f + band * 1.7f);
                float[] low = sky(stage, yaw, pitchLow, dome * dim);
                float[] high = sky(stage, yaw, pitchHigh, dome * dim * 1.05f);
                float u = frac * 3f + sec * 0.04f + band * 0.3f;
                if (prevLow != null) {
                    // fade out towards the ends, shimmer via brightness
                    float fade = Ease.clamp(Math.min(frac, 1f - frac) * 5f, 0f, 1f) *
                            (0.75f + 0.25f * Ease.sin(sec * 1.3f + frac * 7f + band));
                    // The texture u keeps running across segments and scrolls with time, so the
                    // ribbon texture has no seams.
                    ribbon(curtain, prevLow, low, high, prevHigh, prevU, u, alpha(WHITE, active * fade));
                }
                prevLow = low; prevHigh = high; prevU = u;
            }
        }

        // a little colored glow at the horizon behind the curtains
        float[] beyond = sky(stage, -10f, 8f, dome * 0.9f);
        stage.skyGlow(ShowEffects.SOFT, beyond[0], beyond[1], beyond[2], dome * 0.5f, 0f,
                alpha(AURORA_GREEN, active * 0.12f), this.dome);
    }

    /** one aurora ribbon segment, wound to face the viewer */
    private static void ribbon(ViewQuads out, float[] low0, float[] low1, float[] high1, float[] high0,
                               float u0, float u1, int color) {
        // winding, so the face keeps pointing towards the viewer
        float ux = low1[0] - low0[0], uy = low1[1] - low0[1], uz = low1[2] - low0[2];
        // The normal is the cross product of the bottom edge and the side edge.
        float vx = high0[0] - low0[0], vy = high0[1] - low0[1], vz = high0[2] - low0[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // Positions are relative to the camera, so the sign of the normal dotted with the position
        // tells which side faces the viewer.
        boolean viewSide = nx * low0[0] + ny * low0[1] + nz * low0[2] < 0;
        if (viewSide) {
            out.corners(low0[0], low0[1], low0[2], low1[0], low1[1], low1[2],
                    high1[0], high1[1], high1[2], high0[0], high0[1], high0[2],
                    u0, 1, u1, 1, u1, 0, u0, 0, color, 0x00F000F0);
        } else {
            // The corners are listed in the opposite order, with matching UVs, so the texture
            // still runs the same way.
            out.corners(low0[0], low0[1], low0[2], high0[0], high0[1], high0[2],
                    high1[0], high1[1], high1[2], low1[0], low1[1], low1[2],
                    u0, 1, u0, 0, u1, 0, u1, 1, color, 0x00F000F0);
        }
    }

    /** the ice spears: a crystal prism each, with three ice blocks around the foot */
    private void spikes(ArsenalStage stage, float sec) {
        for (int i = 0; i < IceAge.SPIKE.length; i++) {
            float growth = IceAge.spike(i, sec);
            if (growth <= 0.01f) continue;
            float[] spear = IceAge.SPIKE[i];
            float base = ground(stage, spear[0], spear[1]);
            // axis tilted outward from the viewer by spear[4] degrees, foot on the real ground height
            double azimuth = Math.atan2(spear[0], spear[1]);
            double pitch = Math.toRadians(spear[4]);
            float[] axis = {(float) (Math.sin(azimuth) * Math.sin(pitch)), (float) Math.cos(pitch),
                    (float) (Math.cos(azimuth) * Math.sin(pitch))};
            // The foot sits 0.6 below the ground and the length gains 0.6 to make up for it. The
            // radius starts at 40% and reaches full size with growth.
            prism(stage, spear[0], base - 0.6f, spear[1], axis,
                    spear[2] * Math.min(1f, 0.4f + 0.6f * growth), (spear[3] + 0.6f) * growth, spear[5], 0.75f, 0f);
            // support base: three ice blocks around the foot, partly sunk into the ground
            int rot = class_765.method_23687(10, 15);
            for (int k = 0; k < 3; k++) {
                double roll = Math.toRadians(spear[5] + k * 120);
                float x = spear[0] + (float) Math.sin(roll) * spear[2] * 1.1f;
                float z = spear[1] + (float) Math.cos(roll) * spear[2] * 1.1f;
                // Full size is reached at growth 2/3. The centre sits 0.2 lower than half the
                // block size, so the blocks stay partly buried.
                float size = 0.8f * Math.min(1f, growth * 1.5f);
                float[] pillar = at(stage, x, ground(stage, x, z) + 0.5f * size - 0.2f, z);
                stage.meshBlock(ICE_BLOCKS[(i + k) % ICE_BLOCKS.length], pillar[0], pillar[1], pillar[2],
                        size, yaw(stage, spear[5] + k * 40), 0f, 0f, 0xFFFFFF, 1f, rot);
            }
        }
    }

    /** a single geometric crystal spike: side faces + apex */
    private void prism(ArsenalStage stage, float right, float up, float forward, float[] axis,
                       float radius, float height, float twist, float opacity, float glow) {
        if (height <= 0.05f) return;
        // perpendicular directions to the axis
        float[] u = cross(axis, new float[] {0, 0, 1});
        u = normalize(u);
        // Near a z-aligned axis the cross product with z collapses, so x is used instead.
        if (Math.abs(axis[2]) > 0.9f) u = normalize(cross(axis, new float[] {1, 0, 0}));
        // axis and u are perpendicular unit vectors, so w is a unit vector as well.
        float[] w = cross(axis, u);
        float topHeight = height * 0.78f;

        int sides = 6;
        float[][] bottom = new float[sides + 1][], top = new float[sides + 1][];
        for (int i = 0; i <= sides; i++) {
            // Seven points go around for six sides; the last repeats the first so face i can use
            // points i and i+1.
            double angle = Math.toRadians(twist + i * 60);
            float cu = (float) Math.cos(angle), sv = (float) Math.sin(angle);
            float[] dir = {u[0] * cu + w[0] * sv, u[1] * cu + w[1] * sv, u[2] * cu + w[2] * sv};
            bottom[i] = at(stage, right + dir[0] * radius, up + dir[1] * radius, forward + dir[2] * radius);
            float topScale = radius * 0.85f;
            top[i] = at(stage, right + dir[0] * topScale + axis[0] * topHeight,
                    up + dir[1] * topScale + axis[1] * topHeight, forward + dir[2] * topScale + axis[2] * topHeight);
        }
        // The sides end at 78% of the height with a radius of 85%, and the apex rises above them
        // to the full height.
        float[] apexAt = at(stage, right + axis[0] * height, up + axis[1] * height, forward + axis[2] * height);

        ViewQuads shell = stage.shaded(IceTextures.CRYSTAL);
        ViewQuads veins = stage.glowing(IceTextures.CRACKS);
        int color = alpha(ICE, opacity);
        for (int i = 0; i < sides; i++) {
            float u0 = i / (float) sides, u1 = (i + 1) / (float) sides;
            // face: along the spike, facets catch the light differently thanks to shading
            shell.corners(bottom[i][0], bottom[i][1], bottom[i][2], bottom[i + 1][0], bottom[i + 1][1], bottom[i + 1][2],
                    top[i + 1][0], top[i + 1][1], top[i + 1][2], top[i][0], top[i][1], top[i][2],
                    u0, 1, u1, 1, u1, 0.2f, u0, 0.2f, color, 0x00F000F0);
            // apex point
            shell.corners(top[i][0], top[i][1], top[i][2], top[i + 1][0], top[i + 1][1], top[i + 1][2],
                    apexAt[0], apexAt[1], apexAt[2], apexAt[0], apexAt[1], apexAt[2],
                    u0, 0.2f, u1, 0.2f, u1, 0f, u0, 0f, color, 0x00F000F0);
            // bright edge seams
            stage.beam(bottom[i], top[i], 0.05f, alpha(WHITE, 0.55f));
            stage.beam(top[i], apexAt, 0.04f, alpha(WHITE, 0.5f));
            // inner light fissures, shown when glow is set (for the crystal)
            if (glow > 0.01f) {
                int veinColor = alpha(0xFFE8FCFF, glow);
                veins.corners(bottom[i][0], bottom[i][1], bottom[i][2], bottom[i + 1][0], bottom[i + 1][1], bottom[i + 1][2],
                        top[i + 1][0], top[i + 1][1], top[i + 1][2], top[i][0], top[i][1], top[i][2],
                        0, 1, 1, 1, 1, 0, 0, 0, veinColor, 0x00F000F0);
                // The second vein quad winds the other way, so the cracks show from both sides.
                veins.corners(bottom[i][0], bottom[i][1], bottom[i][2], top[i][0], top[i][1], top[i][2],
                        top[i + 1][0], top[i + 1][1], top[i + 1][2], bottom[i + 1][0], bottom[i + 1][1], bottom[i + 1][2],
                        0, 1, 0, 0, 1, 0, 1, 1, veinColor, 0x00F000F0);
            }
        }
        // inner glow
        float[] heart = at(stage, right + axis[0] * height * 0.45f, up + axis[1] * height * 0.45f,
                forward + axis[2] * height * 0.45f);
        stage.light(heart[0], heart[1], heart[2], radius * 2.6f + glow * 2.5f, alpha(FROST, 0.22f + 0.5f * glow));
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static float[] normalize(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A near-zero length falls back to the x axis instead of dividing by zero.
        return l < 1e-6f ? new float[] {1, 0, 0} : new float[] {v[0] / l, v[1] / l, v[2] / l};
    }

    /** the big crystal: growing, trembling, cracking */
    private void crystal(ArsenalStage stage, float sec) {
        if (!IceAge.crystalShown(sec)) return;
        float grow = IceAge.crystal(sec);
        float tremble = IceAge.tremble(sec);
        // The tremble shifts only the sideways position.
        float posX = IceAge.CRYSTAL_AT[0] + tremble, posF = IceAge.CRYSTAL_AT[1];
        float base = ground(stage, posX, posF);

        // the tool floating above the crystal, with a soft light around it
        if (grow > -3.7f) {
            // The tool rides 3.2 above the crystal as it rises, and is shown only once grow passes
            // -3.7.
            float[] rod = at(stage, posX, base + grow + 3.2f, posF);
            stage.item(41, stage.tool, rod[0], rod[1], rod[2], 1.5f,
                    yaw(stage, 180f) + 15f, 0f, 0f, class_4608.field_21444);
            stage.light(rod[0], rod[1], rod[2], 2.2f, alpha(0xFFE0F8FF, 0.35f));
        }

        // the crystal itself, with glowing cracks as they spread
        prism(stage, posX, base + grow - 0.5f, posF, new float[] {0, 1, 0}, 1.25f, 7f, 30f, 0.62f, IceAge.cracks(sec));
    }

    /** the ghost bird: entity model with glow layer, light and trail */
    private void bird(ArsenalStage stage, float sec) {
        float[] bird = IceAge.bird(sec);
        if (bird[7] <= 0.01f) return;
        float opacity = bird[7];
        float[] at = at(stage, bird[0], bird[1], bird[2]);

        class_10052 pose = new class_10052();
        // wing flap: slowed while gliding, damped as the bird fades
        pose.field_53328 = sec * 20f;
        // The flap speed runs from 55% to 100% with bird[6] and drops to 30% as bird[8] reaches 1.
        pose.field_53513 = sec * 20f * (0.55f + 0.45f * bird[6]) * (1f - 0.7f * bird[8]);
        pose.field_61820 = 0x00F000F0;
        pose.field_61821 = 0;

        // transform: position -> heading -> pitch/roll -> scale, then the usual entity offset
        // and model flip
        class_4587 p = stage.pose;
        // Every push needs the pop below, or the shared stage pose stack is left unbalanced.
        p.method_22903();
        p.method_46416(at[0], at[1], at[2]);
        p.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw(stage, bird[3])));
        p.method_22907(class_7833.field_40714.rotationDegrees(bird[4]));
        p.method_22907(class_7833.field_40718.rotationDegrees(bird[5]));
        float birdScale = 6f;
        p.method_22905(birdScale, birdScale, birdScale);
        // The two 1.5 shifts around the flip turn the model the right way up, with its origin at
        // the feet.
        p.method_46416(0f, -1.501f, 0f);
        p.method_22905(-1f, -1f, 1f);
        p.method_46416(0f, -1.5f, 0f);

        // body layer fades with the bird's opacity
        stage.collector.method_73490((class_3879) this.bird, pose, p, class_12249.method_76000(IceTextures.BIRD),
                0x00F000F0, class_4608.field_21444, alpha(WHITE, 0.92f * opacity), null, 0, null);
        // glow layer on top, slowly pulsing
        stage.collector.method_73490((class_3879) this.bird, pose, p, class_12249.method_76014(IceTextures.BIRD_GLOW),
                0x00F000F0, class_4608.field_21444,
                alpha(WHITE, opacity * (0.8f + 0.2f * Ease.sin(sec * 3f))), null, 0, null);
        // This pop matches the push above.
        p.method_22909();

        // light cast by the bird
        stage.light(at[0], at[1], at[2], 9f, alpha(FROST, 0.2f * opacity));

        // frost trail: spectral beams connecting where the bird was recently
        float span = 7.4f;
        float[] prevL = null, prevR = null;
        // Fifteen past samples spaced 0.07 s apart trail about one second behind the bird.
        for (int i = 0; i <= 14; i++) {
            float[] past = IceAge.bird(sec - i * 0.07f);
            double rad = Math.toRadians(past[3]);
            // This is the heading turned 90 degrees, so the two beams sit span blocks to each side
            // of the bird's path.
            float px = (float) Math.cos(rad), pz = (float) -Math.sin(rad);
            // The roll, past[5], tilts the trail edges up and down in opposite directions.
            float wing = span * (float) Math.sin(Math.toRadians(past[5])) * 0.3f;
            float[] left = at(stage, past[0] - px * span, past[1] - wing, past[2] - pz * span);
            float[] right = at(stage, past[0] + px * span, past[1] + wing, past[2] + pz * span);
            if (prevL != null) {
                // The fade reaches 0 at the oldest sample and also with the bird's opacity and
                // past[8].
                float fade = (1f - i / 14f) * opacity * (1f - past[8]);
                stage.beam(prevL, left, 0.18f, alpha(0xFFB8F4FF, 0.7f * fade));
                stage.beam(prevR, right, 0.18f, alpha(0xFFB8F4FF, 0.7f * fade));
                stage.beam(prevL, left, 0.6f, alpha(AURORA_GREEN, 0.25f * fade));
                stage.beam(prevR, right, 0.6f, alpha(AURORA_GREEN, 0.25f * fade));
            }
            prevL = left; prevR = right;
        }
    }
}
