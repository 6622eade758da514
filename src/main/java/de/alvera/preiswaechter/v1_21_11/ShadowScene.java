package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Disintegration;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_10034;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_572;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * The shadow-warrior finale. He rises out of a dark pit in front of you,
 * attacks a layered barrier between you and him until its last layer breaks,
 * is thrown far out onto the ground, and burns away in a column of fire while
 * the sword he held drops and rises back up.
 */
final class ShadowScene implements Summoning {

    private static final int VIOLET = -6266625;

    private static final int SHIELD = -8857345;
    private static final int GOLD = -16304;
    private static final int FIRE = -38368;
    private static final int WHITE = -1;
    private static final int SMOKE_DARK = -1072428514;

    /** How many seconds one of his leaps takes. */
    private static final float LEAP_TIME = 0.5F;

    private class_572<class_10034> model;
    private final class_10034 state = new class_10034();

    /** Where he is now: his feet, in world coordinates. */
    private double wx;

    private double wy;

    private double wz;
    /** The spot he was summoned at — the pit stays here while he moves. */
    private double bornX;

    private double bornY;

    private double bornZ;
    /** Set the first frame he is moved: where he stands and which way he faces. */
    private boolean placed;

    /** Where he was when his current leap started. */
    private double leapX;

    private double leapY;

    private double leapZ;

    /** When he last leapt; negative when he is not leaping. */
    private float leapStart = -1.0F;
    /** Where the player stood the last time he settled. */
    private double anchorX;

    private double anchorZ;

    /** The heading from you to him when he was placed. */
    private double baseAngle;
    /**
     * The smoothed rig, carried between frames: right arm pitch/yaw/roll, left
     * arm pitch/yaw/roll, right leg, left leg and head pitch, then the body tilt
     * and spin in degrees.
     */
    private final float[] posed = new float[11];

    private float lastPose = -1.0F;
    /** The body tilt and spin the rig settled on this frame. */
    private float tiltNow;

    private float spinNow;

    private float stride;

    private double[] throwFrom;

    private double[] landed;

    /** Where the sword starts once he lets go of it. */
    private double[] toolFrom;

    private double toolGround;

    private LavaCells pool;

    /** The rubble around the crater: position, size, rotations and landing time. */
    private final List<float[]> rubble = new ArrayList<>();

    private final List<class_2680> rubbleBlocks = new ArrayList<>();

    @Override
    public float ahead() {
        return 1.0F;
    }

    @Override
    public float headroom() {
        return 4.0F;
    }

