package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.RocketLaunch;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_765;

/**
 * The rocket launch scene ({@link RocketLaunch}): a launch pad with a gantry, a two-stage rocket, a capsule
 * that comes down on a parachute, and the tool shown where the capsule lands.
 */
final class RocketScene implements Summoning {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FLAME = 0xFFFF8A30;
    private static final int SMOKE_FROM = 0xC8E0DCD8;
    private static final int SMOKE_TO = 0x00C0BCB8;

    // ---- block library ----
    private static final class_2680 HULL = class_2246.field_10107.method_9564();
    private static final class_2680 STRIPE = class_2246.field_10058.method_9564();
    private static final class_2680 RING = class_2246.field_10172.method_9564();
    private static final class_2680 ENGINE = class_2246.field_10038.method_9564();
    private static final class_2680 MOUTH = class_2246.field_10458.method_9564();
    private static final class_2680 PAD = class_2246.field_10093.method_9564();
    private static final class_2680 PIT = class_2246.field_23873.method_9564();
    private static final class_2680 HAZARD_A = class_2246.field_10542.method_9564();
    private static final class_2680 HAZARD_B = class_2246.field_10458.method_9564();
    private static final class_2680 TOWER = class_2246.field_16492.method_9564();
    private static final class_2680 CLOTH = class_2246.field_10446.method_9564();

    // ---- the digits, 3x5 cells, written into the air ----
    private static final String[][] DIGITS = {
            {"010", "110", "010", "010", "111"},
            {"111", "001", "111", "100", "111"},
            {"111", "001", "111", "001", "111"}
    };

    private static final float TOWER_S = -3.6F;
    private static final int TOWER_TALL = 15;
    private static final float ARM_H = 10.5F;

    /** Height of the ground under the pad, relative to the player's feet. */
    private float padGround;
    /** Height of the ground at the landing site, relative to the player's feet. */
    private float landGround;

    @Override
    public float ahead() {
        return 1.0F;
    }

    @Override
    public float headroom() {
        return 4.0F;
    }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        // The cell scan must run before ground() below, which reads the scanned cells.
        stage.scanCells(30);
        // The pad sits 18 ahead on the pose axis; this must match the 18.0 used by pad(), events()
        // and flame().
        padGround = ground(stage, 0.0F, 18.0F);
        landGround = ground(stage, RocketLaunch.LANDING[0], RocketLaunch.LANDING[1]);
    }

    /** This colour at this strength. */
    private static int alpha(int color, float strength) {
        // Mixing a colour with itself leaves the RGB unchanged, so only the strength, clamped to
        // 0..1, acts, as the alpha.
        return WorldQuads.mix(color, color, 0.0F, Ease.clamp(strength, 0.0F, 1.0F));
    }

    // ---- geometry: pose-local offsets under the act's basis ----

    private static float[] at(ArsenalStage stage, float right, float up, float ahead) {
        // Positions are camera-relative: eye minus camera, plus the pose basis. Vertical offsets
        // are taken from the feet, which sit 1.62 below the eye, so up = 0 is foot level.
        return new float[]{
                (float) (stage.eyeX - stage.camX + stage.rightX * right + stage.aheadX * ahead),
                (float) (stage.eyeY - stage.camY + up - 1.62),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * right + stage.aheadZ * ahead)};
    }

    /** The same, In pose-local coordinates. */
    private static float[] at(ArsenalStage stage, float[] pos) {
        return at(stage, pos[0], pos[1], pos[2]);
    }

    /** A direction in pose-local coordinates, turned into world axes and scaled. */
    private static float[] way(ArsenalStage stage, float[] dir, float scale) {
        // Only the horizontal axes are turned by the pose basis; the vertical component passes
        // through scaled, so the act's basis never tilts.
        return new float[]{
                (float) (stage.rightX * dir[0] + stage.aheadX * dir[2]) * scale,
                dir[1] * scale,
                (float) (stage.rightZ * dir[0] + stage.aheadZ * dir[2]) * scale};
    }

    /** The ground height at a pose-local horizontal position, relative to the player's feet. */
    private static float ground(ArsenalStage stage, float right, float ahead) {
        // Returns the sampled ground height minus the feet height, so 0 means the ground is level
        // with the player's feet.
        return (float) (stage.cellAt(
                stage.eyeX + stage.rightX * right + stage.aheadX * ahead,
                stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead) - (stage.eyeY - 1.62));
    }

    /** The capsule's ground: blends from the pad's ground to the landing ground between 14.4 and 23.0. */
    private float capsuleGround(float time) {
        // Before 14.4 the capsule rides on the pad's ground and after 23.0 on the landing ground;
        // in between it blends, so the landing lands on the real terrain there.
        return Ease.mix(padGround, landGround, Ease.seg(time, 14.4F, 23.0F));
    }

    // ---- frames: tilts about one horizontal axis ----

    /** A frame: an origin and three axes, all in pose-local coordinates. */
    private static final class Frame {
        final float[] o;
        final float[] x;
        final float[] y;
        final float[] z;

        Frame(float[] o, float[] x, float[] y, float[] z) {
            this.o = o;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /** The frame that stands: nothing turned. */
        static Frame upright(float ox, float oy, float oz) {
            return new Frame(new float[]{ox, oy, oz},
                    new float[]{1, 0, 0}, new float[]{0, 1, 0}, new float[]{0, 0, 1});
        }

        /** The frame that leans by two angles in degrees. */
        static Frame leaning(float ox, float oy, float oz, float tiltA, float tiltB) {
            double radiansA = Math.toRadians(tiltA);
            double radiansB = Math.toRadians(tiltB);
            float cosA = (float) Math.cos(radiansA);
            float sinA = (float) Math.sin(radiansA);
            float cosB = (float) Math.cos(radiansB);
            float sinB = (float) Math.sin(radiansB);
            // Tilt A turns about the local x axis, then tilt B about the local z axis; both zero
            // gives the upright identity axes, so leaning(o, 0, 0) matches upright(o).
            return new Frame(new float[]{ox, oy, oz},
                    new float[]{cosB, -sinB * cosA, -sinB * sinA},
                    new float[]{sinB, cosB * cosA, cosB * sinA},
                    new float[]{0, -sinA, cosA});
        }

        /** A point at these frame-local offsets, In the act's own coordinates. */
        float[] point(float u, float v, float w) {
            // Maps frame-local (u, v, w) to act coordinates as origin + x*u + y*v + z*w; the axes
            // are not normalised here, so a scaled axis scales the offset.
            return new float[]{o[0] + x[0] * u + y[0] * v + z[0] * w,
                    o[1] + x[1] * u + y[1] * v + z[1] * w,
                    o[2] + x[2] * u + y[2] * v + z[2] * w};
        }

        /** The same frame, Turned about its own vertical axis at a new origin. */
        Frame turned(float ox, float oy, float oz, float angle) {
            double radians = Math.toRadians(angle);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            float[] turnedX = new float[3];
            float[] turnedZ = new float[3];
            for (int i = 0; i < 3; i++) {
                // Rotates x and z about the frame's own y axis, leaving y untouched; an angle of 0
                // keeps the axes and only moves the origin to point(ox, oy, oz).
                turnedX[i] = x[i] * cos - z[i] * sin;
                turnedZ[i] = x[i] * sin + z[i] * cos;
            }
            // The new origin is taken in the old frame's coordinates, so a turned frame follows
            // any lean of its parent.
            return new Frame(point(ox, oy, oz), turnedX, y, turnedZ);
        }
    }

    /** A box between two corners in the frame, drawn with the given face mask and light. */
    private static void box(ArsenalStage stage, Frame frame, float x0, float y0, float z0, float x1,
                            float y1, float z1, class_2680 block, float shade, int faces, int light) {
        // The mesh is laid from the corner at (x0, y0, z1) and grows along +x, +y and toward z0,
        // which is why the third edge is scaled by -(z1 - z0).
        float[] gc = at(stage, frame.point(x0, y0, z1));
        BlockMesh.lay(stage.blocks(), stage.clearBlocks(), BlockMesh.of(block), faces,
                gc[0], gc[1], gc[2],
                way(stage, frame.x, x1 - x0), way(stage, frame.y, y1 - y0), way(stage, frame.z, -(z1 - z0)),
                0xFFFFFF, shade, light);
    }

    private static void box(ArsenalStage stage, Frame frame, float x0, float y0, float z0, float x1,
                            float y1, float z1, class_2680 block, float shade) {
        // Default face mask 63 draws all six faces; the light is packed from block light 12 and
        // sky light 15.
        box(stage, frame, x0, y0, z0, x1, y1, z1, block, shade, 63, class_765.method_23687(12, 15));
    }

    /** A rounded section of the body: a square core and two wider slabs crossing it. */
    private static void hull(ArsenalStage stage, Frame frame, float bottom, float top, float half,
                             float halfX, float halfZ, class_2680 block, float shade) {
        // Three overlapping boxes give an octagon-like cross-section: a square of half width
        // 'half' plus two slabs, halfX by halfZ, one turned a quarter way from the other.
        box(stage, frame, -half, bottom, -half, half, top, half, block, shade);
        box(stage, frame, -halfX, bottom, -halfZ, halfX, top, halfZ, block, shade);
        box(stage, frame, -halfZ, bottom, -halfX, halfZ, top, halfX, block, shade);
    }

    /** The held tool's position and size, on the landing ground. */
    @Override
    public float[] tool(ArsenalStage stage, float time) {
        float[] fs = RocketLaunch.tool(time);
        // The tool's height is measured from the landing ground, so it sits on the terrain there
        // rather than at foot level.
        float[] gc = at(stage, fs[0], landGround + fs[1], fs[2]);
        return new float[]{gc[0], gc[1], gc[2], fs[3]};
    }

    // ---- the things that are there ----

    /** The rocket's frame, lowered with the sinking pad. */
    private Frame rocketFrame(float time) {
        float[] rocket = RocketLaunch.rocket(time);
        // The sink offset is added so the rocket goes down together with the pad in pad().
        return Frame.leaning(rocket[0], padGround + rocket[1] + RocketLaunch.sunk(time), rocket[2], rocket[3], 0.0F);
    }

    private Frame lowerFrame(float[] pose) {
        return Frame.leaning(pose[0], padGround + pose[1], pose[2], pose[3], 0.0F);
    }

    /** The capsule's frame, leaning by both of its tilts above the capsule's ground. */
    private Frame capsuleFrame(float[] pose, float time) {
        return Frame.leaning(pose[0], capsuleGround(time) + pose[1], pose[2], pose[3], pose[4]);
    }

    @Override
    public void events(ArsenalStage stage, float time, float step) {
        float quality = ArsenalStage.quality();
        float[] padGc = at(stage, 0.0F, padGround, 18.0F);
        // Particle calls take world coordinates, so the camera offset that at() takes away is
        // added back.
        double padX = padGc[0] + stage.camX;
        double padY = padGc[1] + stage.camY;
        double padZ = padGc[2] + stage.camZ;

        // ---- dust and debris around the pad while it rises or sinks ----
        boolean building = time > 0.3F && time < 3.3F || time > 26.0F && time < 29.0F;
        // The chance per frame scales with step, giving about 30 particles per second at quality 1
        // whatever the frame rate.
        if (building && stage.random.nextFloat() < step * 30.0F * quality) {
            float px = 0.0F + stage.spread(4.5F);
            // Dust spawns on the pad's front or back edge, 4.3 either side of its centre, at the
            // ground height sampled there.
            float pz = 18.0F + (stage.random.nextBoolean() ? -4.3F : 4.3F);
            float pyGc = ground(stage, px, pz);
            float[] gc = at(stage, px, pyGc, pz);
            stage.dust(gc[0] + stage.camX, gc[1] + stage.camY, gc[2] + stage.camZ,
                    1, 0.6F, 0x90A09080, 0x00706050);
            if (stage.random.nextFloat() < 0.3F) {
                stage.debris(gc[0] + stage.camX, gc[1] + stage.camY, gc[2] + stage.camZ,
                        1, stage.ground, 3.0F, 0.35F, 0.5F);
            }
        }

        // ---- puffs from the rocket's sides while the gantry arm swings ----
        if (time > 4.0F && time < 7.0F && stage.random.nextFloat() < step * 10.0F * quality) {
            Frame rocket = rocketFrame(time);
            float side = stage.random.nextBoolean() ? 1.6F : -1.6F;
            float[] gc = at(stage, rocket.point(side, 6.5F, 0.0F));
            ArsenalStage.Bit s = stage.add(2, gc[0] + stage.camX,
                    gc[1] + stage.camY, gc[2] + stage.camZ);
            s.vx = (float) stage.rightX * side * 1.2F;
            s.vz = (float) stage.rightZ * side * 1.2F;
            s.vy = -0.3F;
            s.drag = 1.2F;
            s.look(1.6F, 0.5F, 2.2F, 0xB0F4F4F4, 0x00E0E0E0);
        }

        // ---- ignition ----
        if (Summoning.passed(stage, time, 7.0F)) {
            stage.blast(padX, padY + 1.0 + 0.3, padZ, 0.5F, 0xFFFFE8B0, 0xFFFF6020);
            stage.sparks(padX, padY + 1.0 + 0.3, padZ, 60, 8.0F, WHITE, FLAME, 0.15F, 0.3F);
        }

        // ---- smoke spreading out over the pad ----
        if (time > 7.0F && time < 11.5F && stage.random.nextFloat() < step * 40.0F * quality) {
            double angle = stage.random.nextDouble() * Math.PI * 2.0;
            ArsenalStage.Bit s = stage.add(2, padX, padY + 1.0 + 0.6, padZ);
            float speed = 4.0F + 5.0F * stage.random.nextFloat();
            s.vx = (float) Math.cos(angle) * speed;
            s.vz = (float) Math.sin(angle) * speed;
            s.vy = 0.6F + stage.random.nextFloat();
            s.drag = 0.9F;
            s.spin = stage.spread(1.0F);
            s.look(3.2F + stage.random.nextFloat(), 1.6F, 5.5F, SMOKE_FROM, SMOKE_TO);
        }

        // ---- the engine exhaust: flame bits and a smoke trail ----
        float[] rocket = RocketLaunch.rocket(time);
        // Exhaust needs both rocket[4] and rocket[5] above 0.05, the same two values multiplied as
        // the flame strength in draw().
        if (rocket[4] > 0.05F && rocket[5] > 0.05F) {
            Frame rocketF = rocketFrame(time);
            // At 13.0 the lower stage separates; from then on the exhaust comes from the upper
            // stage's base at 7.0 rather than the lower bell at -0.9.
            boolean upper = time >= 13.0F;
            float[] gc = at(stage, rocketF.point(0.0F, upper ? 7.0F : -0.9F, 0.0F));
            // Down the exhaust axis: the rocket's up, negated.
            float[] exhaust = way(stage, rocketF.y, -1.0F);
            if (stage.random.nextFloat() < step * 70.0F * quality) {
                ArsenalStage.Bit s = stage.add(0, gc[0] + stage.camX,
                        gc[1] + stage.camY, gc[2] + stage.camZ);
                s.vx = exhaust[0] * 14.0F + stage.spread(1.5F);
                s.vy = exhaust[1] * 14.0F + stage.spread(1.5F);
                s.vz = exhaust[2] * 14.0F + stage.spread(1.5F);
                s.drag = 2.5F;
                float scale = upper ? 0.6F : 1.0F;
                s.look(0.45F, 1.2F * scale, 2.8F * scale, 0xFFFFE8B0, 0x00FF5020);
            }
            // ---- the smoke trail, once the rocket is climbing ----
            if (time > 8.8F && stage.random.nextFloat() < step * 32.0F * quality) {
                ArsenalStage.Bit smoke = stage.add(2,
                        gc[0] + stage.camX + exhaust[0] * 2.0F,
                        gc[1] + stage.camY + exhaust[1] * 2.0F,
                        gc[2] + stage.camZ + exhaust[2] * 2.0F);
                smoke.vx = stage.spread(0.5F);
                smoke.vy = stage.spread(0.3F);
                smoke.vz = stage.spread(0.5F);
                smoke.spin = stage.spread(0.6F);
                float scale = upper ? 0.6F : 1.0F;
                smoke.look(4.5F, 1.4F * scale, 4.5F * scale, SMOKE_FROM, SMOKE_TO);
            }
        }

        // ---- the stage separation ----
        if (Summoning.passed(stage, time, 13.0F)) {
            float[] top = at(stage, rocketFrame(time).point(0.0F, 7.0F, 0.0F));
            stage.blast(top[0] + stage.camX, top[1] + stage.camY, top[2] + stage.camZ, 0.45F, 0xFFFFF0D0, 0xFFFF8040);
            stage.sparks(top[0] + stage.camX, top[1] + stage.camY, top[2] + stage.camZ, 40, 7.0F, WHITE, FLAME, 0.25F, 0.0F);
        }

        // ---- the capsule: release, reentry sparks, chute, landing ----
        float[] capsule = RocketLaunch.capsule(time);
        // capsule() can return null; when it does, no capsule effects run at all.
        if (capsule != null) {
            Frame capsuleF = capsuleFrame(capsule, time);
            float[] nozzle = at(stage, capsuleF.point(0.0F, 1.2F, 0.0F));
            double nozzleX = nozzle[0] + stage.camX;
            double nozzleY = nozzle[1] + stage.camY;
            double nozzleZ = nozzle[2] + stage.camZ;
            if (Summoning.passed(stage, time, 14.4F)) {
                stage.sparks(nozzleX, nozzleY, nozzleZ, 40, 6.0F, WHITE, 0xFFFFD070, 0.3F, 0.0F);
                stage.add(4, nozzleX, nozzleY, nozzleZ)
                        .look(0.5F, 3.0F, 10.0F, 0xFFFFF0D0, 0x00FFA040);
            }
            // Reentry flakes run only until 17.2, the time the chute-opening burst fires.
            if (time < 17.2F && stage.random.nextFloat() < step * 50.0F * quality) {
                ArsenalStage.Bit flake = stage.add(3,
                        nozzleX + stage.spread(0.6F), nozzleY + stage.spread(0.6F), nozzleZ + stage.spread(0.6F));
                flake.gravity = 2.0F;
                flake.look(0.8F, 0.45F, 0.1F, 0xFFFFE0A0, 0x00FF6020);
            }
            // ---- a burst where the parachute opens ----
            if (Summoning.passed(stage, time, 17.2F)) {
                float[] rings = at(stage, capsuleF.point(0.0F, 6.0F, 0.0F));
                stage.sparks(rings[0] + stage.camX, rings[1] + stage.camY, rings[2] + stage.camZ,
                        20, 3.0F, WHITE, 0xFFFFE0C0, 0.12F, 0.0F);
            }
            // ---- the landing: dust, debris of the ground there, and a shockwave ----
            if (Summoning.passed(stage, time, 23.0F)) {
                float[] gc = at(stage, RocketLaunch.LANDING[0], landGround, RocketLaunch.LANDING[1]);
                double bx = gc[0] + stage.camX;
                double by = gc[1] + stage.camY;
                double bz = gc[2] + stage.camZ;
                stage.dust(bx, by, bz, 10, 2.2F, 0xA0B0A898, 0x00807868);
                // The debris takes the block state found at the landing spot, so the pieces match
                // the ground there.
                stage.debris(bx, by, bz, 8, stage.cellStateAt(bx, bz), 4.0F, 0.4F, 1.4F);
                stage.shockwave(bx, by, bz, 5.0F, 0.6F, 0x80D8D0C0);
            }
            // ---- a puff at the hatch as it opens ----
            if (Summoning.passed(stage, time, 23.9F)) {
                // The same point as the hatch opening in capsule() and the hatch light in draw():
                // 0.55 up and 1.6 on the -z side.
                float[] latch = at(stage, capsuleF.point(0.0F, 0.55F, -1.6F));
                stage.dust(latch[0] + stage.camX, latch[1] + stage.camY, latch[2] + stage.camZ,
                        4, 0.3F, 0xB0F4F4F4, 0x00E0E0E0);
            }
        }

        // ---- sparks at the tool as it comes out ----
        if (Summoning.passed(stage, time, 24.3F)) {
            float[] tool = RocketLaunch.tool(time);
            float[] gc = at(stage, tool[0], landGround + tool[1], tool[2]);
            stage.sparks(gc[0] + stage.camX, gc[1] + stage.camY, gc[2] + stage.camZ,
                    30, 4.0F, WHITE, 0xFFFFD070, 0.12F, 0.3F);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float time) {
        float sunk = RocketLaunch.sunk(time);
        // Once the sink offset reaches -18 the pad and the rocket are no longer drawn.
        if (sunk > -17.99F) {
            pad(stage, time, sunk);
        }
        digits(stage, time);
        // ---- the rocket: the lower stage until separation, the upper stage and the capsule on top ----
        float[] rocket = RocketLaunch.rocket(time);
        if (rocket[5] > 0.01F && sunk > -17.99F) {
            Frame rocketF = rocketFrame(time);
            // Before separation the lower stage is drawn on the rocket's frame; after it, lower()
            // gives its own pose.
            if (time < 13.0F) {
                lowerStage(stage, rocketF, 1.0F);
            }
            upperStage(stage, rocketF, rocket[5]);
            if (time < 14.4F) {
                // Until release at 14.4 the capsule is drawn on top of the upper stage, at 11.0,
                // its top, with the hatch closed.
                capsule(stage, rocketF.turned(0.0F, 11.0F, 0.0F, 0.0F), 1.0F, 0.0F);
            }
            // After 13.0 the flame is drawn short from the upper stage's base.
            flame(stage, rocketF, rocket[4] * rocket[5], time, time >= 13.0F);
        }
        // ---- the separated lower stage ----
        float[] lower = RocketLaunch.lower(time);
        if (lower != null && lower[4] > 0.01F) {
            lowerStage(stage, lowerFrame(lower), lower[4]);
        }
        // ---- the released capsule: glow, chute and hatch ----
        float[] capsuleArr = RocketLaunch.capsule(time);
        if (capsuleArr != null && capsuleArr[6] > 0.01F) {
            Frame capsuleF = capsuleFrame(capsuleArr, time);
            capsule(stage, capsuleF, capsuleArr[6], RocketLaunch.hatch(time));
            // ---- the reentry glow, fading out before 17.7 ----
            if (time < 17.7F) {
                // The glow fades over the last 0.8 before 17.7, reaching zero at 17.7.
                float fade = 1.0F - Ease.seg(time, 16.900002F, 17.7F);
                float[] p = at(stage, capsuleF.point(0.0F, 1.5F, 0.0F));
                stage.light(p[0], p[1], p[2], 4.0F, alpha(0xFFFFB060, 0.45F * fade));
            }
            if (capsuleArr[5] > 0.01F) {
                parachute(stage, capsuleF, capsuleArr[5] * capsuleArr[6], time);
            }
            float hatch = RocketLaunch.hatch(time);
            // The hatch light fades between 25.3 and 26.3 and is skipped after that.
            if (hatch > 0.01F && time < 26.3F) {
                // ---- light from the open hatch ----
                float[] p = at(stage, capsuleF.point(0.0F, 0.55F, -1.6F));
                float fade = 1.0F - Ease.seg(time, 25.3F, 26.3F);
                stage.light(p[0], p[1], p[2], 1.8F, alpha(0xFFFFE8B0, 0.5F * Math.min(1.0F, hatch) * fade));
            }
        }
        // ---- the tool at the landing site ----
        toolOut(stage, time);
    }

    // ---- pieces ----

    /** The launch pad with its gantry, lowered by the sink offset. */
    private void pad(ArsenalStage stage, float time, float sunk) {
        Frame pad = Frame.upright(0.0F, padGround + sunk, 18.0F);
        int light = class_765.method_23687(12, 15);
        float top = 1.0F;
        for (int gx = -4; gx < 4; gx++) {
            for (int gz = -4; gz < 4; gz++) {
                // The pad is 8 by 8 cells, gx and gz from -4 to 3; the outer ring alternates the
                // two hazard blocks, and the 2 by 2 cells at the centre are the pit.
                boolean edge = gx == -4 || gx == 3 || gz == -4 || gz == 3;
                boolean pit = gx >= -1 && gx <= 0 && gz >= -1 && gz <= 0;
                // Java's % keeps the sign, so for odd negative sums (gx + gz) % 2 is -1, not 0,
                // and those cells also take HAZARD_B.
                class_2680 face = edge ? ((gx + gz) % 2 == 0 ? HAZARD_A : HAZARD_B)
                        : (pit ? PIT : PAD);
                // The top face always, side faces only on the outer rim.
                box(stage, pad, gx, top - 1.0F, gz, gx + 1, top, gz + 1, face, 1.0F,
                        2
                                | (gz == 3 ? 4 : 0)
                                | (gz == -4 ? 8 : 0)
                                | (gx == -4 ? 16 : 0)
                                | (gx == 3 ? 32 : 0),
                        light);
            }
        }
        // ---- the gantry: a tower column and a swinging arm ----
        for (int i = 0; i < TOWER_TALL; i++) {
            box(stage, pad, -4.1F, top + i, -0.5F, -3.1F, top + i + 1.0F, 0.5F, TOWER, 1.0F, 63, light);
        }
        // The arm swings about the tower line at TOWER_S by up to -100 degrees times arm(time).
        Frame arm = pad.turned(TOWER_S, 0.0F, 0.0F, -100F * RocketLaunch.arm(time));
        for (int i = 0; i < 2; i++) {
            float armX = 0.5F + 0.75F * i;
            box(stage, arm, armX, top + ARM_H, -0.375F, armX + 0.75F, top + ARM_H + 0.75F, 0.375F, TOWER, 1.0F, 63, light);
        }
        // The lamp alternates between full and a quarter as sin(5t) changes sign, a period of
        // about 1.26 time units.
        float flash = Ease.sin(time * 5.0F) > 0.0F ? 1.0F : 0.25F;
        float[] lamp = at(stage, pad.point(TOWER_S, top + TOWER_TALL + 0.3F, 0.0F));
        stage.light(lamp[0], lamp[1], lamp[2], 0.9F, alpha(0xFFFF3020, 0.8F * flash));
        stage.light(lamp[0], lamp[1], lamp[2], 0.25F, alpha(0xFFFFC0B0, flash));
    }

    /** The lower stage, from the engine bell up to 7.0. */
    private static void lowerStage(ArsenalStage stage, Frame frame, float shade) {
        // The bell: the engine block, and the wider mouth below it.
        float nozzle = 0.9F;
        box(stage, frame, -0.8F, -nozzle * 0.6F, -0.8F, 0.8F, 0.0F, 0.8F, ENGINE, shade);
        box(stage, frame, -1.0F, -nozzle, -1.0F, 1.0F, -nozzle * 0.6F, 1.0F, MOUTH, shade);
        float half = 1.5F;
        hull(stage, frame, 0.0F, 1.2F, 1.1F, half, 0.7F, HULL, shade);
        hull(stage, frame, 1.2F, 1.8F, 1.1F, half, 0.7F, STRIPE, shade);
        hull(stage, frame, 1.8F, 5.6F, 1.1F, half, 0.7F, HULL, shade);
        hull(stage, frame, 5.6F, 6.2F, 1.1F, half, 0.7F, STRIPE, shade);
        hull(stage, frame, 6.2F, 7.0F, 1.1F, half, 0.7F, HULL, shade);
        // ---- the fins: two thin slabs on each of the four sides, narrower at the top ----
        float rail = 0.12F;
        // s runs over -1 and 1 only, putting the fins on both sides of each axis; min and max keep
        // each box's corners in order for the negative side.
        for (int s = -1; s <= 1; s += 2) {
            float near = s * half;
            float far = s * (half + 1.0F);
            float mid = s * (half + 0.5F);
            box(stage, frame, Math.min(near, far), 0.0F, -rail, Math.max(near, far), 1.8F, rail, STRIPE, shade);
            box(stage, frame, Math.min(near, mid), 1.8F, -rail, Math.max(near, mid), 2.8F, rail, STRIPE, shade);
            box(stage, frame, -rail, 0.0F, Math.min(near, far), rail, 1.8F, Math.max(near, far), STRIPE, shade);
            box(stage, frame, -rail, 1.8F, Math.min(near, mid), rail, 2.8F, Math.max(near, mid), STRIPE, shade);
        }
    }

    /** The upper stage, from 7.0 up to 11.0. */
    private static void upperStage(ArsenalStage stage, Frame frame, float shade) {
        float half = 1.5F;
        float base = 7.0F; // The interstage at the lower stage's top.
        hull(stage, frame, base, base + 0.5F, 1.1F, half, 0.7F, RING, shade);
        hull(stage, frame, base + 0.5F, base + 2.8F, 1.1F, half, 0.7F, HULL, shade);
        hull(stage, frame, base + 2.8F, base + 3.4F, 1.1F, half, 0.7F, STRIPE, shade);
        hull(stage, frame, base + 3.4F, 11.0F, 1.1F, half, 0.7F, HULL, shade);
    }

    /** The capsule, with its hatch on the frame's -z side. */
    private static void capsule(ArsenalStage stage, Frame frame, float shade, float open) {
        hull(stage, frame, 0.0F, 1.0F, 1.1F, 1.5F, 0.7F, HULL, shade);
        hull(stage, frame, 1.0F, 2.0F, 0.85F, 1.15F, 0.55F, STRIPE, shade);
        hull(stage, frame, 2.0F, 2.8F, 0.6F, 0.8F, 0.4F, HULL, shade);
        box(stage, frame, -0.32F, 2.8F, -0.32F, 0.32F, 3.4F, 0.32F, STRIPE, shade);
        box(stage, frame, -0.1F, 3.4F, -0.1F, 0.1F, 3.7F, 0.1F, RING, shade);
        // ---- the hatch panel, swung about its hinge ----
        Frame hingeF = frame.turned(-0.5F, 0.15F, -1.5F, 110.0F * Math.min(1.1F, open));
        box(stage, hingeF, 0.0F, 0.0F, -0.07F, 1.0F, 0.75F, 0.0F, RING, shade);
        if (open > 0.01F) {
            // The dark opening behind the hatch.
            box(stage, frame, -0.45F, 0.2F, -1.52F, 0.45F, 0.85F, -1.48F, MOUTH, shade);
        }
    }

    /** The engine flame on the nozzle's axis: layered beams and lights. */
    private void flame(ArsenalStage stage, Frame frame, float strength, float time, boolean hot) {
        if (strength <= 0.01F) {
            return;
        }
        float flicker = 0.85F + 0.15F * Ease.sin(time * 31.0F) * Ease.sin(time * 17.0F + 1.0F);
        float base = hot ? 7.0F : -0.9F;
        float scale = hot ? 0.55F : 1.0F;
        // The lower flame grows from 4 to 6.5 long between 8.0 and 10.0; the upper one is 0.55 of
        // that.
        float length = scale * strength * flicker * (4.0F + 2.5F * Ease.seg(time, 8.0F, 10.0F));
        float[] nozzle = at(stage, frame.point(0.0F, base, 0.0F));
        float[] flame = at(stage, frame.point(0.0F, base - length * 0.45F, 0.0F));
        float[] tip = at(stage, frame.point(0.0F, base - length, 0.0F));
        float[] smoke = at(stage, frame.point(0.0F, base - length * 1.5F, 0.0F));
        // Three beams: the body, the fading tail, and the bright core.
        stage.beam(nozzle, tip, 2.2F * scale, alpha(FLAME, 0.6F * strength));
        stage.beam(tip, smoke, 1.6F * scale, alpha(0xFFFF5020, 0.3F * strength));
        stage.beam(nozzle, flame, 1.0F * scale, alpha(0xFFFFF4D0, 0.95F * strength));
        stage.light(nozzle[0], nozzle[1], nozzle[2], 3.2F * scale, alpha(0xFFFFE8B0, 0.8F * strength));
        stage.light(flame[0], flame[1], flame[2], 8.0F * scale, alpha(0xFFFF9A40, 0.3F * strength * flicker));
        // ---- light on the pad from the lower stage's flame, fading as the rocket climbs ----
        float fade = 1.0F - Ease.seg(time, 8.5F, 10.5F);
        // The pad glow comes only from the lower stage's flame and is gone by 10.5.
        if (!hot && fade > 0.01F) {
            float[] over = at(stage, 0.0F, padGround + 1.0F + 0.4F, 18.0F);
            stage.light(over[0], over[1], over[2], 12.0F, alpha(0xFFFFA050, 0.4F * fade * strength * flicker));
        }
    }

    /** The parachute: canopy panels and shroud lines down to the capsule. */
    private void parachute(ArsenalStage stage, Frame frame, float size, float time) {
        float[] cloth = sprite(CLOTH);
        ViewQuads quads = stage.blocks();
        int light = class_765.method_23687(12, 15);
        float span = 3.6F * size;
        float[] crown = frame.point(0.0F, 8.3F, 0.0F);
        // The canopy turns slowly with time.
        float[][] lowRing = new float[9][];
        float[][] highRing = new float[9][];
        for (int i = 0; i <= 8; i++) {
            double angle = Math.PI * 2 * i / 8.0 + time * 0.3F;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            // A dome: an inner ring near the crown, and a wider, lower rim.
            lowRing[i] = new float[]{crown[0] + cosA * span * 0.62F, crown[1] - span * 0.2F, crown[2] + sinA * span * 0.62F};
            // The rim is the full span wide and 0.62 span below the crown; the inner ring is 0.62
            // span wide and 0.2 below.
            highRing[i] = new float[]{crown[0] + cosA * span, crown[1] - span * 0.62F, crown[2] + sinA * span};
        }
        float[] crownView = at(stage, crown);
        for (int i = 0; i < 8; i++) {
            // Alternating panel colours.
            int color = i % 2 == 0 ? 0xFFE03A30 : 0xFFF4F0EA;
            float[] lowA = at(stage, lowRing[i]);
            float[] lowB = at(stage, lowRing[i + 1]);
            float[] highA = at(stage, highRing[i]);
            float[] highB = at(stage, highRing[i + 1]);
            // The crown point is passed twice, so each top panel is a triangle.
            sheet(quads, crownView, lowA, lowB, crownView, cloth, color, light);
            sheet(quads, lowA, highA, highB, lowB, cloth, color, light);
        }
        // ---- the shroud lines: from every other rim point to the capsule's top ----
        float[] attach = at(stage, frame.point(0.0F, 3.5F, 0.0F));
        // Lines go only from the even rim points, four in all.
        for (int i = 0; i < 8; i += 2) {
            line(stage, quads, at(stage, highRing[i]), attach, 0.04F, cloth, 0xFF505050, light);
        }
    }

    /** The block's first quad UVs, or zeros if it has none. */
    private static float[] sprite(class_2680 block) {
        BlockMesh.Shape shape = BlockMesh.of(block);
        float[] uv = new float[8];
        // A block with no quads gives all-zero UVs.
        if (shape.count > 0) {
            System.arraycopy(shape.uvs, 0, uv, 0, 8);
        }
        return uv;
    }

    /** One quad drawn from both sides. */
    private static void sheet(ViewQuads quads, float[] a, float[] b, float[] c, float[] d, float[] uv,
                              int color, int light) {
        quads.corners(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2],
                uv[0], uv[1], uv[2], uv[3], uv[4], uv[5], uv[6], uv[7], color, light);
        // The second quad takes the corners in reverse order, so the sheet shows from both sides.
        quads.corners(d[0], d[1], d[2], c[0], c[1], c[2], b[0], b[1], b[2], a[0], a[1], a[2],
                uv[6], uv[7], uv[4], uv[5], uv[2], uv[3], uv[0], uv[1], color, light);
    }

    /** A line of fixed width from a to b, Faced toward the camera from the midpoint. */
    private static void line(ArsenalStage stage, ViewQuads quads, float[] a, float[] b, float width,
                             float[] uv, int color, int light) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float dz = b[2] - a[2];
        float midX = (a[0] + b[0]) / 2.0F;
        float midY = (a[1] + b[1]) / 2.0F;
        float midZ = (a[2] + b[2]) / 2.0F;
        // The offset is the cross product of the line with its midpoint; positions are
        // camera-relative, so it stands square to both the line and the view toward the camera.
        float crossX = dy * midZ - dz * midY;
        float crossY = dz * midX - dx * midZ;
        float crossZ = dx * midY - dy * midX;
        float length = (float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
        // A line pointing straight at the camera has no width direction and is skipped.
        if (length < 1.0E-6F) {
            return;
        }
        float scale = width / length;
        float offX = crossX * scale;
        float offY = crossY * scale;
        float offZ = crossZ * scale;
        sheet(quads, new float[]{a[0] - offX, a[1] - offY, a[2] - offZ},
                new float[]{b[0] - offX, b[1] - offY, b[2] - offZ},
                new float[]{b[0] + offX, b[1] + offY, b[2] + offZ},
                new float[]{a[0] + offX, a[1] + offY, a[2] + offZ}, uv, color, light);
    }

    /** The countdown digit, drawn as glowing cells in the air. */
    private void digits(ArsenalStage stage, float time) {
        float[] digit = RocketLaunch.digit(time);
        int value = (int) digit[0];
        // Only values 1 to 3 have a row in DIGITS; 0 or less draws nothing.
        if (value <= 0 || digit[1] <= 0.01F) {
            return;
        }
        // Each digit is five rows of three cells; row 0 is the top, set 2 cells above the origin,
        // and column 1 is the centre.
        String[] cells = DIGITS[value - 1];
        float cell = 0.8F;
        float[] origin = RocketLaunch.DIGITS_AT;
        float dotSize = cell * 0.42F * Math.max(0.2F, digit[1]); // Grows with the digit's strength.
        float[] right = way(stage, new float[]{1, 0, 0}, dotSize);
        ViewQuads quads = stage.glowing(ShowEffects.FLAT);
        int core = alpha(0xFFFFB090, Math.min(1.0F, digit[1]));
        int halo = alpha(0xFFFF5030, 0.35F * Math.min(1.0F, digit[1]));
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                if (cells[row].charAt(col) == '1') {
                    float[] gc = at(stage,
                            origin[0] + (col - 1) * cell,
                            padGround + origin[1] + (2 - row) * cell,
                            origin[2]);
                    quads.plane(gc[0], gc[1], gc[2], right[0], right[1], right[2],
                            0.0F, dotSize, 0.0F, core, 15728880);
                    stage.light(gc[0], gc[1], gc[2], cell * 1.3F, halo);
                }
            }
        }
    }

    /** The tool at the landing site, with a soft light under it. */
    private void toolOut(ArsenalStage stage, float time) {
        float shown = RocketLaunch.toolShown(time);
        if (shown <= 0.01F) {
            return;
        }
        float[] tool = RocketLaunch.tool(time);
        float[] gc = at(stage, tool[0], landGround + tool[1], tool[2]);
        stage.light(gc[0], gc[1], gc[2], tool[3] * 0.8F, alpha(0xFFFFE8B0, 0.4F * shown));
        // The item turns to face the camera, plus the tool's own extra turn from tool[4].
        stage.item(41, stage.tool, gc[0], gc[1], gc[2], tool[3] * shown,
                stage.facing() + 180.0F + tool[4], 20.0F, 0.0F, ArsenalGlow.overlay(stage.material, 0.4F));
    }
}