    /**
     * Runs when the final cut comes up: a fresh shadow. Every world decision is
     * made live in {@link #events} / {@link #draw}.
     */
    @Override
    public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        stage.scanCells(52);
        // The model is built once and reused across runs; only the pose and state change each
        // frame.
        if (model == null) {
            model = new class_572<>(
                    class_310.method_1551().method_31974().method_32072(class_5602.field_27638));
        }
        // Forget the old shadow: this one gets summoned again in the new place.
        placed = false;
        leapStart = -1.0F;
        throwFrom = null;
        landed = null;
        toolFrom = null;
        handKnown = false;
        lastPose = -1.0F;
        cracked = -1.0F;
        pool = null;
        rubble.clear();
        rubbleBlocks.clear();
    }

    /**
     * Linear interpolation between two values.
     */
    private static double mix(double from, double to, float t) {
        return from + (to - from) * t;
    }

    /**
     * A color's alpha scaled by {@code by} (0..1).
     */
    private static int alpha(int color, float by) {
        return WorldQuads.mix(color, color, 0.0F, by);
    }

    /**
     * Where the sword is shown: in front of you until he lets go of it, then
     * wherever it falls and rises.
     */
    @Override
    public float[] tool(ArsenalStage stage, float time) {
        if (toolFrom == null) {
            float[] p = stage.view(0.0F, 1.5F, 3.0F);
            return new float[] { p[0], p[1], p[2], 1.0F };
        }
        float[] at = toolAt(stage, time);
        return new float[] { at[0], at[1], at[2], 1.0F };
    }

    /**
     * The player's feet: the camera moved down by the eye height.
     */
    private static double[] you(ArsenalStage stage) {
        class_746 p = class_310.method_1551().field_1724;
        // 1.62 is used as the eye height when there is no player.
        double eyeHeight = p == null ? 1.62 : p.method_5751();
        return new double[] { stage.camX, stage.camY - eyeHeight, stage.camZ };
    }

    /**
     * Which horizontal way the player is looking right now. Used to decide where
     * the shadow appears, so you see him in front of you.
     *
     * @return a unit vector in the XZ plane
     */
    private static float[] look(ArsenalStage stage) {
        Vector3f dir = stage.orientation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
        float len = (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // When you look straight up or down the horizontal part is near zero, so the stage's ahead
        // direction is used instead.
        if (len < 1.0E-4F) {
            return new float[] { (float) stage.aheadX, (float) stage.aheadZ };
        }
        return new float[] { dir.x / len, dir.z / len };
    }

    /**
     * Where the world's ground is under {@code (x, z)}.
     */
    private static double ground(ArsenalStage stage, double x, double z) {
        class_638 level = class_310.method_1551().field_1687;
        // Without a level, the stage's middle height stands in for the ground.
        return level == null ? stage.midY : stage.groundAt(level, x, z);
    }

    /**
     * Moves him and spawns every particle, burst and shockwave of the scene at
     * its moment.
     */
    @Override
    public void events(ArsenalStage stage, float time, float dt) {
        move(stage, time, dt);
        float scale = ArsenalStage.quality();
        // Smoke out of the pit while he rises.
        if (time < 3.1999998F
                && time >= 0.4F
                && stage.random.nextFloat() < dt * 22.0F * scale) {
            stage.dust(bornX, bornY, bornZ, 1, 1.4F, SMOKE_DARK, 537527826);
        }
        if (Disintegration.present(time) && stage.random.nextFloat() < dt * 10.0F * scale) {
            double sy = stage.random.nextFloat() * 2.2 * 1.25;
            ArsenalStage.Bit b = stage.add(2, wx + stage.spread(0.5F), wy + sy,
                    wz + stage.spread(0.5F));
            b.vy = 0.6F + stage.random.nextFloat();
            b.vx = stage.spread(0.3F);
            b.vz = stage.spread(0.3F);
            b.drag = 0.9F;
            b.look(0.9F + stage.random.nextFloat() * 0.6F, 0.2F, 0.6F, 1611926046, 1050648);
        }
        if (Summoning.passed(stage, time, 2.8F)) {
            stage.shockwave(wx, wy, wz, 6.0F, 0.6F, alpha(VIOLET, 0.8F));
        }
        for (int a = 0; a < Disintegration.ATTACKS.length; a++) {
            Disintegration.Attack move = Disintegration.ATTACKS[a];
            // The barrier's flash and sparks come 0.28 s before the attack launches.
            if (Summoning.passed(stage, time, move.launch() - 0.28F)) {
                // The barrier answers a little before contact.
                float[] face = barrierAt(stage, time);
                double mx = face[0] + stage.camX;
                double my = face[1] + stage.camY;
                double mz = face[2] + stage.camZ;
                stage.add(5, mx, my, mz).look(0.4F, 0.6F, 3.4F, -2033409, 7919871);
                stage.sparks(mx, my, mz, 14, 3.0F, -1508609, SHIELD, 0.08F, 0.0F);
            }
            // far() holds this dust back while he is within six blocks, so it does not cover the
            // camera.
            if (Summoning.passed(stage, time, move.launch()) && far(stage)) {
                stage.dust(wx, wy, wz, 3 + (int) (2.0F * move.force()), 1.0F, -1339021274,
                        538974228);
            }
            if (Summoning.passed(stage, time, move.hits())) {
                impact(stage, time, move, a);
            }
            if (Summoning.passed(stage, time, move.landed()) && far(stage)) {
                stage.dust(wx, wy, wz, 4 + (int) (3.0F * move.force()), 1.6F, -1069533136,
                        807936024);
                stage.debris(wx, wy, wz, 3 + (int) (2.0F * move.force()), groundBlock(stage, wx, wy, wz),
                        5.0F, 0.5F, 0.8F);
                stage.shockwave(wx, wy, wz, 2.0F + 1.5F * move.force(), 0.35F,
                        alpha(VIOLET, 0.6F));
            }
        }
        // The breaks: one layer goes at each break time, outermost first.
        for (int b = 0; b < Disintegration.BREAKS.length; b++) {
            if (Summoning.passed(stage, time, Disintegration.BREAKS[b])) {
                // Break b removes layer 4 - b, so the first break takes layer 4, the outermost
                // one, and layer 0 is left for 14.8 s.
                shatter(stage, time, 4 - b, 1.0F);
            }
        }
        // The last layer breaks.
        if (Summoning.passed(stage, time, 14.8F)) {
            shatter(stage, time, 0, 2.5F);
            float[] face = barrierAt(stage, time);
            double wxp = face[0] + stage.camX;
            double wzp = face[2] + stage.camZ;
            stage.shockwave(wxp, ground(stage, wxp, wzp), wzp, 14.0F, 0.7F,
                    alpha(SHIELD, 0.9F));
            stage.dust(wx, wy, wz, 8, 1.5F, -1069533136, 807936024);
        }
        // Dark motes swirl around him while an attack is in the air.
        float[] motion = Disintegration.motion(time);
        int attacking = (int) motion[0];
        int phase = (int) motion[1];
        // Motes swirl only before the final break, while an attack is in flight (phase 1) or in
        // the first 80% of phase 2.
        boolean storming = time < 14.8F
                && attacking < Disintegration.ATTACKS.length
                && (phase == 1 || phase == 2 && motion[2] < 0.8F);
        if (storming && stage.random.nextFloat() < dt * 90.0F * scale) {
            double sy = (0.4 + stage.random.nextFloat() * 1.6) * 1.25;
            ArsenalStage.Bit s = stage.add(0, wx + stage.spread(0.4F), wy + sy,
                    wz + stage.spread(0.4F));
            s.vy = 0.6F;
            s.look(0.35F + stage.random.nextFloat() * 0.2F, 0.5F, 0.15F, -5236688, 3145736);
        }
        if (storming && stage.random.nextFloat() < dt * 28.0F * scale) {
            stage.add(4, wx, wy + 1.375, wz)
                    .look(0.25F, 2.4F, 1.2F, -1873801104, 1049624);
        }
        // The dropped sword hits the ground.
        if (toolFrom != null && Summoning.passed(stage, time, 15.55F)) {
            stage.sparks(toolFrom[0], toolGround + 0.1, toolFrom[2], 10, 3.0F,
                    -8032, -8363968, 0.08F, 0.6F);
        }
        // Smoke trailing him while he is thrown.
        if (time >= 14.8F && time < 16.1F
                && stage.random.nextFloat() < dt * 50.0F * scale) {
            stage.dust(wx, wy + 1.2, wz, 1, 0.6F, SMOKE_DARK, 269092370);
        }
        // The landing: flash, debris, smoke and a shockwave.
        if (landed != null && Summoning.passed(stage, time, 16.1F)) {
            double lx = landed[0];
            double ly = landed[1];
            double lz = landed[2];
            stage.blast(lx, ly + 0.6, lz, 1.1F, -5209857, -13625280);
            stage.debris(lx, ly, lz, 12, groundBlock(stage, lx, ly, lz), 9.0F, 0.9F, 1.2F);
            stage.dust(lx, ly, lz, 10, 2.5F, -1069533136, 807936024);
            stage.shockwave(lx, ly, lz, 10.0F, 0.7F, -4153089);
        }
        // Everything after the landing is keyed off landed, which exists only after the throw has
        // begun.
        if (landed != null) {
            spell(stage, time, dt, scale);
        }
        // Sparks circling the sword while it rises.
        if (toolFrom != null && time >= 29.6F
                && time < 30.8F
                && stage.random.nextFloat() < dt * 70.0F * scale) {
            float[] at = toolAt(stage, time);
            double a = time * 9.0F + stage.random.nextFloat();
            ArsenalStage.Bit spin = stage.add(9, at[0] + stage.camX + Math.cos(a) * 0.7,
                    at[1] + stage.camY - 0.4, at[2] + stage.camZ + Math.sin(a) * 0.7);
            spin.vy = 1.5F;
            spin.look(0.8F, 0.18F, 0.05F, -5984, 16760912);
        }
    }

    /**
     * One layer of the barrier goes: a flash at its spot and shards blown
     * around.
     */
    private void shatter(ArsenalStage stage, float time, int layer, float intensity) {
        float[] s = layerAt(stage, time, layer);
        double sx = s[0] + stage.camX;
        double sy = s[1] + stage.camY;
        double sz = s[2] + stage.camZ;
        stage.sparks(sx, sy, sz, (int) (36.0F * intensity), 9.0F * intensity, -983809,
                SHIELD, 0.2F, 0.1F);
        stage.add(5, sx, sy, sz).look(0.4F, 1.0F, 5.0F * intensity, -983809, 7919871);
        stage.add(4, sx, sy, sz).look(0.3F, 2.0F * intensity, 5.0F * intensity,
                WHITE, 7919871);
        for (int k = 0; k < 18.0F * intensity; k++) {
            ArsenalStage.Bit bit = stage.add(9, sx + stage.spread(1.5F), sy + stage.spread(1.5F),
                    sz + stage.spread(1.5F));
            float[] d = stage.direction();
            bit.vx = d[0] * 6.0F * intensity;
            bit.vy = d[1] * 6.0F * intensity;
            bit.vz = d[2] * 6.0F * intensity;
            bit.gravity = -9.0F;
            bit.look(0.8F, 0.3F, 0.08F, -1508609, 7919871);
        }
    }

    /**
     * One of his attacks meeting the barrier: sparks and flashes at the contact
     * point, a shockwave on the ground, and a crack on the barrier.
     */
    private void impact(ArsenalStage stage, float time, Disintegration.Attack move, int index) {
        float[] p = barrierAt(stage, time);
        double ix = p[0] + stage.camX;
        double iy = p[1] + stage.camY + 0.25;
        double iz = p[2] + stage.camZ;
        float f = move.force();
        stage.sparks(ix, iy, iz, (int) (24.0F + 24.0F * f), 7.0F + 3.0F * f,
                -983809, SHIELD, 0.14F, 0.25F);
        stage.sparks(ix, iy, iz, 10, 5.0F, -12128, -49120, 0.1F, 0.4F);
        stage.add(5, ix, iy, iz).look(0.35F, 0.4F, 2.4F + 1.8F * f, -983809,
                7919871);
        stage.add(5, ix, iy, iz).look(0.6F, 1.0F, 4.0F + 3.0F * f, -5707521,
                7919871);
        stage.add(4, ix, iy, iz).look(0.22F, 1.5F * f, 3.5F * f,
                WHITE, 7919871);
        stage.shockwave(ix, ground(stage, ix, iz), iz, 3.0F + 2.5F * f, 0.45F,
                alpha(SHIELD, 0.8F));
        cracked = time;
        crackForce = f;
        // A fixed seed per attack index keeps the crack's branches the same on every frame of its
        // 0.3 s.
        crackSeed = index * 31 + 7;
    }

    /**
     * When the barrier was last struck; negative before the first hit. The crack
     * shows for 0.3 seconds after it.
     */
    private float cracked = -1.0F;

    /** How hard the crack reaches — the attack's force, frozen at the hit. */
    private float crackForce;

    /** Frozen per crack so it doesn't re-randomize each frame. */
    private int crackSeed;

    /**
     * Everything at the landing spot: the rising spell circles, the falling
     * sparks, the blast with its lava pool and rubble, the fire beam, and his
     * burning away.
     */
    private void spell(ArsenalStage stage, float time, float dt, float scale) {
        double lx = landed[0];
        double ly = landed[1];
        double lz = landed[2];
        // A ring of sparks as each circle opens.
        for (int i = 0; i < 15; i++) {
            // Circle i opens 0.18 s after the one before it: circle 0 at 16.8 s, circle 14 at
            // 19.32 s.
            if (Summoning.passed(stage, time, 16.8F + i * 0.18F)) {
                double y = ly + Disintegration.circleHeight(i);
                for (int k = 0; k < 12; k++) {
                    // 12 sparks, each pi/6 (30 degrees) apart, make a full ring.
                    double a = k * Math.PI / 6.0;
                    float reach = Disintegration.circleRadius(i);
                    stage.add(9, lx + Math.cos(a) * reach, y,
                            lz + Math.sin(a) * reach).look(0.9F, 0.4F, 0.1F, -3920,
                                    16760912);
                }
            }
        }
        // Sparks raining down onto the spot before the blast.
        if (time >= 19.6F && time < 21.0F
                && stage.random.nextFloat() < dt * 60.0F * scale) {
            double a = stage.random.nextDouble() * Math.PI * 2.0;
            float reach = stage.random.nextFloat() * 6.0F;
            ArsenalStage.Bit knife = stage.add(9, lx + Math.cos(a) * reach,
                    ly + 4.0 + stage.random.nextFloat() * 50.0F, lz + Math.sin(a) * reach);
            knife.vy = -12.0F;
            knife.look(1.2F, 0.35F, 0.1F, -3920, 16760912);
        }
        if (Summoning.passed(stage, time, 21.0F)) {
            stage.blast(lx, ly + 1.0, lz, 3.2F, -3904, FIRE);
            stage.shockwave(lx, ly, lz, 34.0F, 1.4F, -20400);
            stage.shockwave(lx, ly, lz, 20.0F, 0.9F, -8032);
            stage.debris(lx, ly, lz, 28, groundBlock(stage, lx, ly, lz), 18.0F, 1.3F, 3.0F);
            stage.debris(lx, ly, lz, 12, class_2246.field_23869.method_9564(), 15.0F, 1.1F, 3.0F);
            pool = LavaCells.pool(stage, lx, lz, 5.5F, 77);
            // The rubble ring around the crater, seeded so it looks the same every time.
            Random rng = new Random(91L);
            class_2680[] pieces = {
                    class_2246.field_23869.method_9564(),
                    class_2246.field_22091.method_9564(),
                    class_2246.field_10092.method_9564(),
                    groundBlock(stage, lx, ly, lz),
                    class_2246.field_29031.method_9564()
            };
            for (int i = 0; i < 46; i++) {
                double a = rng.nextDouble() * Math.PI * 2.0;
                // The rubble lands 9.9 to 14.3 blocks out (11 * 0.9 to 11 * 1.3).
                float reach = 11.0F * (0.9F + 0.4F * rng.nextFloat());
                double px = lx + Math.cos(a) * reach;
                double pz = lz + Math.sin(a) * reach;
                // The layout is x, y, z, size, yaw, pitch, roll and pop-in time; crater reads
                // index 7 as the time, index 3 as the size.
                rubble.add(new float[] { (float) px, (float) ground(stage, px, pz), (float) pz,
                        0.6F + rng.nextFloat() * 1.1F, rng.nextFloat() * 360.0F,
                        rng.nextFloat() * 40.0F - 20.0F, rng.nextFloat() * 40.0F - 20.0F,
                        21.2F + rng.nextFloat() * 1.2F });
                rubbleBlocks.add(pieces[rng.nextInt(pieces.length)]);
            }
        }
        // Embers bursting out of the beam's foot.
        float beam = Disintegration.beam(time);
        if (beam > 0.1F) {
            if (stage.random.nextFloat() < dt * 70.0F * scale * beam) {
                double a = stage.random.nextDouble() * Math.PI * 2.0;
                float reach = 6.5F * Disintegration.beamWidth(time)
                        * (0.6F + stage.random.nextFloat() * 0.6F);
                ArsenalStage.Bit mote = stage.add(0, lx + Math.cos(a) * reach,
                        ly + 0.5 + stage.random.nextFloat() * 2.0F, lz + Math.sin(a) * reach);
                mote.vx = (float) Math.cos(a) * 6.0F;
                mote.vz = (float) Math.sin(a) * 6.0F;
                mote.vy = 3.0F + stage.random.nextFloat() * 4.0F;
                mote.drag = 0.7F;
                mote.look(0.7F + stage.random.nextFloat() * 0.5F, 1.6F, 3.4F, -8032,
                        FIRE);
            }
            if (stage.random.nextFloat() < dt * 25.0F * scale * beam) {
                stage.sparks(lx, ly + 0.5, lz, 6, 14.0F, -3904, FIRE, 0.2F, 0.7F);
            }
        }
        // He burns: embers rise off him, and while he crumbles ash blows away.
        if (Disintegration.present(time) && time >= 21.0F) {
            double eyeBase = wy;
            float drain = Disintegration.embers(time);
            if (stage.random.nextFloat() < dt * 40.0F * scale * drain) {
                ArsenalStage.Bit mote = stage.add(9, wx + stage.spread(0.4F),
                        eyeBase + stage.random.nextFloat() * 2.2 * 1.25, wz + stage.spread(0.4F));
                mote.vy = 1.0F + stage.random.nextFloat();
                mote.look(1.2F, 0.16F, 0.05F, -20384, 16738848);
            }
            float crumble = Disintegration.crumble(time);
            if (crumble > 0.0F && crumble < 1.0F) {
                // The whole-number part of the ash rate, plus one extra bit half the time, so low
                // rates and short frames still give some ash.
                int rain = (int) (dt * 280.0F * scale) + (stage.random.nextFloat() < 0.5F ? 1 : 0);
                // The ash drops from 2.875 blocks (his height at 1.25x) down to 10% of that as he
                // crumbles.
                double height = 2.875 * (1.0 - 0.9 * crumble);
                for (int k = 0; k < rain; k++) {
                    ArsenalStage.Bit dust = stage.add(12, wx + stage.spread(0.5F),
                            eyeBase + stage.random.nextFloat() * height, wz + stage.spread(0.5F));
                    dust.vx = 1.8F + stage.spread(1.0F);
                    dust.vz = 0.6F + stage.spread(1.0F);
                    dust.vy = -0.4F + stage.random.nextFloat() * 1.4F;
                    dust.drag = 0.4F;
                    dust.look(2.2F, 0.3F, 0.12F, -13752284, 1314832);
                }
                if (stage.random.nextFloat() < dt * 30.0F * scale) {
                    ArsenalStage.Bit glow = stage.add(9, wx + stage.spread(0.5F),
                            eyeBase + stage.random.nextFloat() * height, wz + stage.spread(0.5F));
                    glow.vx = 1.5F;
                    glow.vy = 0.8F;
                    glow.look(1.0F, 0.14F, 0.04F, -28608, 16738848);
                }
            }
        }
        // Dust settling around the crater afterwards.
        if (time >= 24.8F && time < 35.0F
                && stage.random.nextFloat() < dt * 14.0F * scale) {
            double a = stage.random.nextDouble() * Math.PI * 2.0;
            float reach = stage.random.nextFloat() * 11.0F;
            stage.dust(lx + Math.cos(a) * reach, ly, lz + Math.sin(a) * reach, 1, 1.5F,
                    -1339021276, 538974224);
        }
    }

    /**
     * Whether he stands more than six blocks from the camera horizontally.
     */
    private boolean far(ArsenalStage stage) {
        double dx = wx - stage.camX;
        double dz = wz - stage.camZ;
        // 36 is six squared, so there is no square root.
        return dx * dx + dz * dz > 36.0;
    }

    /**
     * The block under a point, so the debris matches the ground; the stage's
     * ground block where there is none.
     */
    private class_2680 groundBlock(ArsenalStage stage, double x, double y, double z) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return stage.ground;
        }
        class_2680 below = level
                .method_8320(class_2338.method_49637(x, y - 0.5, z));
        // Air below the point falls back to the stage's ground block, so the debris never uses
        // air.
        return below.method_26215() ? stage.ground : below;
    }

    /**
     * Moves him: places him the first frame, follows you while he fights, and
     * carries him along the throw arc once the barrier breaks.
     */
    private void move(ArsenalStage stage, float time, float dt) {
        double[] fromArena = you(stage);

        // Placed once per setUp: 7 blocks ahead along your horizontal look, on the ground. The
        // pit, anchor and baseAngle all come from this frame.
        if (!placed) {
            float[] look = look(stage);
            wx = fromArena[0] + look[0] * 7.0F;
            wz = fromArena[2] + look[1] * 7.0F;
            wy = ground(stage, wx, wz);
            bornX = wx;
            bornY = wy;
            bornZ = wz;
            anchorX = fromArena[0];
            anchorZ = fromArena[2];
            // atan2(dx, dz) is measured from +Z toward +X; fight uses the same sin/cos order, so
            // side 0 puts him back at this spot.
            baseAngle = Math.atan2(wx - fromArena[0], wz - fromArena[2]);
            placed = true;
        }
        if (time < 14.8F) {
            fight(stage, time, dt, fromArena);
        } else {
            // The throw is fixed on its first frame: the landing spot is 24 blocks further along
            // the line from you through him, and it never moves after that.
            if (throwFrom == null) {
                throwFrom = new double[] { wx, wy, wz };
                double dx = wx - fromArena[0];
                double dz = wz - fromArena[2];
                // The length is at least 0.001, so the direction is still finite if he stands
                // right on top of you.
                double len = Math.max(0.001, Math.hypot(dx, dz));
                double lx = wx + dx / len * 24.0;
                double lz = wz + dz / len * 24.0;
                landed = new double[] { lx, ground(stage, lx, lz), lz };
            }
            float u = Disintegration.thrown(time);
            // Thrown: a high arc away from you to the landing spot.
            wx = mix(throwFrom[0], landed[0], u);
            wz = mix(throwFrom[2], landed[2], u);
            // The arc adds 11 * sin(pi * u) on top of the straight line, so he peaks 11 blocks
            // above it at u = 0.5 and touches it again at u = 0 and u = 1.
            wy = mix(throwFrom[1], landed[1], u) + 11.0 * Math.sin(Math.PI * u);
        }
        // Set once, on the first frame of the throw. Without the grip recorded in warrior, the
        // sword starts 1.75 blocks above his feet.
        if (time >= 14.8F && toolFrom == null) {
            // The sword starts where his hand last held it.
            toolFrom = handKnown ? hand.clone() : new double[] { wx, wy + 1.75, wz };
            toolGround = ground(stage, toolFrom[0], toolFrom[2]);
        }
    }

    /**
     * Where he stands while fighting: at his standoff spot around you during an
     * attack; between attacks he leaps there when you have moved or he is too
     * far off, and walks otherwise.
     */
    private void fight(ArsenalStage stage, float time, float dt, double[] p) {
        boolean fighting = (int) Disintegration.motion(time)[1] != 3;
        float side = Disintegration.side(time);
        double angle = baseAngle + Math.toRadians(side);
        float dis = Disintegration.standoff(time);
        double px = p[0] + Math.sin(angle) * dis;
        double pz = p[2] + Math.cos(angle) * dis;
        // While he rises he starts below the ground.
        float stretch = Disintegration.risen(time);
        if (fighting || time < 2.6F) {
            wx = px;
            // During an attack, or while rising, he is pinned to the standoff spot and the leap
            // state is cleared, so the first idle frame after an attack starts fresh.
            wz = pz;
            // While he rises he sits 3.25 blocks below the ground, scaled by 1 - risen; at risen
            // 0.5 that is 1.625 blocks under the surface.
            wy = ground(stage, px, pz) + Disintegration.lift(time) - 3.25 * (1.0F - stretch);
            leapStart = -1;
            anchorX = p[0];
            anchorZ = p[2];
            return;
        }
        // A leap lasts LEAP_TIME (0.5 s); a leapStart below zero means no leap is under way.
        boolean leaping = leapStart >= 0 && time - leapStart < LEAP_TIME;
        if (!leaping) {
            double drift = Math.hypot(p[0] - anchorX, p[2] - anchorZ);
            double toFoe = Math.hypot(px - wx, pz - wz);
            // A leap starts when you have moved more than 1.5 blocks since he last settled, or his
            // spot is more than 2.5 blocks from him; smaller gaps are walked.
            if (drift > 1.5 || toFoe > 2.5) {
                leapX = wx;
                leapY = wy;
                leapZ = wz;
                leapStart = time;
                leaping = true;
            }
        }
        if (leaping) {
            float f = (time - leapStart) / LEAP_TIME;
            // Longer leaps go higher.
            double flight = Math.hypot(px - leapX, pz - leapZ);
            wx = mix(leapX, px, f);
            wz = mix(leapZ, pz, f);
            // The height blends from the start height to the ground under him, plus a hop of 1.3 +
            // 0.18 per block of flight, e.g. 1.3 + 0.18 * 5 = 2.2 blocks for a 5-block leap,
            // peaking at f = 0.5.
            wy = mix(leapY, ground(stage, wx, wz), f)
                    + (1.3 + 0.18 * flight) * Math.sin(Math.PI * f);
            // Checked one frame ahead so the anchor moves and the landing dust falls on the last
            // frame of the leap, not the frame after it.
            if (time - leapStart + dt >= LEAP_TIME) {
                anchorX = p[0];
                anchorZ = p[2];
                if (far(stage)) {
                    stage.dust(wx, wy, wz, 4, 1.0F, SMOKE_DARK, 537527826);
                }
            }
            return;
        }
        // Walking toward the spot, at most 14 blocks per second.
        double dx = px - wx;
        double dz = pz - wz;
        double len = Math.hypot(dx, dz);
        // The step never overshoots the spot: at 14 blocks per second and dt = 0.05 it is at most
        // 0.7 blocks.
        double step = Math.min(len, 14.0F * dt);
        // Below this length the direction is undefined, so he stays put instead of dividing by
        // nearly zero.
        if (len > 1.0E-4) {
            wx += dx / len * step;
            wz += dz / len * step;
        }
        // The legs swing with the distance covered.
        stride += (float) step * 1.7F;
        wy = ground(stage, wx, wz);
    }

    @Override
    public void draw(ArsenalStage stage, float time) {
        shadowPit(stage, time);

        warrior(stage, time);
        barrier(stage, time);
        lightning(stage, time);
        ashes(stage, time);
        if (landed != null) {
            circles(stage, time);
            beam(stage, time);
            crater(stage, time);
        }
        yours(stage, time);
    }

    /**
     * The pit he rises from: a dark pool on the ground with a turning violet
     * circle in it.
     */
    private void shadowPit(ArsenalStage stage, float time) {
        // The pit fades in from 0.4 to 1.0 s and out from 2.6 to 3.8 s.
        float showing = Ease.window(time, 0.4F, 1.0F, 2.6F, 3.8F);
        if (showing <= 0.01F) {
            return;
        }
        float x = (float) (bornX - stage.camX);
        float y = (float) (bornY - stage.camY) + 0.04F;
        float z = (float) (bornZ - stage.camZ);
        WorldQuads.ground(stage.shaded(ShowEffects.SOFT), x, y, z, 3.2F * showing,
                alpha(-16449016, 0.95F * showing));
        ViewQuads marks = stage.glowing(BigTextures.MAGIC);
        float spin = time * 2.4F;
        float reach = 2.2F * showing;
        marks.plane(x, y + 0.03F, z, (float) Math.cos(spin) * reach, 0.0F,
                (float) Math.sin(spin) * reach, -(float) Math.sin(spin) * reach, 0.0F,
                (float) Math.cos(spin) * reach, alpha(VIOLET, 0.55F * showing), 0xF000F0);
        stage.light(x, y + 0.6F, z, 3.5F * showing, alpha(VIOLET, 0.35F * showing));
    }

    /**
     * The warrior: the humanoid model with the shadow skin and its glowing
     * layer, the sword in his right hand while he fights, and the lights of his
     * eyes and chest.
     */
    private void warrior(ArsenalStage stage, float time) {
        if (!placed || !Disintegration.present(time)) {
            return;
        }
        double[] eye = you(stage);
        class_572<class_10034> m = model;
        // The model's age runs at 20 ticks a second, matching game ticks.
        state.field_53328 = time * 20.0F;
        state.field_61820 = 0xF000F0; // full brightness
        m.method_17087(state);
        pose(time);
        float tilt = tiltNow;
        // His model is drawn at 1.25x.
        float scale = 1.25F;
        // He always faces you.
        float yaw = (float) Math.toDegrees(Math.atan2(eye[0] - wx, eye[2] - wz));
        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416((float) (wx - stage.camX), (float) (wy - stage.camY), (float) (wz - stage.camZ));
        pose.method_22907(class_7833.field_40716.rotationDegrees(yaw + 180.0F + spinNow));
        // The crumble squashes him downward from his feet, to 5% of his height at crumble 1.
        pose.method_22905(1.0F, 1.0F - 0.95F * Disintegration.crumble(time), 1.0F);
        // Tilt about the hips.
        float pivot = 0.9F * scale;
        pose.method_46416(0.0F, pivot, 0.0F);
        pose.method_22907(class_7833.field_40714.rotationDegrees(tilt));
        pose.method_46416(0.0F, -pivot, 0.0F);
        pose.method_22905(scale, scale, scale);
        // Entity models are built upside down.
        pose.method_22905(-1.0F, -1.0F, 1.0F);
        // After the flip, this offset lines the model's feet up with the ground.
        pose.method_46416(0.0F, -1.501F, 0.0F);
        // Once he is charred, the glow layer fades with the embers.
        int alpha = (Disintegration.charred(time) > 0.5F) ? alpha(WHITE, Disintegration.embers(time))
                : WHITE;
        stage.collector.method_73483(pose, class_12249.method_75994(
                (Disintegration.charred(time) > 0.5F) ? BigTextures.SHADOW_BURNT : BigTextures.SHADOW),
                (pe, buf) -> m.method_62100(stack(pe), buf, 0xF000F0,
                        class_4608.field_21444, WHITE));
        stage.collector.method_73483(pose, class_12249.method_76014(
                (Disintegration.charred(time) > 0.5F) ? BigTextures.SHADOW_BURNT_GLOW : BigTextures.SHADOW_GLOW),
                (pe, buf) -> m.method_62100(stack(pe), buf, 0xF000F0,
                        class_4608.field_21444, alpha));
        if (time < 14.8F) {
            // The sword in his right hand; its grip is remembered for the throw.
            pose.method_22903();
            m.method_72852(state, class_1306.field_6183, pose);
            pose.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            pose.method_46416(0.0625F, 0.125F, -0.625F);
            stage.held(20, stage.tool, pose, true);
            // The grip is read off the full pose stack after the hand transform, then made a world
            // position by adding the camera back.
            Vector3f grip = pose.method_23760().method_23761().transformPosition(new Vector3f());
            hand[0] = grip.x + stage.camX;
            hand[1] = grip.y + stage.camY;
            hand[2] = grip.z + stage.camZ;
            handKnown = true;
            pose.method_22909();
        }
        // His eyes burn brighter while an attack is under way.
        float engaged = time < 14.8F
                && Disintegration.motion(time)[0] < Disintegration.ATTACKS.length
                && (Disintegration.motion(time)[1] < 2.0F || Disintegration.clashing(time)) ? 1.0F : 0.0F;
        for (int i : new int[] { -1, 1 }) {
            Vector3f e = pose.method_23760().method_23761().transformPosition(
                    new Vector3f(i * 2 / 16.0F, -0.28125F, -0.26875F));
            if (Disintegration.charred(time) > 0.5F) {
                stage.light(e.x, e.y, e.z, 0.3F * scale,
                        alpha(-28608, 0.6F * Disintegration.embers(time)));
            } else {
                stage.light(e.x, e.y, e.z, (0.35F + 0.45F * engaged) * scale, alpha(-50656, 0.9F));
            }
        }
        if (engaged > 0.0F) {
            Vector3f chest = pose.method_23760().method_23761()
                    .transformPosition(new Vector3f(0.0F, -0.25F, 0.0F));
            stage.light(chest.x, chest.y, chest.z, 1.4F * scale, alpha(-57328, 0.35F));
        }
        pose.method_22909();
    }

    /**
     * A fresh pose stack holding a copy of the given entry's matrices.
     */
    private static class_4587 stack(class_4587.class_4665 entry) {
        class_4587 s = new class_4587();
        s.method_23760().method_23761().set(entry.method_23761());
        s.method_23760().method_23762().set(entry.method_23762());
        return s;
    }

    /**
     * Eases the rig toward this frame's target pose and writes it onto the
     * model. A jump back in time, or the first frame, snaps straight to it.
     */
    private void pose(float time) {
        float[] f = targetPose(time);
        // A time earlier than the last one (a seek backward) or the first frame snaps straight to
        // the target instead of easing.
        boolean fresh = lastPose < 0 || time < lastPose;
        // The step is capped at 0.1 s, so a long pause does not overshoot the easing.
        float dt = fresh ? 1.0F : Math.min(0.1F, time - lastPose);
        lastPose = time;
        // Frame-rate independent easing: 1 - e^(-26 dt) covers about 73% of the gap in 0.05 s.
        float pLinear = fresh ? 1.0F : 1.0F - (float) Math.exp(-dt * 26.0F);
        float pAngle = fresh ? 1.0F : 1.0F - (float) Math.exp(-dt * 34.0F);
        for (int i = 0; i < 9; i++) {
            posed[i] += (f[i] - posed[i]) * pLinear;
        }
        // Tilt and spin are degrees: ease along the shorter way round.
        for (int i = 9; i < 11; i++) {
            float d = f[i] - posed[i];
            // The difference is wrapped into about -180..180, so going from 350 to 10 degrees
            // turns +20, not -340.
            d -= 360 * Math.round(d / 360.0F);
            posed[i] += d * pAngle;
            // The stored angle is kept near -180..180, so it does not grow through repeated spins.
            posed[i] -= 360 * Math.round(posed[i] / 360.0F);
        }
        model.field_3401.field_3654 = posed[0];
        model.field_3401.field_3675 = posed[1];
        model.field_3401.field_3674 = posed[2];
        model.field_27433.field_3654 = posed[3];
        model.field_27433.field_3675 = posed[4];
        model.field_27433.field_3674 = posed[5];
        model.field_3392.field_3654 = posed[6];
        model.field_3397.field_3654 = posed[7];
        model.field_3398.field_3654 = posed[8];
        this.tiltNow = posed[9];
        this.spinNow = posed[10];
    }

    /**
     * His pose as a function of time alone, in the order of {@link #posed}.
     */
    private float[] targetPose(float time) {
        float walk = (float) Math.sin(stride);
        float sway = 0.09F * Ease.sin(time * 23.0F);
        float[] p = { -1.1F + sway, 0.25F, 0.15F, -0.55F - sway, 0.0F, -0.35F,
                0.4F + 0.45F * walk, -0.45F - 0.45F * walk, 0.3F, -12.0F + 3.0F * Ease.sin(time * 2.2F), 0.0F };
        // Rising out of the pit: standing still, head bowed until he is up.
        if (time < 2.6F) {
            float up = Disintegration.risen(time);
            // While he rises only the head moves, from 0.5 bowed to level as risen reaches 1.
            return new float[] { -0.2F, 0, 0.05F, -0.2F, 0, -0.05F, 0, 0, 0.5F * (1.0F - up), 0, 0 };
        }
        float[] motion = Disintegration.motion(time);
        int turn = (int) motion[0];
        int move = (int) motion[1];
        float f = motion[2];
        // Arms spread once as he arrives.
        float guard = Ease.window(time, 2.6F, 2.8F, 3.3F, 3.6F);
        if (guard > 0.0F) {
            p[2] = 0.15F + 1.0F * guard;
            p[5] = -0.35F - 1.0F * guard;
            p[8] = 0.3F - 0.9F * guard;
            p[9] = -12.0F + 20.0F * guard;
        }
        if (time < 14.8F && turn < Disintegration.ATTACKS.length) {
            Disintegration.Attack attack = Disintegration.ATTACKS[turn];
            switch (move) {
                case 0 -> gather(attack.kind(), p);
                case 1 -> fly(attack.kind(), f, time, p);
                case 2 -> {
                    if (attack == Disintegration.last()) {
                        clash(time, p);
                    } else {
                        hurled(attack, f, time, p);
                    }
                }
                default -> {
                }
            }
        }
        // Thrown: flailing and tumbling.
        if (time >= 14.8F && time < 16.1F) {
            float w = Disintegration.thrown(time);
            p[0] = -2.6F + 0.8F * Ease.sin(time * 11.0F);

            p[3] = -2.2F + 0.8F * Ease.sin(time * 9.0F + 1.0F);
            p[2] = 0.6F;
            p[5] = -0.6F;
            p[6] = 0.6F * Ease.sin(time * 10.0F);

            p[7] = -0.6F * Ease.sin(time * 10.0F);
            // While thrown he tilts from 30 degrees forward through 470 more, a bit over one
            // tumble.
            p[9] = 30.0F + 470.0F * w;
        }
        // Landed: lying on his back, then standing back up as he crumbles.
        if (time >= 16.1F) {
            float hit = 0.25F * Ease.window(time, 17.300001F,
                    18.300001F, 20.2F, 21.0F);
            float[] go = { -0.3F, 0, 1.1F + 0.1F * Ease.sin(time * 13.0F), -0.3F, 0,
                    -1.1F, 0.2F, -0.15F, -0.4F * hit, 90.0F - 25.0F * hit, 0 };
            float crumble = Disintegration.crumble(time);
            float[] knocked = { 0.25F, 0, 0.45F - 0.3F * crumble, 0.25F, 0, -0.45F + 0.3F * crumble,
                    0.05F, -0.05F, -0.5F + 0.9F * crumble,
                    6.0F - 14.0F * crumble, 0 };
            float stand = Disintegration.stands(time);
            p = new float[11];
            for (int i = 0; i < p.length; i++) {
                p[i] = Ease.mix(go[i], knocked[i], stand);
            }
        }
        return p;
    }

    /**
     * The last attack: both arms pushed up against the barrier, the body
     * rocking back at each break.
     */
    private static void clash(float time, float[] p) {
        float hits = 0;
        for (float b : Disintegration.BREAKS) {
            hits += Ease.impulse(time, b, 1.0F, 0.12F);
        }
        p[0] = -2.6F + 0.12F * Ease.sin(time * 31.0F);
        p[1] = 0.1F;
        p[2] = 0.1F;
        p[3] = -2.3F + 0.12F * Ease.sin(time * 29.0F + 1.0F);
        p[4] = -0.3F;
        p[5] = -0.1F;
        p[6] = 0.6F;
        p[7] = 0.95F;
        p[8] = 0.2F;
        p[9] = -35.0F - 12.0F * hits;
    }

    /**
     * The wind-up before an attack, per attack kind.
     */
    private static void gather(int kind, float[] p) {
        switch (kind) {
            case 1 -> {
                p[0] = -1.5F;
                p[1] = 1.5F;
                p[2] = 0.3F;
                p[3] = -0.8F;
                p[9] = -20.0F;
                p[10] = -45.0F;
            }
            case 3, 4 -> {
                p[0] = 0.55F;
                p[1] = 0.35F;
                p[3] = -1.3F;
                p[9] = -32.0F;
            }
            default -> {
                p[0] = -2.9F;
                p[1] = 0.2F;
                p[3] = 0.5F;
                p[9] = -28.0F;
            }
        }
        p[6] = -0.8F;
        p[7] = 0.85F;
        p[8] = 0.35F;
    }

    /**
     * The attack itself, per attack kind.
     */
    private static void fly(int kind, float f, float time, float[] p) {
        float e = Ease.inCubic(Ease.seg(f, 0.65F, 1.0F));
        switch (kind) {
            case 1 -> {
                p[0] = -1.55F;
                p[1] = Ease.mix(1.5F, -1.4F, e);
                p[2] = 0.5F;
                p[3] = -1.2F;
                p[5] = -0.8F;
                p[6] = 0.4F;
                p[7] = -0.4F;
                p[9] = -15.0F;
                p[10] = -45.0F + 405.0F * Ease.inOutSine(f); // one full spin over the attack
            }
            case 3 -> {
                p[0] = Ease.mix(0.4F, -2.3F, e);
                p[3] = 0.6F;
                p[6] = -0.6F;
                p[7] = 0.9F;
                p[9] = -40.0F;
            }
            case 4 -> {
                p[0] = -2.5F;
                p[1] = 0.0F;
                p[3] = 0.5F;
                p[6] = 0.5F;
                p[7] = 1.1F;
                p[9] = -55.0F;
            }
            default -> {
                p[0] = Ease.mix(-3.05F, -0.25F, e);
                p[1] = 0.1F;
                p[3] = Ease.mix(-2.2F, -0.7F, e);
                p[6] = f < 0.8F ? -1.1F : 0.2F;
                p[7] = f < 0.8F ? -0.6F : -0.2F;
                p[8] = 0.2F;
                p[9] = -20.0F + 10.0F * f - 20.0F * e;
            }
        }
    }

    /**
     * Knocked back after an attack: the big ones send him spinning, the small
     * ones only lean him back.
     */
    private static void hurled(Disintegration.Attack attack, float f, float time, float[] p) {
        // The first 0.06 s of the knock-back are skipped, as a fraction of backTime.
        float cast = Ease.seg(f, 0.06F / attack.backTime(), 1.0F);

        // Only attacks whose back value exceeds 9.4 get the full spin; the rest just lean back.
        if (attack.back() - 3.4F > 6.0F) {
            float turn = Ease.outCubic(Ease.seg(cast, 0.0F, 0.85F));
            p[0] = -2.6F + 0.6F * Ease.sin(time * 13.0F);
            p[3] = -2.3F + 0.6F * Ease.sin(time * 11.0F + 1.0F);
            p[2] = 0.7F;
            p[5] = -0.7F;
            p[6] = 0.7F * Ease.sin(time * 9.0F);
            p[7] = -0.7F * Ease.sin(time * 9.0F);

            p[9] = -10.0F + 360.0F * turn;
        } else {
            p[2] = 0.8F;
            p[5] = -0.8F;
            p[9] = 18.0F * (1 - cast);
        }
        if (cast > 0.85F) {
            p[2] = 0.9F;
            p[5] = -0.9F;
            p[6] = -0.6F;
            p[7] = 0.7F;
            p[9] = -22.0F;
        }
    }

    /**
     * The barrier between you and him: its layers, the light it throws, and a
     * short crack after each hit.
     */
    private void barrier(ArsenalStage stage, float time) {
        float up = Disintegration.barrierUp(time);
        if (up <= 0.01F || !placed) {
            return;
        }
        // The hits make it bulge, each by its own attack's force.
        float flare = Disintegration.barrier(time);
        Disintegration.Attack current = Disintegration.struck(time);
        float struck = current == null ? 0.0F : current.force();
        float bow = current == null ? 0.0F : Ease.window(time, current.hits() - 0.05F, current.hits(),
                current.hits() + 0.12F, current.hits() + 0.55F);
        float[] axis = across(stage);
        float radius = (2.2F + 0.25F * struck * bow) * up;
        // Far layers first.
        for (int i = Disintegration.layers(time) - 1; i >= 0; i--) {
            float[] at = layerAt(stage, time, i);
            at[0] += axis[0] * 0.22F * i;
            at[1] += 0.14F * i;
            at[2] += axis[1] * 0.22F * i;
            shieldLayer(stage, at, axis, radius * (1.0F + 0.08F * i), time, flare, i);
        }
        float[] core = layerAt(stage, time, 0);
        stage.light(core[0], core[1], core[2], 3.0F * (1.0F + struck * bow) * up,
                alpha(SHIELD, 0.4F * flare));
        float sinceCrack = time - cracked;
        // The crack shows only for 0.3 s after the last hit; cracked is negative before any hit,
        // which hides it.
        if (cracked >= 0 && sinceCrack >= 0 && sinceCrack < 0.3F) {
            float fade = 1.0F - sinceCrack / 0.3F;
            Random rng = new Random(crackSeed);
            float[] from = { core[0], core[1] + 0.25F, core[2] };
            // 3 to 5 branches: 3 plus 2 * force, rounded.
            for (int my = 0; my < 3 + Math.round(2.0F * crackForce); my++) {
                double a = rng.nextDouble() * Math.PI * 2.0;
                float reach = radius * (0.75F + 0.25F * rng.nextFloat());
                stage.lightning(from, new float[] { from[0] + axis[0] * (float) Math.cos(a) * reach,
                        from[1] + (float) Math.sin(a) * reach,
                        from[2] + axis[1] * (float) Math.cos(a) * reach }, crackSeed * 13L + my, 0.035F * crackForce,
                        alpha(WHITE, fade), alpha(SHIELD, 0.6F * fade));
            }
        }
    }

    /**
     * One barrier layer: the hex fill, two mandalas turning opposite ways, a
     * glow ring, and runes around it.
     */
    private void shieldLayer(ArsenalStage stage, float[] at, float[] axis, float radius, float time, float flare,
            int i) {
        float spin = time * (0.7F + 0.25F * i) * ((i % 2 == 0) ? 1 : -1);
        // The tint runs from SHIELD at layer 0 to the other color at layer 4.
        int color = WorldQuads.mix(SHIELD, -5213953, i / 4.0F, 1.0F);
        face(stage.glowing(BigTextures.HEX), at, axis, radius, spin * 0.2F,
                alpha(color, 0.12F + 0.35F * flare));
        face(stage.glowing(BigTextures.MANDALA), at, axis, radius, spin,
                alpha(WorldQuads.mix(-4656897, -2576129, i / 4.0F, 1.0F), 0.35F + 0.65F * flare));
        face(stage.glowing(BigTextures.MANDALA), at, axis, radius * 0.5F,
                -2.2F * spin, alpha(WHITE, 0.25F + 0.6F * flare));
        face(stage.glowing(ShowEffects.CIRCLE), at, axis, radius * 1.03F, 0.0F,
                alpha(color, 0.25F * flare));
        for (int r = 0; r < 10; r++) {
            double a = spin * 0.6F + r * Math.PI / 5.0;
            float reach = radius * 1.12F;
            stage.glow(
                    ShowEffects.RUNES[(r * 5 + i) % ShowEffects.RUNES.length],
                    at[0] + axis[0] * (float) Math.cos(a) * reach,
                    at[1] + (float) Math.sin(a) * reach,
                    at[2] + axis[1] * (float) Math.cos(a) * reach,
                    0.16F * radius / 2.2F, 0.0F, alpha(SHIELD, 0.5F + 0.5F * flare));
        }
    }

    /**
     * A {@code size × size} upright quad at {@code at}, spanned by {@code axis}
     * and the vertical, turned by {@code angle}; drawn from both sides.
     */
    private static void face(ViewQuads into, float[] at, float[] axis, float size, float angle, int color) {
        float cx = (float) Math.cos(angle) * size;
        float cy = (float) Math.sin(angle) * size;
        for (int side : new int[] { -1, 1 }) {
            // Drawn twice, with the second edge flipped, so the quad shows from both sides.
            into.plane(at[0], at[1], at[2], axis[0] * cx, cy, axis[1] * cx, -axis[0] * cy * side, cx * side,
                    -axis[1] * cy * side, color, 0xF000F0);
        }
    }

    /**
     * The point of one barrier layer: each layer further out toward him, and
     * the whole barrier pushed back as the fight goes on.
     */
    private float[] layerAt(ArsenalStage stage, float time, int i) {
        float[] at = barrierAt(stage, time);
        float[] axis = across(stage);
        // Layer i sits 0.32 * i further toward him, minus how far the fight has pushed the barrier
        // back.
        float push = i * 0.32F - Disintegration.push(time);
        at[0] += axis[1] * push;
        at[2] -= axis[0] * push;
        return at;
    }

    /**
     * The point the barrier is raised at, relative to the camera: a little in
     * front of you toward him.
     */
    private float[] barrierAt(ArsenalStage stage, float time) {
        double[] p = you(stage);
        double dx = wx - p[0];
        double dz = wz - p[2];
        double len = Math.max(0.001, Math.hypot(dx, dz));
        // 2.6 blocks from your feet toward him; the length is at least 0.001 so the direction
        // stays finite when he is on top of you.
        return new float[] { (float) (dx / len * 2.6F), 0.05F, (float) (dz / len * 2.6F) };
    }

    /**
     * Sideways to the direction from you to him (XZ): the barrier's plane.
     */
    private float[] across(ArsenalStage stage) {
        double[] p = you(stage);
        double dx = wx - p[0];
        double dz = wz - p[2];
        double len = Math.max(0.001, Math.hypot(dx, dz));
        // A 90-degree turn of the you-to-him direction in XZ, the horizontal span of the barrier.
        return new float[] { (float) (-dz / len), (float) (dx / len) };
    }

    /**
     * The sword hand's last position in the world while he held it.
     */
    private final double[] hand = new double[3];

    private boolean handKnown;

    /**
     * Lightning from your hand to the barrier and between its layers during the
     * clash, and from the barrier to him as it breaks.
     */
    private void lightning(ArsenalStage stage, float time) {
        if (!placed) {
            return;
        }
        // The seed changes about 14 times a second, so the bolts re-form at that rate and hold
        // steady in between.
        long seed = (long) (time * 14.0F); // re-crackle ~14×/s
        if (Disintegration.clashing(time)) {
            Vector3f blade = stage.hand();
            float[] from = { blade.x, blade.y + 0.05F, blade.z };
            float[] meet = layerAt(stage, time, 0);
            for (int branch = 0; branch < 2; branch++) {
                stage.lightning(from,
                        meet, seed * 7L + branch, 0.03F, alpha(-1508609, 0.9F), alpha(SHIELD, 0.5F));
            }
            int layers = Disintegration.layers(time);
            float[] axis = across(stage);
            Random forks = new Random(seed);
            // One bolt joins each pair of standing layers, so with one layer or none this loop
            // draws nothing.
            for (int i = 0; i + 1 < layers; i++) {
                float[] a = layerAt(stage, time, i);
                float[] b = layerAt(stage, time, i + 1);
                double ang = forks.nextDouble() * Math.PI * 2.0;
                float reach = 1.4F + forks.nextFloat() * 0.6F;
                float ox = axis[0] * (float) Math.cos(ang) * reach;
                float oy = (float) Math.sin(ang) * reach;
                float oz = axis[1] * (float) Math.cos(ang) * reach;
                stage.lightning(new float[] { a[0] + ox, a[1] + oy, a[2] + oz },
                        new float[] { b[0] + ox, b[1] + oy, b[2] + oz }, seed * 11L + i, 0.025F, alpha(WHITE, 0.8F),
                        alpha(SHIELD, 0.4F));
            }
        }
        // The bolts from the barrier to him fade out over 0.3 s after the last break.
        float fade = 1.0F - Ease.seg(time, 14.8F, 15.1F);
        if (time >= 14.8F && fade > 0.0F) {
            float[] from = layerAt(stage, time, 0);
            float[] to = { (float) (wx - stage.camX), (float) (wy - stage.camY) + 1.2F, (float) (wz - stage.camZ) };
            for (int branch = 0; branch < 6; branch++) {
                stage.lightning(from, to, seed * 5L + branch, 0.05F * fade, alpha(WHITE, fade),
                        alpha(SHIELD, 0.6F * fade));
            }
        }
    }

    /**
     * A patch of ashes at the landing spot once he is gone.
     */
    private void ashes(ArsenalStage stage, float time) {
        if (landed == null || time < 28.3F) {
            return;
        }
        float burn = Ease.seg(time, 28.3F, 29.3F)
                * (1.0F - Ease.seg(time, 34.8F, 36.0F));
        float ax = (float) (landed[0] - stage.camX);
        float ay = (float) (landed[1] - stage.camY);
        float az = (float) (landed[2] - stage.camZ);
        ViewQuads shaded = stage.shaded(ShowEffects.SOFT);
        WorldQuads.ground(shaded, ax, ay + 0.09F, az, 1.4F * burn, alpha(-11910080, 0.9F * burn));
        WorldQuads.ground(shaded, ax, ay + 0.10F, az, 0.8F * burn, alpha(-9805222, 0.9F * burn));
    }

    /**
     * The golden spell circles stacked over the landing spot, and a faint column
     * through them.
     */
    private void circles(ArsenalStage stage, float time) {
        float charge = Disintegration.charge(time);
        float ax = (float) (landed[0] - stage.camX);
        float ay = (float) (landed[1] - stage.camY);
        float az = (float) (landed[2] - stage.camZ);
        ViewQuads quads = stage.glowing(BigTextures.MAGIC);
        ViewQuads glow = stage.glowing(ShowEffects.SOFT);
        // The circles lie flat, oriented by the direction from the spot to the camera.
        float yaw = 0.0F;
        float outX = -ax;
        float outZ = -az;
        float len = (float) Math.max(0.001, Math.sqrt(outX * outX + outZ * outZ));
        outX /= len;
        outZ /= len;
        float rightX = -outZ;
        float rightZ = outX;
        float cosist = (float) Math.cos(yaw);
        // With yaw fixed at 0, up is just the horizontal out direction, so the circles lie flat.
        float sinist = -(float) Math.sin(yaw);
        float upX = outX * cosist;
        float upY = sinist;
        float upZ = outZ * cosist;
        float top = 0.0F;
        for (int i = 0; i < 15; i++) {
            float appearI = Disintegration.circle(i, time);
            if (appearI <= 0.01F) {
                continue;
            }
            float size = Disintegration.circleRadius(i) * appearI;
            float height = ay + Disintegration.circleHeight(i);
            top = Math.max(top, Disintegration.circleHeight(i));
            float spin = time * (0.3F + 0.06F * i) * ((i % 2 == 0) ? 1 : -1);
            float cx = (float) Math.cos(spin) * size;
            float cy = (float) Math.sin(spin) * size;
            int tint = alpha(
                    (i % 2 == 0) ? GOLD : -24528,
                    Math.min(1.0F, 0.55F + 0.45F * charge));
            for (int ring = 0; ring < 4; ring++) {
                float sign = (ring % 2 == 0) ? 1.0F : -1.0F;
                quads.plane(ax, height + ring * 0.02F, az,
                        rightX * cx + upX * cy, upY * cy, rightZ * cx + upZ * cy,
                        sign * (-rightX * cy + upX * cx), sign * upY * cx,
                        sign * (-rightZ * cy + upZ * cx), tint, 0xF000F0);
            }
            // A smaller inner circle turning the other way, twice as fast.
            float hx = (float) Math.cos(-2.0F * spin) * size * 0.55F;
            float hy = (float) Math.sin(-2.0F * spin) * size * 0.55F;
            for (int side : new int[] { -1, 1 }) {
                quads.plane(ax, height + 0.05F, az,
                        rightX * hx + upX * hy, upY * hy, rightZ * hx + upZ * hy,
                        side * (-rightX * hy + upX * hx), side * upY * hx, side * (-rightZ * hy + upZ * hx),
                        alpha(-5984, 0.5F * charge), 0xF000F0);
                glow.plane(ax, height - 0.05F, az,
                        rightX * size, 0, rightZ * size,
                        side * upX * size, side * upY * size, side * upZ * size,
                        alpha(GOLD, 0.12F * charge), 0xF000F0);
            }
            stage.light(ax, height, az, size * 0.6F,
                    alpha(GOLD, 0.25F * charge));
        }
        // The column through the circles fades as the beam takes over.
        if (top > 0.0F) {
            float beamFade = 1.0F - Disintegration.beam(time);
            float glowAlpha = 0.18F * charge * beamFade;
            stage.beam(new float[] { ax, ay, az },
                    new float[] { ax, ay + top + 4.0F, az }, 4.0F, alpha(GOLD, glowAlpha));
        }
    }

    /**
     * The fire beam straight up from the landing spot, in layers from a wide
     * haze to a bright core, and the light it throws.
     */
    private void beam(ArsenalStage stage, float time) {
        float hypno = Disintegration.beam(time);
        if (hypno <= 0.01F) {
            return;
        }
        float ax = (float) (landed[0] - stage.camX);
        float ay = (float) (landed[1] - stage.camY);
        float az = (float) (landed[2] - stage.camZ);
        float girth = 6.5F * Disintegration.beamWidth(time)
                * (1.0F + 0.05F * Ease.sin(time * 43.0F))
                * (0.4F + 0.6F * Math.min(1.0F, hypno * 1.5F));
        float[] from = { ax, ay, az };
        float[] sky = { ax, ay + 220.0F, az };
        // The same width is drawn twice in some pairs, adding their alphas for a brighter layer.
        stage.beam(sky, from, girth * 3.2F, alpha(-46576, 0.45F * hypno));
        stage.beam(sky, from, girth * 2.2F, alpha(FIRE, 0.7F * hypno));
        stage.beam(sky, from, girth * 2.2F, alpha(FIRE, 0.5F * hypno));
        stage.beam(sky, from, girth * 1.3F, alpha(-22464, hypno));
        stage.beam(sky, from, girth * 1.3F, alpha(-22464, 0.7F * hypno));
        stage.beam(sky, from, girth * 0.7F, alpha(-2340, hypno));
        stage.beam(sky, from, girth * 0.7F, alpha(-2340, hypno));
        stage.light(ax, ay + 1.5F, az, 34.0F * hypno, alpha(FIRE, 0.65F * hypno));
        stage.light(ax, ay + 1.5F, az, 14.0F * hypno, alpha(WHITE, 0.8F * hypno));
    }

    /**
     * The crater the beam leaves: dark rings, a hot glow, the lava pool and the
     * rubble settling around it.
     */
    private void crater(ArsenalStage stage, float time) {
        float crater = Disintegration.crater(time);
        if (crater <= 0.05F) {
            return;
        }
        float heat = Disintegration.heat(time);
        float ax = (float) (landed[0] - stage.camX);
        float ay = (float) (landed[1] - stage.camY);
        float az = (float) (landed[2] - stage.camZ);
        ViewQuads shaded = stage.shaded(ShowEffects.SOFT);
        WorldQuads.ground(shaded, ax, ay + 0.03F, az, crater * 1.8F,
                alpha(-16120316, 0.85F));
        WorldQuads.ground(shaded, ax, ay + 0.035F, az, crater * 1.05F,
                alpha(-16645887, 0.97F));
        WorldQuads.ground(shaded, ax, ay + 0.04F, az, crater * 0.75F,
                alpha(-16777216, 0.97F));
        WorldQuads.ground(stage.glowing(ShowEffects.CIRCLE), ax, ay + 0.07F, az, crater * 1.05F,
                alpha(FIRE, 0.85F * heat));
        stage.light(ax, ay + 0.8F, az, crater * 0.9F, alpha(FIRE, 0.35F * heat));

        if (pool != null) {
            // The crater value is divided by 11 to give 0..1, assuming it tops out at 11; the
            // rubble uses the same scale.
            pool.draw(stage, crater / 11.0F, time, 0.4F + 0.6F * heat);
        }
        // Each piece of rubble pops in at its own time.
        for (int i = 0; i < rubble.size(); i++) {
            float[] r = rubble.get(i);
            // Each piece pops in over 0.4 s from its own time, between 21.2 and 22.4 s, with some
            // overshoot.
            float grown = Ease.outBack(Ease.seg(time, r[7], r[7] + 0.4F), 1.6F)
                    * crater / 11.0F;
            if (grown <= 0.02F) {
                continue;
            }
            stage.block(rubbleBlocks.get(i), r[0] - (float) stage.camX,
                    r[1] - (float) stage.camY + r[3] * 0.3F * grown,
                    r[2] - (float) stage.camZ, r[3] * grown, r[4], r[5], r[6],
                    class_765.method_23687(9, 14));
        }
    }

    /**
     * The dropped sword: falling and tipping over onto the ground, then rising
     * and spinning upright with a glow.
     */
    private void yours(ArsenalStage stage, float time) {
        // The sword is hidden from 30.8 s on.
        if (toolFrom == null || time >= 30.8F) {
            return;
        }
        float[] at = toolAt(stage, time);
        float lie = Disintegration.fallen(time);
        float upright = Disintegration.risenTool(time);
        // Once it has started rising, the tilt comes only from how far it has risen; before that,
        // from how far it has fallen.
        float tilt = upright > 0.0F ? 90.0F * (1.0F - upright)
                : 90.0F * lie;
        float spin = lie < 1.0F ? 360.0F * lie : 0.0F; // a turn as it falls
        float facing = stage.facing() + (upright > 0.0F ? time * 150.0F : 25.0F);
        stage.item(21, stage.tool, at[0], at[1], at[2], 1.0F,
                facing, tilt, spin,
                upright > 0.0F ? ArsenalGlow.overlay(stage.material, 0.6F) : class_4608.field_21444);
        if (upright > 0.0F) {
            stage.light(at[0], at[1], at[2], 1.6F * upright, alpha(GOLD, 0.6F));
        }
    }

    /**
     * The sword's position this frame, relative to the camera: from his hand
     * down to the ground, then rising again.
     */
    private float[] toolAt(ArsenalStage stage, float time) {
        double top = toolGround + 0.08;
        float u = Disintegration.fallen(time);
        float upright = Disintegration.risenTool(time);
        // It drops from the grip to 0.08 above the ground, then rises up to 1.6 blocks back up.
        double y = mix(toolFrom[1], top, u) + 1.6 * upright;
        return new float[] { (float) (toolFrom[0] - stage.camX), (float) (y - stage.camY),
                (float) (toolFrom[2] - stage.camZ) };
    }
}
