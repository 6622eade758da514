/*
 * Plays a timed battle show in the game world around the player. Each frame, submit() turns the
 * progress of the War draw effect into show seconds and anchors an arena frame at the player's eye
 * when a show starts or restarts. It then spawns one-shot bursts of bits whenever time crosses a
 * scripted mark, and submits dragons, pillars, crystals, portals, projectiles and effect quads to
 * the render queue. The arena frame, the floor heights read at anchoring, the camera position and
 * the list of live bits are static and carry over from frame to frame. Bits keep moving and
 * drawing after the show ends, until each expires.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DragonWar;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.Lightning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_10014;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2389;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_892;
import net.minecraft.class_895;
import net.minecraft.class_9848;
import net.minecraft.class_9946;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The War show inside the world: real blocks, the dragon model and crystals,
 * all submitted to the render queue, plus bits of fire, smoke and light
 * between them.
 */
public final class WarWorld {
    // Vanilla textures, looked up by id.
    private static final class_2960 ENDER_SKIN = vanilla("textures/entity/enderdragon/dragon.png");
    private static final class_2960 ENDER_EYES = vanilla("textures/entity/enderdragon/dragon_eyes.png");
    private static final class_2960 EXPLODING = vanilla("textures/entity/enderdragon/dragon_exploding.png");
    private static final class_2960 CRYSTAL = vanilla("textures/entity/end_crystal/end_crystal.png");
    private static final class_2960 FIREBALL = vanilla("textures/entity/enderdragon/dragon_fireball.png");
    // fire_0 holds its 32 animation frames stacked vertically in one texture.
    private static final class_2960 FLAMES = vanilla("textures/block/fire_0.png");
    /**
     * A flame bit picks one frame, f, and samples the texture from v = f / 32 to (f + 1) / 32.
     * That selects one slice of the stacked strip.
     */
    private static final int FIRE_FRAMES = 32;

    /**
     * Blast bits step through these sixteen frames over their life; a blast halfway through its
     * life shows frame 8.
     */
    private static final class_2960[] EXPLOSION = new class_2960[16];

    static {
        // The loop fills the frames with the textures numbered 0 to 15, in order.
        for (int i = 0; i < EXPLOSION.length; i++) {
            EXPLOSION[i] = vanilla("textures/particle/explosion_" + i + ".png");
        }
    }

    /**
     * Every texture id in this class is built through this one helper, from a path alone.
     */
    private static class_2960 vanilla(String path) {
        return class_2960.method_60656(path);
    }

    private static final class_2960 OBSIDIAN = vanilla("textures/block/obsidian.png");

    private static final float BODY_Y = 2.5F;
    private static final float BODY_Z = -0.5F;
    /**
     * state() writes this many yaw samples for the body segments, spaced 0.05 s apart, so the body
     * follows the last 1.25 s of heading.
     */
    private static final int HISTORY = 26;
    /**
     * place() turns the body by the pose from this many seconds earlier, while the position stays
     * current, so the body swings after the head.
     */
    private static final float BODY_LAG = 0.3F;
    /** The model banks away from the turn, so rolls are negated. */
    private static final float BANK_SIGN = -1.0F;

    /**
     * The held item uses this scale in the claw. It is also the starting scale of the flight,
     * multiplied by the dragon's scale.
     */
    private static final float TOOL_SIZE = 2.6F;

    /**
     * Both models are created on the first dragons() call, from the same model layer. Only the
     * fire model is also posed in fireParts() to read the mouth and claw positions.
     */
    private static WarDragonModel enderModel;
    private static WarDragonModel fireModel;
    private static class_9946 crystalModel;
    /**
     * This one item render state is reused: it is refilled with the held item right before each
     * item draw.
     */
    private static final class_10444 ITEM = new class_10444();
    /**
     * Holds every live bit. add() stops adding at 4000 bits, move() ages the bits and removes
     * them, and anchor() clears the list.
     */
    private static final List<Bit> BITS = new ArrayList<>();
    /**
     * Unseeded, so particle spread differs from run to run. Lightning and crash cracks use their
     * own seeded Random, which makes them look the same on every frame.
     */
    private static final Random RANDOM = new Random();

    // The arena, fixed when the show starts: the eye position, the horizontal
    // directions ahead and right, and the floor height.
    private static double eyeX;
    private static double eyeY;
    private static double eyeZ;
    /**
     * anchor() sets ahead from the player's yaw, and right is ahead turned a quarter turn: right =
     * (-aheadZ, aheadX).
     */
    private static double aheadX;
    private static double aheadZ;
    private static double rightX;
    private static double rightZ;
    private static double groundY;
    // The floor where the fire dragon lands.
    private static double landY;
    // The surface block of the arena floor, kept from the scan so block
    // shards fly in its material.
    private static class_2680 groundState = class_2246.field_10566.method_9564();

    /**
     * The ten pillars' block-centred positions, their floor heights and their floor blocks.
     * anchor() fills these once per show.
     */
    private static final double[] PILLAR_X = new double[10];
    private static final double[] PILLAR_Y = new double[10];
    private static final double[] PILLAR_Z = new double[10];
    private static final class_2680[] PILLAR_GROUND = new class_2680[10];
    /**
     * anchor() gives this array one floor height per meteor. It stays empty until the first
     * anchoring.
     */
    private static double[] meteorY = new double[0];
    /**
     * The floor height under each ground-impact fireball; for the other fireballs, the arena
     * floor.
     */
    private static double[] fireballY = new double[0];
    /**
     * The world launch point of each fireball. The entry is null until events() first sees that
     * ball in flight, and anchor() resets all entries to null.
     */
    private static double[][] ballFrom = new double[0][];

    /**
     * True once anchor() has read the world for the show now playing. While it is false, nothing
     * of the show is drawn and no events fire.
     */
    private static boolean anchored;
    /**
     * The show second of the previous live frame, or -1. passed() compares against it, and a value
     * that goes backwards shows that the show restarted.
     */
    private static float lastSec = -1.0F;
    /**
     * Zero before the first frame, so the first dt is 0 rather than the time since startup.
     */
    private static long lastNanos;
    /**
     * This field and the two other due counters below hold fractional spawn counts across frames.
     * That keeps spawn rates per second steady at any frame rate.
     */
    private static float fireDue;
    private static float trailDue;

    // The camera position this frame renders around; every vertex is made
    // relative to it.
    private static double camX;
    private static double camY;
    private static double camZ;

    /** The elapsed show seconds while the show is anchored, -1 otherwise. */
    private static float showSec = -1.0F;

    // Where the fire dragon's mouth was last posed, in world coordinates.
    private static final double[] MOUTH = new double[3];
    /**
     * Reset at the start of each dragons() call. It becomes true only when fireParts() posed the
     * fire dragon on this frame, and breath needs that.
     */
    private static boolean mouthKnown;
    /** Where the fire dragon's claw was last posed, in world coordinates. */
    private static final double[] CLAW = new double[3];
    private static boolean clawKnown;
    /**
     * The claw's world position, taken once when the show reaches 25.5 s. The flying item starts
     * from here, not from the moving claw. anchor() resets it to null.
     */
    private static double[] released;

    private static float moteDue;
    // The block the last ground scan stopped at.
    private static class_2680 scanned = class_2246.field_10566.method_9564();

    private WarWorld() {
    }

    /**
     * The screen shake at the current show second; zero while no show is
     * anchored.
     */
    public static float shake() {
        return showSec >= 0.0F ? DragonWar.shake(showSec) : 0.0F;
    }

    /**
     * The frame entry point. It works out dt and the show second, anchors if needed, fires events
     * and moves the bits, then draws. lastSec is updated only at the very end, so every passed()
     * check during this frame compares against the previous frame's second.
     */
    public static void submit(class_4587 matrices, class_11659 queue, class_243 camera, Quaternionf quaternionf) {
        long now = System.nanoTime();
        // A long frame gap is clamped to 0.05 s, so a 200 ms stall moves the bits by 0.05 s rather
        // than flinging them.
        float dt = lastNanos == 0L ? 0.0F : Math.min(0.05F, (now - lastNanos) / 1.0E9F);
        lastNanos = now;
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        DrawAnimator animator = addon == null ? null : addon.draws();
        // Only the war style plays in the world.
        float sec = -1.0F;
        // A negative progress means no War effect is playing, and it maps to -1, the same value as
        // any other style.
        if (animator != null && animator.effectStyle() == DrawStyle.WAR) {
            float progress = animator.effectProgress(System.currentTimeMillis());
            sec = progress < 0.0F ? -1.0F : DragonWar.seconds(progress);
        }
        // A show second lower than last frame's means the show restarted, so the arena is anchored
        // again.
        if (sec < 0.0F) {
            anchored = false;
            lastSec = -1.0F;
        } else if (!anchored || sec < lastSec) {
            // A new show, or the show restarted: anchor it where the player
            // stands. Without a world this is retried next frame.
            anchored = anchor();
            // With lastSec at -1, passed() fires no mark on the first frame after anchoring, so a
            // mark that falls exactly on that frame is skipped.
            lastSec = -1.0F;
        }
        boolean live = sec >= 0.0F && anchored;
        showSec = live ? sec : -1.0F;
        // The camera is stored before events(), because events() turns camera-relative positions
        // from ballAt(), shotAt() and toolAt() back into world positions.
        camX = camera.field_1352;
        camY = camera.field_1351;
        camZ = camera.field_1350;
        if (live) {
            events(sec, dt);
        }
        // Bits move even after the show ends, so the remaining debris and smoke finish their
        // lives.
        move(dt);
        // With no show and no bits left there is nothing to submit, so the layer setup is skipped.
        if (!live && BITS.isEmpty()) {
            return;
        }
        ShowEffects.make();

        // The camera's right and up axes in the world; every billboard is spanned along them so
        // that it faces the viewer.
        Vector3f right = quaternionf.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f up = quaternionf.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        // Quads collected per render layer, in the order they are first used.
        Map<class_1921, ViewQuads> layers = new LinkedHashMap<>();
        // The order of these calls is the order in which layers are first used, and so the order
        // in which their quads are submitted below.
        if (live) {
            WarEnd.sky(layers, sec);
            WarEnd.field(layers, sec, camX, camY, camZ, right, up);
            WarEnd.chorus(matrices, queue, sec, eyeX, eyeZ, aheadX, aheadZ, rightX, rightZ, camX, camY, camZ);
            WarEnd.endermen(matrices, queue, sec, eyeX, eyeY, eyeZ, aheadX, aheadZ, rightX, rightZ, camX, camY, camZ,
                    camera.field_1352, camera.field_1351, camera.field_1350);
            sky(layers, sec, right, up);
            portals(layers, sec, right, up);
            pillars(matrices, queue, layers, sec, right, up);
            shots(layers, sec, right, up);
            dragons(matrices, queue, layers, sec, right, up);
            fireballs(layers, sec, right, up);
            meteors(matrices, queue, layers, sec, right, up);
            crash(layers, sec, right, up);
            floatingTool(matrices, queue, layers, sec, quaternionf, right, up);
        }
        // Bits draw after the show parts and also when the show is not live, so leftover particles
        // still appear.
        for (Bit bit : BITS) {
            bit.draw(matrices, queue, layers, right, up);
        }
        // One submit per layer, drawn with a copy of the current pose.
        class_4587 stack = new class_4587();
        stack.method_23760().method_23761().set(matrices.method_23760().method_23761());
        for (Map.Entry<class_1921, ViewQuads> entry : layers.entrySet()) {
            // A layer that was looked up but got no quads is not submitted.
            if (!entry.getValue().isEmpty()) {
                queue.method_73483(stack, entry.getKey(), entry.getValue()::draw);
            }
        }
        // Set last, so that next frame's passed() checks see this frame's second. A frame that is
        // not live stores -1.
        lastSec = live ? sec : -1.0F;
    }

    /**
     * The spot the show plays at. False when there is no world to read the
     * ground from yet, so the call is retried next frame.
     */
    private static boolean anchor() {
        // Returns false while the client has no player or level. submit() then keeps anchored
        // false and calls this again next frame.
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        if (player == null || level == null) {
            return false;
        }
        class_243 eye = player.method_33571();
        // ahead = (-sin yaw, cos yaw). At yaw 0, ahead is (0, 1), along +Z, and right is (-1, 0).
        double yaw = Math.toRadians(player.method_36454());
        aheadX = -Math.sin(yaw);
        aheadZ = Math.cos(yaw);
        rightX = -aheadZ;
        rightZ = aheadX;
        eyeX = eye.field_1352;
        eyeY = eye.field_1351;
        eyeZ = eye.field_1350;
        // The arena floor, paired with the block it turned out to be.
        groundY = ground(level, x(0.0F, 22.0F), z(0.0F, 22.0F));
        groundState = scanned;
        // The fire dragon's landing spot, 21 blocks ahead, gets its own floor scan; place() sinks
        // the dragon toward it as it lands.
        landY = ground(level, x(0.0F, 21.0F), z(0.0F, 21.0F));
        for (int p = 0; p < 10; p++) {
            // Pillars stand centred on whole blocks.
            PILLAR_X[p] = Math.floor(x(DragonWar.pillarS(p), DragonWar.pillarF(p))) + 0.5;
            PILLAR_Z[p] = Math.floor(z(DragonWar.pillarS(p), DragonWar.pillarF(p))) + 0.5;
            // Each pillar stands on its own surface.
            PILLAR_Y[p] = ground(level, PILLAR_X[p], PILLAR_Z[p]);
            PILLAR_GROUND[p] = scanned;
        }
        // Each meteor's impact point is at side meteor[1] and ahead meteor[2], and each one scans
        // its own floor.
        meteorY = new double[DragonWar.meteors()];
        for (int i = 0; i < meteorY.length; i++) {
            float[] meteor = DragonWar.meteor(i);
            meteorY[i] = ground(level, x(meteor[1], meteor[2]), z(meteor[1], meteor[2]));
        }
        fireballY = new double[DragonWar.fireballs()];
        // A fresh array of nulls, so each show fixes its launch points again.
        ballFrom = new double[DragonWar.fireballs()][];
        for (int i = 0; i < fireballY.length; i++) {
            float[] ball = DragonWar.fireball(i);
            // Ground impacts scan their own floor; the others use the arena floor.
            fireballY[i] = ball[2] == -2.0F ? ground(level, x(ball[3], ball[4]), z(ball[3], ball[4])) : groundY;
        }
        // WarEnd receives the same arena frame, so its field, chorus and endermen line up with
        // this show.
        WarEnd.anchor(level, eyeX, eyeY, eyeZ, aheadX, aheadZ, rightX, rightZ);
        // Bits and spawn counters from an earlier show are dropped, so a restart begins empty.
        BITS.clear();
        fireDue = 0.0F;
        trailDue = 0.0F;
        moteDue = 0.0F;
        mouthKnown = false;
        clawKnown = false;
        released = null;
        return true;
    }

    /**
     * The floor under a point, scanned down from six blocks above the eye,
     * skipping blocks of the tag; the block found is kept in {@link #scanned}.
     */
    private static double ground(class_638 level, double x, double z) {
        // Scans 41 block rows straight down. With eyeY 70.4, top is 76 and the scan ends at 36.
        class_2338.class_2339 pos = new class_2338.class_2339();
        int top = (int) Math.floor(eyeY) + 6;
        for (int y = top; y >= top - 40; y--) {
            pos.method_10102(Math.floor(x), y, Math.floor(z));
            class_2680 state = level.method_8320(pos);
            // Blocks with this tag are passed over as if they were air.
            if (state.method_26164(class_3481.field_15503)) {
                continue;
            }
            class_265 shape = state.method_26220(level, pos);
            if (!shape.method_1110()) {
                scanned = state;
                // The floor is the block's y plus a height taken from its shape. scanned keeps the
                // block so that callers can read it right after the call.
                return y + shape.method_1105(class_2350.class_2351.field_11052);
            }
        }
        scanned = class_2246.field_10566.method_9564();
        return eyeY - 1.62; // nothing found: fall back to the feet height
    }

    /**
     * Converts arena coordinates to world X: side is along right and ahead is along ahead. With
     * the eye at x 100 and yaw 0, x(0, 22) is 100 and z(0, 22) is the eye z plus 22.
     */
    private static double x(float side, float ahead) {
        return eyeX + side * rightX + ahead * aheadX;
    }

    private static double z(float side, float ahead) {
        return eyeZ + side * rightZ + ahead * aheadZ;
    }

    /** An arena point as coordinates relative to the camera. */
    private static float[] view(float side, float height, float ahead) {
        // The height is measured up from the arena floor, groundY, not from the eye.
        return new float[]{
                (float) (x(side, ahead) - camX),
                (float) (groundY + height - camY),
                (float) (z(side, ahead) - camZ)};
    }

    /** A show facing rotated into the anchored arena frame. */
    private static float turn(float worldYaw) {
        // Builds the direction for the show yaw, re-expresses it through the arena's right and
        // ahead vectors in the world, and turns it back into a degree angle. A show facing is then
        // relative to where the player looked at anchoring.
        double yaw = Math.toRadians(worldYaw);
        double dx = Math.sin(yaw);
        double dz = Math.cos(yaw);
        return (float) Math.toDegrees(
                Math.atan2(-(dx * rightX + dz * aheadX), -(dx * rightZ + dz * aheadZ)));
    }

    /**
     * Lightning bolts, each lit for 0.25 s from its start second bolt[0], at side bolt[1] and
     * ahead bolt[2]. Each bolt runs from 85 blocks above the floor down to it.
     */
    private static void sky(Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        ViewQuads beams = ShowEffects.glowing(layers, ShowEffects.BEAM);
        ViewQuads soft = ShowEffects.glowing(layers, ShowEffects.SOFT);
        for (int i = 0; i < DragonWar.bolts(); i++) {
            float[] bolt = DragonWar.bolt(i);
            if (sec < bolt[0] || sec >= bolt[0] + 0.25F) {
                continue;
            }
            // t runs from 0 to 1 over the flash. sin(t·π) peaks at t = 0.5, and a fast sine
            // multiplies it by 0.6 to 1 as a flicker.
            float t = (sec - bolt[0]) / 0.25F;
            float fade = (float) Math.sin(t * Math.PI) * (0.6F + 0.4F * (float) Math.sin(sec * 90.0F + i));
            float[] top = view(bolt[1], 85.0F, bolt[2]);
            float[] bottom = view(bolt[1], 0.0F, bolt[2]);
            // The Random is seeded by bolt index, so one bolt keeps the same zigzag on every frame
            // of its flash.
            float[] polyline = Lightning.bolt(new Random(31L * i + 5L), top, bottom, 0.12F, 6);
            // The polyline is flat xyz triples; n points give n − 1 segments.
            int segments = polyline.length / 3 - 1;
            for (int s = 0; s < segments; s++) {
                int a = s * 3;
                int b = a + 3;
                // A wide, dim ribbon first, then a narrow, bright core over the same segment.
                WorldQuads.ribbon(beams, polyline[a], polyline[a + 1], polyline[a + 2],
                        polyline[b], polyline[b + 1], polyline[b + 2], 4.0F,
                        ShowEffects.color(0.4F * fade, 0.75F, 0.5F, 1.0F));
                WorldQuads.ribbon(beams, polyline[a], polyline[a + 1], polyline[a + 2],
                        polyline[b], polyline[b + 1], polyline[b + 2], 1.2F,
                        ShowEffects.color(fade, 0.95F, 0.9F, 1.0F));
            }
            // A soft glow at the bolt's top.
            WorldQuads.billboard(soft, top[0], top[1], top[2], 30.0F, 0.0F, right, up, ShowEffects.color(
                    0.35F * fade, 0.7F, 0.55F, 1.0F));
        }
    }

    /** The three portals opening and closing: ender, fire and home. */
    private static void portals(Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        // Each portal's size is the lesser of its opening and its closing. The ender portal opens
        // from 3.9 s over 0.6 s and shrinks away between 5.3 s and 5.9 s.
        float ender = Math.min(
                open(sec, 3.9F, 0.6F), 1.0F - DrawStyle.seg(sec, 5.3F, 5.9F));
        float fire = Math.min(open(sec, 4.3F, 0.6F), 1.0F - DrawStyle.seg(sec, 5.8F, 6.4F));
        float home = Math.min(open(sec, 27.6F, 0.4F), 1.0F - DrawStyle.seg(sec, 28.8F, 28.98F));
        portal(layers, DragonWar.ENDER_PORTAL, ender, sec, 0.8F, 0.35F, 1.0F, right, up);
        portal(layers, DragonWar.FIRE_PORTAL, fire, sec, 1.0F, 0.45F, 0.1F, right, up);
        portal(layers, DragonWar.HOME_PORTAL, home, sec, 1.0F, 0.55F, 0.12F, right, up);
    }

    /** How far a portal has opened, with an overshooting ease. */
    private static float open(float sec, float from, float length) {
        // Before the start time t is at most 0, and the size is 0. The eased value is capped at 1.
        float t = DrawStyle.seg(sec, from, from + length);
        return t <= 0.0F ? 0.0F : Math.min(1.0F, DrawStyle.outBack(t, 1.5F));
    }

    private static void portal(Map<class_1921, ViewQuads> layers, float[] site, float open, float sec, float red, float green, float blue, Vector3f right, Vector3f up) {
        // Nearly closed portals are not drawn at all.
        if (open <= 0.01F) {
            return;
        }
        float[] at = view(site[0], site[1], site[2]);
        // At full opening the rim is 10 blocks across horizontally and 1.15 times that vertically,
        // before the wobble.
        float radius = 10.0F * open;
        // Thirty rim points, stored as flat xyz triples in the camera's right and up plane, so the
        // portal always faces the viewer.
        int samples = 30;
        float[] ring = new float[samples * 3];
        for (int i = 0; i < samples; i++) {
            double angle = i * 2.0 * Math.PI / samples;
            // A wobbling rim.
            float wave = 1.0F + 0.15F * (float) (Math.sin(angle * 5.0 + sec * 3.1) * Math.sin(angle * 3.0 - sec * 2.3))
                    + 0.06F * (float) Math.sin(angle * 11.0 + sec * 7.0F);
            float side = radius * wave * (float) Math.cos(angle);
            float high = radius * wave * 1.15F * (float) Math.sin(angle);
            ring[i * 3] = at[0] + right.x * side + up.x * high;
            ring[i * 3 + 1] = at[1] + right.y * side + up.y * high;
            ring[i * 3 + 2] = at[2] + right.z * side + up.z * high;
        }
        // Each slice fans from the centre to two neighbouring rim points. The wrap to index 0
        // closes the disc, and a glowing ribbon traces the same rim edge.
        ViewQuads stars = ShowEffects.starfield(layers);
        ViewQuads beams = ShowEffects.glowing(layers, ShowEffects.BEAM);
        for (int i = 0; i < samples; i++) {
            int a = i * 3;
            int b = ((i + 1) % samples) * 3;
            stars.fan(at[0], at[1], at[2], ring[a], ring[a + 1], ring[a + 2], ring[b], ring[b + 1], ring[b + 2]);
            WorldQuads.ribbon(beams, ring[a], ring[a + 1], ring[a + 2], ring[b], ring[b + 1], ring[b + 2], 1.1F,
                    ShowEffects.color(0.95F, red, green, blue));
        }
        // A large soft halo behind the portal, and a rotating circle at 1.5 times the radius.
        WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.SOFT), at[0], at[1], at[2],
                radius * 2.4F, 0.0F, right, up, ShowEffects.color(0.45F * Math.min(1.0F, open), red, green, blue));
        WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.CIRCLE), at[0], at[1], at[2],
                radius * 1.5F, sec * 0.8F, right, up, ShowEffects.color(0.6F * Math.min(1.0F, open), red, green, blue));
    }

    private static void pillars(class_4587 matrices, class_11659 queue, Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        ViewQuads glow = ShowEffects.glowing(layers, ShowEffects.SOFT);
        ViewQuads blocks = WarEnd.solid(layers, OBSIDIAN);
        for (int i = 0; i < 10; i++) {
            // A pillar that has not started rising is skipped entirely, along with its crystal and
            // beam.
            float rise = DragonWar.rise(i, sec);
            if (rise <= 0.0F) {
                continue;
            }
            int height = DragonWar.pillarHeight(i);
            // The top four blocks are gone once the pillar is blasted.
            int kept = height - (sec >= DragonWar.blastAt(i) ? 4 : 0);
            // The pillar slides up out of the ground: at rise 0.5, a pillar 20 blocks high has its
            // base 10 blocks below its floor.
            double baseY = PILLAR_Y[i] + height * (rise - 1.0F);
            obsidian(blocks, i, baseY, kept);
            // The cage sits on the full height, not on the height kept after the blast, and is
            // only drawn before the blast.
            if (DragonWar.caged(i) && sec < DragonWar.blastAt(i)) {
                cage(matrices, queue, i, baseY + height);
            }
            if (DragonWar.crystal(i, sec)) {
                float ignite = DragonWar.ignite(i, sec);
                double tipY = baseY + height;
                float phase = sec * 20.0F + i * 13;
                // The crystal bobs above the pillar top; glass() uses the
                // same height.
                float bob = 1.4F * (2.0F + class_892.method_23155(phase));
                // The crystal's position relative to the camera, one block above the pillar top.
                float crystalX = (float) (PILLAR_X[i] - camX);
                float crystalY = (float) (tipY + 1.0 - camY);
                float crystalZ = (float) (PILLAR_Z[i] - camZ);
                // The crystal grows from 0.3 to 1 of its size as it ignites, with an overshoot.
                // The glow around it starts larger and brighter, then settles as ignite reaches 1.
                crystal(matrices, queue, crystalX, crystalY, crystalZ, phase, 1.4F * (0.3F + 0.7F * DrawStyle.outBack(ignite, 2.0F)));
                WorldQuads.billboard(glow, crystalX, crystalY + bob, crystalZ, 2.2F + 1.5F * (1.0F - ignite), 0.0F,
                        right, up, ShowEffects.color(0.35F + 0.4F * (1.0F - ignite), 0.85F, 0.45F, 1.0F));
                // A beam from the crystal to the dragon it feeds.
                int beam = DragonWar.beam(i, sec);
                // A negative beam index means this crystal feeds no dragon right now.
                if (beam >= 0 && DragonWar.present(beam, sec)) {
                    float[] flier = new float[14];
                    // Only the first three values of the dragon sample are used here: side, height
                    // and ahead in the arena.
                    DragonWar.dragon(beam, sec, flier);
                    float[] target = view(flier[0], flier[1], flier[2]);
                    matrices.method_22903();
                    // The beam starts 2 blocks below the bobbed crystal height and is drawn toward
                    // the dragon, as an offset from that start.
                    matrices.method_46416(crystalX, crystalY + bob - 2.0F, crystalZ);
                    class_895.method_3917(target[0] - crystalX, target[1] - crystalY - bob, target[2] - crystalZ,
                            phase, matrices, queue, 15728880);
                    matrices.method_22909();
                    // A bright spot where the beam lands.
                    WorldQuads.billboard(glow, target[0], target[1], target[2], 2.5F, 0.0F, right, up, ShowEffects.color(0.5F, 0.8F, 0.4F, 1.0F));
                }
            }
        }
    }

    /**
     * The pillar's obsidian as quads: side faces for every block row above
     * the floor, and a top face.
     */
    private static void obsidian(ViewQuads quads, int pillar, double baseY, int kept) {
        // The pillar spans 2·half + 1 blocks on each axis. reach puts the faces on the block
        // edges: half 2 gives five columns, with faces at ±2.5.
        int half = DragonWar.pillarWidth(pillar);
        float reach = half + 0.5F;
        float cx = (float) (PILLAR_X[pillar] - camX);
        float cz = (float) (PILLAR_Z[pillar] - camZ);
        // Full brightness.
        int light = 15728880;
        for (int step = 0; step < kept; step++) {
            double by = baseY + step;
            // Rows that lie entirely below the pillar's floor (more than half a block under it)
            // get no faces.
            if (by + 1.0 < PILLAR_Y[pillar] - 0.5) {
                continue;
            }
            // Each face is centred half a block up its row, with half extents of 0.5, so it covers
            // the row from by to by + 1.
            float bottom = (float) (by + 0.5 - camY);
            for (int a = -half; a <= half; a++) {
                // A few faces slightly darker for variation.
                float mine = ((step * 31 + a * 17 + pillar * 7) & 7) < 2 ? 0.06F : 0.0F;
                float side = 0.8F - mine;
                // Faces facing ±X get 0.8 of the shade and faces facing ±Z the full shade, so
                // neighbouring sides read apart.
                quads.plane(cx + reach, bottom, cz + a, 0.0F, 0.0F, 0.5F, 0.0F, 0.5F, 0.0F,
                        ShowEffects.color(1.0F, side * 0.8F, side * 0.8F, side * 0.8F), light);
                quads.plane(cx - reach, bottom, cz + a, 0.0F, 0.0F, -0.5F, 0.0F, 0.5F, 0.0F,
                        ShowEffects.color(1.0F, side * 0.8F, side * 0.8F, side * 0.8F), light);
                quads.plane(cx + a, bottom, cz + reach, -0.5F, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F,
                        ShowEffects.color(1.0F, side, side, side), light);
                quads.plane(cx + a, bottom, cz - reach, 0.5F, 0.0F, 0.0F, 0.0F, 0.5F, 0.0F,
                        ShowEffects.color(1.0F, side, side, side), light);
            }
        }
        // The top face sits at the kept height, so after a blast it drops four blocks along with
        // the side faces.
        float top = (float) (baseY + kept - camY);
        for (int a = -half; a <= half; a++) {
            for (int b = -half; b <= half; b++) {
                quads.plane(cx + a, top, cz + b, 0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5F,
                        ShowEffects.color(1.0F, 1.0F, 1.0F, 1.0F), light);
            }
        }
    }

    /**
     * The iron bar cage on a pillar top: bar walls four blocks high and a
     * roof of crossed bars.
     */
    private static void cage(class_4587 matrices, class_11659 queue, int pillar, double baseY) {
        class_2680 steel = class_2246.field_10576.method_9564();
        int light = class_765.method_23687(8, 15);
        int reach = 2;
        // Five layers of a 5×5 grid. Layers 0 to 3 keep only the 16 edge cells, which form walls,
        // and layer 4 is filled in as a roof.
        for (int y = 0; y < 5; y++) {
            for (int a = -reach; a <= reach; a++) {
                for (int b = -reach; b <= reach; b++) {
                    // A cell is on the edge when either coordinate is at ±2.
                    boolean edge = Math.abs(a) == reach || Math.abs(b) == reach;
                    if (!edge && y < 4) {
                        continue;
                    }
                    class_2680 state;
                    // Roof cells inside the walls connect in all four directions, which makes
                    // crossed bars.
                    if (y == 4 && !edge) {
                        state = steel.method_11657(class_2389.field_10905, true)
                                .method_11657(class_2389.field_10904, true)
                                .method_11657(class_2389.field_10907, true)
                                .method_11657(class_2389.field_10903, true);
                    } else {
                        // A wall cell connects only along its wall. A corner, for example a = 2, b
                        // = 2, gets just the two connections that lead into its two walls.
                        state = steel.method_11657(class_2389.field_10905, Math.abs(a) == reach && b > -reach)
                                .method_11657(class_2389.field_10904, Math.abs(a) == reach && b < reach)
                                .method_11657(class_2389.field_10903, Math.abs(b) == reach && a > -reach)
                                .method_11657(class_2389.field_10907, Math.abs(b) == reach && a < reach);
                    }
                    matrices.method_22903();
                    // The block model is drawn from its corner, so the offset by −0.5 centres each
                    // cell on its grid square around the pillar centre.
                    matrices.method_46416(
                            (float) (PILLAR_X[pillar] + a - 0.5 - camX), (float) (baseY + y - camY),
                            (float) (PILLAR_Z[pillar] + b - 0.5 - camZ));
                    queue.method_73481(matrices, state, light, class_4608.field_21444, 0);
                    matrices.method_22909();
                }
            }
        }
    }

    private static void crystal(class_4587 matrices, class_11659 queue, float x, float y, float z, float phase, float size) {
        // The crystal model is built once, on first use.
        if (crystalModel == null) {
            crystalModel = new class_9946(class_310.method_1551().method_31974().method_32072(class_5602.field_27563));
        }
        class_10014 state = new class_10014();
        state.field_53328 = phase;
        state.field_53311 = true;
        state.field_61820 = 15728880;
        state.field_61821 = 0;
        matrices.method_22903();
        matrices.method_46416(x, y, z);
        // The size is doubled; the half-block drop after scaling places the model relative to the
        // given point.
        matrices.method_22905(2.0F * size, 2.0F * size, 2.0F * size);
        matrices.method_46416(0.0F, -0.5F, 0.0F);
        queue.method_73489(crystalModel, state, matrices, class_12249.method_75994(CRYSTAL), 15728880, class_4608.field_21444, 0, null);
        matrices.method_22909();
    }

    /** The crystal's world position on a pillar. */
    private static double[] glass(int pillar, float sec) {
        // Repeats the crystal height from pillars(): the same rise, the same one block above the
        // top, and the same bob. Shots, sparks and breath then aim at the drawn crystal, so a
        // change in either place must be copied to the other.
        float phase = sec * 20.0F + pillar * 13;
        double height = PILLAR_Y[pillar] + DragonWar.pillarHeight(pillar) * (DragonWar.rise(pillar, sec) - 1.0F) + DragonWar.pillarHeight(pillar);
        return new double[]{PILLAR_X[pillar], height + 1.0 + 1.4 * (2.0F + class_892.method_23155(phase)), PILLAR_Z[pillar]};
    }

    private static void shots(Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        ViewQuads core = ShowEffects.glowing(layers, ShowEffects.SOFT);
        for (int i = 0; i < DragonWar.shots(); i++) {
            float[] shot = DragonWar.shot(i);
            // A shot flies from shot[1] to shot[2]; shot[0] is the index of the pillar it comes
            // from.
            if (sec < shot[1] || sec >= shot[2]) {
                continue;
            }
            float[] at = shotAt(shot, sec);
            // The shot's glowing core.
            WorldQuads.billboard(core, at[0], at[1], at[2], 1.6F, 0.0F, right, up, ShowEffects.color(0.9F, 0.85F, 0.5F, 1.0F));
            // A glitter frame cycling with time.
            WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.GLITTER[(int) (sec * 30.0F + i) % ShowEffects.GLITTER.length]),
                    at[0], at[1], at[2], 0.9F, sec * 6.0F, right, up, ShowEffects.color(1.0F, 1.0F, 0.9F, 1.0F));
        }
    }

    /**
     * A crystal shot's position: an arc from the crystal to where the fire
     * dragon is when the shot lands.
     */
    private static float[] shotAt(float[] shot, float sec) {
        // The start is the crystal's position at launch and the end is the fire dragon's position
        // at landing. Both are fixed for the whole flight, so the shot leads its target.
        double[] orb = glass((int) shot[0], shot[1]);
        float[] here = new float[14];
        DragonWar.dragon(1, shot[2], here); // where the dragon is when the shot lands
        float[] to = view(here[0], here[1], here[2]);
        // t runs from 0 at launch to 1 at landing.
        float t = (sec - shot[1]) / (shot[2] - shot[1]);
        float x = (float) (orb[0] - camX) + (to[0] - (float) (orb[0] - camX)) * t;
        // 4t(1 − t) peaks at 1 halfway, so the arc rises 2.5 blocks above the straight line at t =
        // 0.5.
        float y = (float) (orb[1] - camY) + (to[1] - (float) (orb[1] - camY)) * t + 4.0F * t * (1.0F - t) * 2.5F;
        return new float[]{x, y, (float) (orb[2] - camZ) + (to[2] - (float) (orb[2] - camZ)) * t};
    }

    private static void dragons(class_4587 matrices, class_11659 queue, Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        // Cleared every frame, so a stale mouth or claw is never used on a frame where the fire
        // dragon is not drawn.
        mouthKnown = false;
        clawKnown = false;
        if (enderModel == null) {
            enderModel = new WarDragonModel(class_310.method_1551().method_31974().method_32072(class_5602.field_27562));
            fireModel = new WarDragonModel(class_310.method_1551().method_31974().method_32072(class_5602.field_27562));
        }
        WarTextures.make();
        for (int index = 0; index < 2; index++) {
            if (DragonWar.present(index, sec)) {
                dragon(index, matrices, queue, layers, sec, right, up);
            }
        }
    }

    /**
     * Reads the dragon's 14-value sample. Slots 0 to 2 are its arena position, 3 to 5 feed the
     * yaw, pitch and roll in place(), 6 is its scale, 9 is death, 11 is landed and 12 is hit. The
     * other slots go into the model state.
     */
    private static void dragon(int which, class_4587 matrices, class_11659 queue, Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        float[] now = new float[14];
        DragonWar.dragon(which, sec, now);
        // A dragon whose scale is at 0.01 or below draws nothing: no model, no rays, no parts and
        // no glow.
        if (now[6] <= 0.01F) {
            return; // shrunk to nothing
        }
        WarDragonModel model = which == 0 ? enderModel : fireModel;
        WarDragonModel.State state = state(which, sec, now);
        // A slightly earlier pose for the body's heading.
        float[] prev = new float[14];
        // The time is clamped at zero, so the lagged pose exists in the first 0.3 s too.
        DragonWar.dragon(which, Math.max(0.0F, sec - BODY_LAG), prev);
        // Landed, dying or dead: the body follows without lag.
        if (now[11] > 0.0F || now[9] > 0.0F || sec >= 19.0F && which == 0) {
            prev = now;
        }

        matrices.method_22903();
        place(matrices, which, now, prev);
        // While slot 12 is positive the overlay gets its hit flag, and a green glow is drawn at
        // the head below.
        boolean hit = now[12] > 0.0F;
        int overlay = class_4608.method_23624(0.0F, hit);
        int light = 15728880;
        float death = now[9];
        // A dying dragon draws the exploding texture under its decal skin.
        class_2960 skin = which == 0 ? ENDER_SKIN : WarTextures.skin;
        class_2960 eyes = which == 0 ? ENDER_EYES : WarTextures.eyes;
        if (death > 0.0F) {
            queue.method_73529(0).method_73490(model, state, matrices,
                    class_12249.method_76012(EXPLODING), light, class_4608.field_21444,
                    class_9848.method_61317(death), null, 0, null);
            queue.method_73529(1).method_73490(model, state, matrices,
                    class_12249.method_76006(skin), light, overlay, -1, null, 0, null);
        } else {
            queue.method_73490(model, state, matrices,
                    class_12249.method_75994(skin), light, overlay, -1, null, 0, null);
        }
        // The eyes pass always follows, over either skin path.
        queue.method_73489(model, state, matrices, class_12249.method_76014(eyes),
                light, class_4608.field_21444, 0, null);
        // The death rays, as the vanilla dragon shows them.
        if (death > 0.0F) {
            matrices.method_22903();
            // The rays start below and ahead of the body's origin in model space and are scaled to
            // 0.6.
            matrices.method_46416(0.0F, -1.0F, -2.0F);
            matrices.method_22905(0.6F, 0.6F, 0.6F);
            rays(matrices, queue, death, class_12249.method_76005());
            rays(matrices, queue, death, class_12249.method_76007());
            matrices.method_22909();
        }
        // The body pose is popped before fireParts(), which builds its own stack from place()
        // rather than reusing this one.
        matrices.method_22909();

        if (which == 1) {
            fireParts(matrices, queue, model, state, sec, now, prev);
        }
        // The glow's size scales with the dragon, 7 blocks at scale 1.
        if (hit) {
            float[] head = view(now[0], now[1], now[2]);
            WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.SOFT), head[0], head[1], head[2],
                    7.0F * now[6], 0.0F, right, up, ShowEffects.color(0.35F, 1.0F, 0.3F, 0.15F));
        }
    }

    private static WarDragonModel.State state(int which, float sec, float[] now) {
        WarDragonModel.State state = new WarDragonModel.State();
        state.field_53313 = now[7];
        state.field_53320 = 0.0F;
        // The animation time runs at 20 units per show second.
        state.field_53328 = sec * 20.0F;
        state.field_61820 = 15728880;
        state.field_61821 = 0;
        state.landed = now[11];
        state.grab = now[10];
        state.offer = now[13];
        // The death value from 0 to 1 is scaled by 200 into the model state.
        state.field_53314 = now[9] * 200.0F;
        state.bow = now[8];
        // The yaw history the body segments follow, oldest first, each at
        // most 40 degrees off the current heading; still while landed or dying.
        float[] earlier = new float[14];
        // This differs from the lag check in dragon(): here landed must pass 0.5, not 0, before
        // the segments hold still.
        boolean still = now[11] > 0.5F || now[9] > 0.0F || which == 0 && sec >= 19.0F;
        float bank = turn(now[3]);
        // Sampled oldest first: s = 25 reads the pose 1.25 s back and s = 0 reads the current
        // pose.
        for (int s = HISTORY - 1; s >= 0; s--) {
            float heading = bank;
            if (!still) {
                DragonWar.dragon(which, Math.max(0.0F, sec - s * 0.05F), earlier);
                // The angle difference is wrapped into [−180, 180) and clamped to ±40. For bank
                // 170 and an earlier heading of −170, the difference is −340; Java's % keeps it at
                // −340, then +540 gives 200, %360 gives 200 and −180 gives 20 degrees.
                heading = bank + Math.max(-40.0F, Math.min(40.0F, ((turn(earlier[3]) - bank) % 360.0F + 540.0F) % 360.0F - 180.0F));
            }
            // Each pushed sample is the negated heading.
            state.field_53321.method_61483(0.0, -heading);
        }
        return state;
    }

    /** Positions a dragon in the arena pose its matrices come from. */
    private static void place(class_4587 matrices, int which, float[] now, float[] ghost) {
        // Position comes from the current pose and rotation from the lagged one. The rotation and
        // scale steps apply in this order, before the model's own offsets.
        float[] at = view(now[0], now[1], now[2]);
        // At landed 1 the fire dragon's height shifts by the full difference between its landing
        // floor and the arena floor.
        if (which == 1) {
            // The fire dragon sinks to its own landing floor as it lands.
            at[1] += (float) (landY - groundY) * now[11];
        }
        // The translation has to come first: the rotations and scale that follow are all about the
        // dragon's own origin.
        matrices.method_46416(at[0], at[1], at[2]);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(turn(ghost[3])));
        // Landed, the body tilts 12 degrees further.
        float sit = ghost[4] + 12.0F * now[11];
        matrices.method_22907(class_7833.field_40714.rotationDegrees(sit));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(BANK_SIGN * ghost[5]));
        float size = now[6]; // the dragon's scale
        matrices.method_22905(size, size, size);
        // The usual entity model offset and flip.
        matrices.method_46416(0.0F, -BODY_Y, -BODY_Z);
        matrices.method_46416(0.0F, 0.0F, 1.0F);
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
    }

    /**
     * Poses the fire dragon's model to find its mouth and claw, and draws the
     * player's held item in the claw while the dragon carries it.
     */
    private static void fireParts(class_4587 matrices, class_11659 queue, WarDragonModel model, WarDragonModel.State state, float sec, float[] now, float[] ghost) {
        // Poses the fire model from the state, so the part chains below read this frame's joint
        // positions.
        model.method_23621(state);
        // A fresh stack means the mouth and claw come only from place() and the model's parts,
        // starting from the camera-relative arena pose.
        class_4587 stack = new class_4587();
        place(stack, 1, now, ghost);
        // Pushed so that the head chain can be popped off again and the claw chain starts from the
        // body pose.
        stack.method_22903();
        // Walk the head chain to the jaw.
        class_630[] chain = model.headChain();
        for (class_630 part : chain) {
            part.method_22703(stack);
        }
        // The mouth, just in front of the jaw pivot.
        Vector3f mouthAt = stack.method_23760().method_23761().transformPosition(new Vector3f(0.0F, 0.125F, -1.375F));
        // Adding the camera back turns the camera-relative point into world coordinates, and
        // breathe() works in those.
        MOUTH[0] = mouthAt.x + camX;
        MOUTH[1] = mouthAt.y + camY;
        MOUTH[2] = mouthAt.z + camZ;
        mouthKnown = true;
        stack.method_22909();
        // Then the claw chain from the body pose.
        class_630[] pair = model.clawChain();
        for (class_630 part : pair) {
            part.method_22703(stack);
        }
        stack.method_46416(0.0F, 0.1875F, -0.5625F);
        Vector3f clawAt = stack.method_23760().method_23761().transformPosition(new Vector3f());
        CLAW[0] = clawAt.x + camX;
        CLAW[1] = clawAt.y + camY;
        CLAW[2] = clawAt.z + camZ;
        clawKnown = true;
        // Captured once, after 25.5 s, so the item's flight starts from a fixed point rather than
        // from the moving claw.
        if (sec >= 25.5F && released == null) {
            released = new double[]{CLAW[0], CLAW[1], CLAW[2]};
        }
        if (!DragonWar.holding(sec)) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        class_1799 held = client.field_1724.method_6047();
        if (held.method_7960()) {
            return;
        }
        client.method_65386().method_65598(ITEM, held, class_811.field_4319, client.field_1687, null, 0);
        // The claw's pose is copied onto the caller's stack, so the item is drawn with the
        // dragon's transform.
        Matrix4f matrix = new Matrix4f(stack.method_23760().method_23761());
        matrices.method_22903();
        matrices.method_23760().method_23761().set(matrix);
        // Lay the item in the claw.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(-45.0F + 180.0F));
        float size = TOOL_SIZE;
        matrices.method_22905(size, size, size);
        // The item glows while it is offered.
        float offer = DragonWar.offer(sec);
        // The item gets the heat overlay only while it is offered; otherwise it gets the plain
        // overlay.
        int toolOverlay = offer > 0.0F
                ? HeatOverlay.at(0.35F * offer)
                : class_4608.field_21444;
        ITEM.method_65604(matrices, queue, 15728880, toolOverlay, 0);
        matrices.method_22909();
    }

    /**
     * The vanilla dragon death rays: a seeded fan of triangles that grows with
     * the dying progress and fades at its end.
     */
    private static void rays(class_4587 matrices, class_11659 queue, float time, class_1921 layer) {
        // The lambda runs when the queue draws this layer, and gets the pose and the vertex
        // builder then.
        queue.method_73483(matrices, layer, (pose, builder) -> {
            // This factor stays 0 until time 0.8 and then ramps to 1 at 1.0; at time 0.9 it is
            // 0.5. It fades the centre colour and lengthens the rays.
            float growthCountFactor = Math.min(time > 0.8F ? (time - 0.8F) / 0.2F : 0.0F, 1.0F);
            int brightness = class_9848.method_61318(1.0F - growthCountFactor, 1.0F, 1.0F, 1.0F);
            int color = 0x00FF00FF;
            // The seed is fixed, so each ray has the same direction and size on every frame; only
            // the number of rays grows.
            class_5819 random = class_5819.method_43049(432L);
            Vector3f a = new Vector3f();
            Vector3f b = new Vector3f();
            Vector3f c = new Vector3f();
            Vector3f d = new Vector3f();
            Quaternionf quaternion = new Quaternionf();
            // The number of rays is (time + time²) / 2 · 60: 22 at time 0.5 and 60 at time 1.
            int count = (int) Math.floor((time + time * time) / 2.0F * 60.0F);
            float sqrt3over2 = (float) (Math.sqrt(3.0) / 2.0);
            // Each ray is three triangles, from the origin a to the corners b, c and d of a
            // triangle at its far end. The origin carries the centre colour and the corners the
            // other colour.
            for (int i = 0; i < count; i++) {
                quaternion.rotationXYZ(
                        random.method_43057() * (float) (Math.PI * 2),
                        random.method_43057() * (float) (Math.PI * 2),
                        random.method_43057() * (float) (Math.PI * 2)
                ).rotateXYZ(
                        random.method_43057() * (float) (Math.PI * 2),
                        random.method_43057() * (float) (Math.PI * 2),
                        random.method_43057() * (float) (Math.PI * 2) + time * (float) (Math.PI / 2)
                );
                // The pose is turned by this ray's random rotation, plus a spin that grows with
                // time, before its vertices are written.
                pose.method_67798(quaternion);
                // Rays are 5 to 25 long and 1 to 3 wide, and both grow with the factor.
                float height = random.method_43057() * 20.0F + 5.0F + growthCountFactor * 10.0F;
                float size = random.method_43057() * 2.0F + 1.0F + growthCountFactor * 2.0F;
                b.set(-sqrt3over2 * size, height, -0.5F * size);
                c.set(sqrt3over2 * size, height, -0.5F * size);
                d.set(0.0F, height, size);
                builder.method_61032(pose, a).method_39415(brightness);
                builder.method_61032(pose, b).method_39415(color);
                builder.method_61032(pose, c).method_39415(color);

                builder.method_61032(pose, a).method_39415(brightness);
                builder.method_61032(pose, c).method_39415(color);
                builder.method_61032(pose, d).method_39415(color);

                builder.method_61032(pose, a).method_39415(brightness);
                builder.method_61032(pose, d).method_39415(color);
                builder.method_61032(pose, b).method_39415(color);
            }
        });
    }

    private static void fireballs(Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        ViewQuads core = ShowEffects.glowing(layers, ShowEffects.SOFT);
        for (int i = 0; i < DragonWar.fireballs(); i++) {
            float[] ball = DragonWar.fireball(i);
            // A fireball is drawn from ball[0] up to ball[1].
            if (sec < ball[0] || sec >= ball[1]) {
                continue;
            }
            float[] at = ballAt(i, sec);
            // The fireball texture spins at 5 units per second, over a larger soft glow.
            WorldQuads.billboard(ShowEffects.glowing(layers, FIREBALL), at[0], at[1], at[2], 1.4F, sec * 5.0F, right, up, ShowEffects.color(
                    1.0F, 1.0F, 1.0F, 1.0F));
            WorldQuads.billboard(core, at[0], at[1], at[2], 3.2F, 0.0F, right, up, ShowEffects.color(0.55F, 0.75F, 0.25F, 1.0F));
        }
    }

    private static float[] ballAt(int i, float sec) {
        float[] ball = DragonWar.fireball(i);
        // The launch point, fixed once the ball is fired; until then taken
        // from the mouth at launch time.
        double[] from = ballFrom[i];
        // Before events() fixes the launch point, the point is worked out the same way from the
        // ender dragon's mouth at launch time, so the two agree.
        if (from == null) {
            float[] head = DragonWar.mouth(0, ball[0]);
            from = new double[]{x(head[0], head[2]), groundY + head[1], z(head[0], head[2])};
        }
        float[] landing = DragonWar.fireballTarget(i);
        double toX = x(landing[0], landing[2]);
        // Ground impacts end 0.3 above their own scanned floor. The others end at the target
        // height above the arena floor.
        double toY = ball[2] == -2.0F ? fireballY[i] + 0.3 : groundY + landing[1];
        double toZ = z(landing[0], landing[2]);
        // t runs from 0 at launch to 1 at landing.
        float t = (sec - ball[0]) / (ball[1] - ball[0]);
        // The arc adds 4t(1 − t) · 1.5, which peaks 1.5 blocks above the straight line halfway.
        return new float[]{(float) (from[0] + (toX - from[0]) * t - camX), (float) (from[1] + (toY - from[1]) * t + 4.0F * t * (1.0F - t) * 1.5F - camY), (float) (from[2] + (toZ - from[2]) * t - camZ)};
    }

    private static void meteors(class_4587 matrices, class_11659 queue, Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        ViewQuads core = ShowEffects.glowing(layers, ShowEffects.SOFT);
        class_2680 stone = class_2246.field_10092.method_9564();
        for (int i = 0; i < DragonWar.meteors(); i++) {
            float[] meteor = DragonWar.meteor(i);
            // A meteor is visible for the 1.1 s before its impact second meteor[0].
            if (sec < meteor[0] - 1.1F || sec >= meteor[0]) {
                continue;
            }
            float[] at = meteorAt(i, sec);
            matrices.method_22903();
            matrices.method_46416(at[0], at[1], at[2]);
            matrices.method_22907(class_7833.field_40714.rotationDegrees(sec * 300.0F + i * 40));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(sec * 210.0F + i * 70));
            matrices.method_22905(1.5F, 1.5F, 1.5F);
            // After the 1.5 scale, shifting by half a block centres the spinning stone block on
            // the meteor's point.
            matrices.method_46416(-0.5F, -0.5F, -0.5F);
            queue.method_73481(matrices, stone, 15728880, class_4608.field_21444, 0);
            matrices.method_22909();
            // A glow around the falling block.
            WorldQuads.billboard(core, at[0], at[1], at[2], 4.0F, 0.0F, right, up, ShowEffects.color(0.7F, 1.0F, 0.5F, 0.1F));
        }
    }

    private static float[] meteorAt(int i, float sec) {
        float[] meteor = DragonWar.meteor(i);
        // An eased fall from 70 blocks up.
        float t = DrawStyle.seg(sec, meteor[0] - 1.1F, meteor[0]);
        // The ease starts at slope 0.6 and speeds up: at t = 0.5 it gives 0.4, so 60% of the drop
        // remains and the block is 42.4 blocks above its floor.
        float eased = t * t * 0.4F + t * 0.6F;
        // meteor[3] and meteor[4] are the start offsets in side and ahead, and they shrink to zero
        // at impact.
        float side = meteor[1] + meteor[3] * (1.0F - eased);
        float ahead = meteor[2] + meteor[4] * (1.0F - eased);
        double y = meteorY[i] + 0.4 + 70.0F * (1.0F - eased);
        return new float[]{(float) (x(side, ahead) - camX), (float) (y - camY), (float) (z(side, ahead) - camZ)};
    }

    /**
     * Nothing is drawn before the crash at 19 s. Afterwards the scorch, cracks and rings sit 22
     * blocks ahead and fade out between 27.7 s and 28.9 s.
     */
    private static void crash(Map<class_1921, ViewQuads> layers, float sec, Vector3f right, Vector3f up) {
        if (sec < 19.0F) {
            return;
        }
        // A dark scorch first, then glowing cracks over it.
        float[] at = view(0.0F, 0.0F, 22.0F);
        float fade = 1.0F - DrawStyle.seg(sec, 27.7F, 28.9F);
        // Half extents of 13 make the scorch 26 blocks square, just above the floor.
        ShowEffects.shaded(layers, ShowEffects.SOFT).plane(at[0], at[1] + 0.04F, at[2], 13.0F, 0.0F, 0.0F, 0.0F, 0.0F, -13.0F, ShowEffects.color(0.9F * fade, 0.08F, 0.04F, 0.05F), 0x00F000F0);
        ViewQuads beams = ShowEffects.glowing(layers, ShowEffects.BEAM);
        // The seed is fixed, so the 18 cracks keep the same angles and lengths on every frame.
        Random random = new Random(41);
        for (int i = 0; i < 18; i++) {
            double angle = i * 2.0 * Math.PI / 18.0 + random.nextFloat() * 0.4;
            // Cracks reach full length over the first half second after 19 s, with 8 to 20 blocks
            // each.
            float length = (8.0F + random.nextFloat() * 12.0F) * DrawStyle.outCubic(DrawStyle.seg(sec, 19.0F, 19.5F));
            float flicker = 0.7F + 0.3F * (float) Math.sin(sec * 14.0F + i);
            float outX = (float) Math.cos(angle);
            float outZ = (float) Math.sin(angle);
            float start = 4.0F;
            // Each crack is a flat quad centred between 4 blocks out and its tip, with a half
            // width of 0.22 across its direction.
            beams.plane(
                    at[0] + outX * (start + length / 2.0F), at[1] + 0.05F, at[2] + outZ * (start + length / 2.0F),
                    outX * length / 2.0F, 0.0F, outZ * length / 2.0F,
                    outZ * 0.22F, 0.0F, -outX * 0.22F,
                    ShowEffects.color(0.85F * flicker * fade, 1.0F, 0.45F, 0.08F), 0x00F000F0);
        }
        // Expanding shock rings.
        ViewQuads rings = ShowEffects.glowing(layers, ShowEffects.CIRCLE);
        // Three rings start 0.12 s apart and each grows for 1.1 s. A ring outside its span is
        // skipped, so a finished ring is not left at full size.
        for (int i = 0; i < 3; i++) {
            float ring = DrawStyle.seg(sec, 19.0F + 0.12F * i, 19.0F + 0.12F * i + 1.1F);
            if (ring <= 0.0F || ring >= 1.0F) {
                continue;
            }
            WorldQuads.ground(rings, at[0], at[1] + 0.1F, at[2], 2.0F + 30.0F * DrawStyle.outCubic(ring), ShowEffects.color((1.0F - ring) * (1.0F - ring), 1.0F, 0.75F - 0.2F * i, 0.4F));
        }
    }

    /**
     * The held item flying from the claw to the player's hand, with a glow
     * around it.
     */
    private static void floatingTool(class_4587 matrices, class_11659 queue, Map<class_1921, ViewQuads> layers, float sec, Quaternionf quaternionf, Vector3f right, Vector3f up) {
        float flight = DragonWar.toolFlight(sec);
        if (flight < 0.0F) {
            return;
        }
        float[] at = toolAt(sec, quaternionf);
        if (at == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        class_1799 held = client.field_1724.method_6047();
        float[] dragon = new float[14];
        DragonWar.dragon(1, sec, dragon);
        // Shrinks from the dragon's scale to hand size.
        float merging = (float) Math.sqrt(flight);
        float size = TOOL_SIZE * dragon[6] * (1.0F - merging) + 0.35F * merging;
        // A halo around it.
        WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.SOFT), at[0], at[1], at[2], size * 0.9F, 0.0F, right, up, ShowEffects.color(0.55F, 1.0F, 0.6F, 0.2F));
        // With an empty hand the halo was already added above, so only the glow flies.
        if (held.method_7960()) {
            // Empty hand: only the glow flies.
            return;
        }
        client.method_65386().method_65598(ITEM, held, class_811.field_4319, client.field_1687, null, 0);
        matrices.method_22903();
        matrices.method_46416(at[0], at[1], at[2]);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(sec * 140.0F));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(25.0F * (float) Math.sin(sec * 2.3)));
        matrices.method_22905(size, size, size);
        ITEM.method_65604(matrices, queue, 15728880, HeatOverlay.at(0.45F), 0);
        matrices.method_22909();
    }

    /**
     * Where the flying item is this frame, relative to the camera; null when
     * it is not flying or the claw is unknown.
     */
    private static float[] toolAt(float sec, Quaternionf quaternionf) {
        float flight = DragonWar.toolFlight(sec);
        // The release point is preferred. Before it is taken, the claw position from this frame is
        // used, if the fire dragon was posed.
        double[] start = released != null ? released : clawKnown ? CLAW : null;
        if (flight < 0.0F || start == null) {
            return null;
        }
        class_310 client = class_310.method_1551();
        // The sign flips the side of the hand offset when the player's main arm equals
        // class_1306.field_6182.
        float sign = client.field_1724 != null && client.field_1724.method_6068() == class_1306.field_6182 ? -1.0F : 1.0F;
        // The hand point is fixed relative to the camera and turned by the camera rotation, so the
        // item flies into the view's lower corner.
        Vector3f offset = quaternionf.transform(new Vector3f(0.56F * sign, -0.34F, -0.72F));
        float x = (float) (start[0] - camX);
        float y = (float) (start[1] - camY);
        float z = (float) (start[2] - camZ);
        // It leaves the claw with an arc, not a straight line.
        float arc = 4.0F * flight * (1.0F - flight) * 2.2F;
        float wobble = (1.0F - flight) * 0.8F;
        return new float[]{
                x + (offset.x - x) * flight + wobble * (float) Math.sin(sec * 3.0F),
                y + (offset.y - y) * flight + arc,
                z + (offset.z - z) * flight + wobble * (float) Math.cos(sec * 3.0F)};
    }

    /** Whether the show crossed a mark since the last frame. */
    private static boolean passed(float sec, float mark) {
        // A jump of a second or more does not fire the marks it skipped.
        return lastSec >= 0.0F && sec - lastSec < 1.0F && lastSec < mark && sec >= mark;
    }

    /**
     * Runs only on live frames and adds bits for every mark that was crossed since the previous
     * frame.
     */
    private static void events(float sec, float dt) {
        // Motes rising across the field.
        float field = DragonWar.field(sec);
        // Motes appear only once the field is wider than one block.
        if (field > 1.0F) {
            // About 45 motes per second, plus 40 more at the field's edge. At dt 0.016 this adds
            // 0.72 or more, and the remainder carries over.
            moteDue += dt * (45.0F + 40.0F * DragonWar.fieldEdge(sec));
            while (moteDue >= 1.0F) {
                moteDue -= 1.0F;
                double angle = RANDOM.nextFloat() * Math.PI * 2.0;
                // Near the edge of the field while it has one, otherwise
                // spread evenly over it.
                double distance = DragonWar.fieldEdge(sec) > 0.0F && RANDOM.nextBoolean() ? field - RANDOM.nextFloat() * 2.0F
                        : Math.sqrt(RANDOM.nextFloat()) * field;
                double bitX = eyeX + Math.cos(angle) * distance;
                double bitZ = eyeZ + Math.sin(angle) * distance;
                // Each mote starts just above the ground as WarEnd sees it, falling back to the
                // arena floor.
                Bit mote = add(Bit.SPARK, bitX, WarEnd.groundAt(bitX, bitZ, groundY) + 0.2, bitZ);
                mote.vy = 0.6F + RANDOM.nextFloat() * 1.2F;
                mote.vx = spread(0.2F);
                mote.vz = spread(0.2F);
                mote.drag = 0.3F;
                mote.look(2.0F + RANDOM.nextFloat() * 1.5F, 0.16F, 0.08F, 0xFFE8A0FF, 0x008020D0);
            }
        }
        // Endermen teleporting: sparks where they leave and where they appear.
        for (int i = 0; i < 8; i++) {
            // Each enderman has three marks. At the first it appears at spot 0. At the second it
            // leaves spot 0 and appears at spot 1. At the third it leaves spot 1.
            float[] watch = DragonWar.endermanTimes(i);
            for (int k = 0; k < 3; k++) {
                // passed() is true only on the one frame whose second steps over the mark, coming
                // from a lastSec below it less than a second earlier. For example, lastSec 18.98
                // and sec 19.01 fire the mark at 19; the next frame does not.
                if (passed(sec, watch[k])) {
                    // Puff where they were...
                    if (k > 0) {
                        double[] gone = WarEnd.endermanAt(i, k == 1 ? 0 : 1, eyeX, eyeZ, aheadX, aheadZ, rightX, rightZ);
                        sparks(gone[0], gone[1] + 1.4, gone[2], 26, 2.5F, 0xFFF0B0FF, 0xFF6010B0, 0.12F);
                    }
                    // ...and where they stand now.
                    if (k < 2) {
                        double[] at = WarEnd.endermanAt(i, k, eyeX, eyeZ, aheadX, aheadZ, rightX, rightZ);
                        sparks(at[0], at[1] + 1.4, at[2], 26, 2.5F, 0xFFF0B0FF, 0xFF6010B0, 0.12F);
                    }
                }
            }
        }
        // The ground wave when the dragon crashes.
        if (passed(sec, 19.0F)) {
            ripple();
        }
        // Sparks trail the flying item.
        float tool = DragonWar.toolFlight(sec);
        if (tool >= 0.0F && tool < 0.97F) {
            // Uses the camera's current rotation, so the trail follows the drawn item.
            float[] flying = toolAt(sec, class_310.method_1551().field_1773.method_19418().method_23767());
            // The chance is dt · 60 per frame, which gives about 60 sparks per second, at most one
            // per frame.
            if (flying != null && RANDOM.nextFloat() < dt * 60.0F) {
                Bit gem = add(Bit.SPARK, flying[0] + camX + spread(0.4F), flying[1] + camY + spread(0.4F), flying[2] + camZ + spread(0.4F));
                gem.vy = 0.5F;
                gem.drag = 1.5F;
                gem.look(0.9F, 0.12F, 0.03F, 0xFFFFE080, 0xFFFF5010);
            }
        }
        // Pillars breaking out of the ground, crystals lighting up, dust
        // near the end and the blasts.
        for (int i = 0; i < 10; i++) {
            // One burst when the pillar starts rising, and a crystal flash 0.6 s later.
            if (passed(sec, DragonWar.riseAt(i))) {
                burst(i);
            }
            if (passed(sec, DragonWar.riseAt(i) + 0.6F)) {
                double[] orb = glass(i, sec);
                sparks(orb[0], orb[1], orb[2], 30, 6.0F, 0xFFE8B0FF, 0xFF8030FF, 0.18F);
            }
            if (passed(sec, 27.8F)) {
                dust(PILLAR_X[i], PILLAR_Y[i], PILLAR_Z[i], 10, 3.0F, 0xC0705848, 0x40403028);
            }
            if (passed(sec, DragonWar.blastAt(i))) {
                // The crystal position is taken at the blast second, so the blast lands where the
                // crystal stood even when this frame is a little later.
                double[] orb = glass(i, DragonWar.blastAt(i));
                blast(orb[0], orb[1], orb[2], 1.0F, true);
                debris(orb[0], orb[1] - 2.5, orb[2], 18, class_2246.field_10540.method_9564(), 9.0F, 1.2F);
                if (DragonWar.caged(i)) {
                    // The cage's bars fly too.
                    debris(orb[0], orb[1], orb[2], 22, class_2246.field_10576.method_9564(), 11.0F, 1.0F);
                }
            }
        }
        // Fireballs: fix their launch point, then burst where they land.
        for (int i = 0; i < DragonWar.fireballs(); i++) {
            float[] ball = DragonWar.fireball(i);
            // The launch point is fixed on the first in-flight frame that has a previous frame.
            // From then on, ballAt() uses the stored point rather than working it out again.
            if (ballFrom[i] == null && sec >= ball[0] && sec < ball[1] && lastSec >= 0.0F) {
                float[] head = DragonWar.mouth(0, ball[0]);
                ballFrom[i] = new double[]{x(head[0], head[2]), groundY + head[1], z(head[0], head[2])};
            }
            if (!passed(sec, ball[1])) {
                continue;
            }
            // Sampling just before the end puts t almost at 1, which is the landing point.
            float[] at = ballAt(i, ball[1] - 0.001F);
            double hitX = at[0] + camX;
            double hitY = at[1] + camY;
            double hitZ = at[2] + camZ;
            // A marker of −2 gives a crater blast, −1 gives a shower of sparks, and any other
            // value lands without an effect.
            if (ball[2] == -2.0F) {
                blast(hitX, hitY, hitZ, 0.7F, true);
                cloud(hitX, fireballY[i], hitZ);
                // The crater throws the blocks under it into the air.
                debris(hitX, fireballY[i], hitZ, 10, groundState, 7.0F, 0.9F);
            } else if (ball[2] == -1.0F) {
                sparks(hitX, hitY, hitZ, 40, 9.0F, 0xFFFFD0FF, 0xFF9030FF, 0.3F);
            }
        }
        // Sparks where crystal shots hit.
        for (int i = 0; i < DragonWar.shots(); i++) {
            float[] shot = DragonWar.shot(i);
            if (passed(sec, shot[2])) {
                float[] at = shotAt(shot, shot[2] - 0.001F);
                sparks(at[0] + camX, at[1] + camY, at[2] + camZ, 18, 7.0F, 0xFFF0D0FF, 0xFF7020E0, 0.22F);
            }
        }
        // Meteor impacts.
        for (int i = 0; i < DragonWar.meteors(); i++) {
            float[] meteor = DragonWar.meteor(i);
            if (passed(sec, meteor[0])) {
                double meteorX = x(meteor[1], meteor[2]);
                double meteorZ = z(meteor[1], meteor[2]);
                blast(meteorX, meteorY[i] + 0.5, meteorZ, 0.45F, false);
                debris(meteorX, meteorY[i], meteorZ, 6, groundState, 6.0F, 0.7F);
                // Some fires burn on nearby.
                for (int k = 0; k < 3; k++) {
                    flame(meteorX + spread(1.6F), meteorY[i], meteorZ + spread(1.6F), 1.2F + RANDOM.nextFloat());
                }
            }
        }
        // The dragons clash: a flash between them.
        if (passed(sec, 16.4F)) {
            // Both dragons are sampled at the clash second, and the flash goes at the midpoint
            // between them.
            float[] a = new float[14];
            float[] b = new float[14];
            DragonWar.dragon(0, 16.4F, a);
            DragonWar.dragon(1, 16.4F, b);
            float[] between = view((a[0] + b[0]) / 2.0F, (a[1] + b[1]) / 2.0F, (a[2] + b[2]) / 2.0F);
            double hxP = between[0] + camX;
            double hyP = between[1] + camY;
            double hzP = between[2] + camZ;
            sparks(hxP, hyP, hzP, 90, 16.0F, 0xFFFFF4D0, 0xFFFF7020, 0.35F);
            blast(hxP, hyP, hzP, 0.8F, false);
            Bit flash = add(Bit.SKY_RING, hxP, hyP, hzP);
            flash.look(0.7F, 2.0F, 22.0F, 0xFFFFF0C0, 0x00FF8030);
        }
        // The crash: blasts, debris, dust, sparks and fires at the impact.
        if (passed(sec, 19.0F)) {
            double landX = x(0.0F, 22.0F);
            double landZ = z(0.0F, 22.0F);
            for (int i = 0; i < 4; i++) {
                blast(landX + spread(4.0F), groundY + 1.0 + RANDOM.nextFloat() * 3.0F, landZ + spread(4.0F), 1.3F, false);
            }
            debris(landX, groundY, landZ, 70, groundState, 14.0F, 1.6F);
            debris(landX, groundY, landZ, 20, class_2246.field_10566.method_9564(), 11.0F, 1.3F);
            dust(landX, groundY, landZ, 34, 7.0F, 0xE0806850, 0x60503828);
            sparks(landX, groundY + 2.0, landZ, 100, 15.0F, 0xFFFFE0A0, 0xFFFF4010, 0.3F);
            for (int i = 0; i < 12; i++) {
                double angle = i * 2.0 * Math.PI / 12.0 + RANDOM.nextFloat() * 0.3;
                double distance = 3.0F + RANDOM.nextFloat() * 5.0F;
                flame(landX + Math.cos(angle) * distance, groundY, landZ + Math.sin(angle) * distance, 1.6F + RANDOM.nextFloat() * 1.4F);
            }
        }
        // The ender dragon explodes.
        if (passed(sec, 22.8F)) {
            float[] flier = new float[14];
            // The dragon is sampled just under the 22.8 mark.
            DragonWar.dragon(0, 22.789999F, flier);
            float[] at = view(flier[0], flier[1], flier[2]);
            double hxP = at[0] + camX;
            double hyP = at[1] + camY;
            double hzP = at[2] + camZ;
            for (int i = 0; i < 5; i++) {
                blast(hxP + spread(5.0F), hyP + spread(3.0F), hzP + spread(5.0F), 1.2F, true);
            }
            sparks(hxP, hyP, hzP, 160, 18.0F, 0xFFFFE8FF, 0xFFA040FF, 0.4F);
            Bit core = add(Bit.SKY_RING, hxP, hyP, hzP);
            core.look(0.9F, 3.0F, 30.0F, 0xFFF0C0FF, 0x009040FF);
        }
        // Dust and a ground ring where the fire dragon lands.
        if (passed(sec, 24.2F)) {
            double hxP = x(0.0F, 21.0F);
            double hzP = z(0.0F, 21.0F);
            dust(hxP, landY, hzP, 26, 6.0F, 0xC0907860, 0x40605040);
            Bit wheel = add(Bit.GROUND_RING, hxP, landY + 0.08, hzP);
            wheel.look(0.8F, 2.0F, 14.0F, 0xC0FFE0B0, 0x00FFC080);
        }
        // Fire breath while the dragon breathes, once its mouth is known.
        int target = DragonWar.breath(sec);
        // −9 means no breath at this second.
        if (target != -9 && mouthKnown) {
            breathe(sec, dt, target);
        }
        // Trails behind fireballs and meteors.
        trailDue += dt * 40.0F;
        int puffs = (int) trailDue;
        trailDue -= puffs;
        for (int p = 0; p < puffs; p++) {
            for (int i = 0; i < DragonWar.fireballs(); i++) {
                float[] ball = DragonWar.fireball(i);
                if (sec >= ball[0] && sec < ball[1]) {
                    float[] at = ballAt(i, sec);
                    add(Bit.GLOW, at[0] + camX + spread(0.4F), at[1] + camY + spread(0.4F), at[2] + camZ + spread(0.4F)).look(0.5F, 0.9F, 0.2F, 0xFFD080FF, 0x006010C0);
                }
            }
            for (int i = 0; i < DragonWar.meteors(); i++) {
                float[] meteor = DragonWar.meteor(i);
                if (sec >= meteor[0] - 1.1F && sec < meteor[0]) {
                    float[] at = meteorAt(i, sec);
                    add(Bit.FIRE, at[0] + camX + spread(0.5F), at[1] + camY + spread(0.5F), at[2] + camZ + spread(0.5F)).look(0.7F, 1.2F,
                            2.6F, 0xFFFFE080, 0x00801000);
                    // And a smoke trail above it.
                    Bit smoke = add(Bit.SMOKE, at[0] + camX, at[1] + camY + 1.0, at[2] + camZ);
                    smoke.look(1.3F, 0.9F, 2.0F, 0x70302020, 0x00201010);
                    smoke.vy = 1.0F;
                }
            }
        }
    }

    /**
     * target −1 aims at the ender dragon, −2 aims 30 blocks above the mouth, and any other value
     * is the index of the pillar whose crystal is the target.
     */
    private static void breathe(float sec, float dt, int target) {
        double endX;
        double endY;
        double endZ;
        if (target == -1) { // at the ender dragon
            float[] flier = new float[14];
            DragonWar.dragon(0, sec, flier);
            endX = x(flier[0], flier[2]);
            endY = groundY + flier[1];
            endZ = z(flier[0], flier[2]);
        } else if (target == -2) { // straight up
            endX = MOUTH[0];
            endY = MOUTH[1] + 30.0;
            endZ = MOUTH[2];
        } else {
            double[] orb = glass(target, sec);
            endX = orb[0];
            endY = orb[1];
            endZ = orb[2];
        }
        double vx = endX - MOUTH[0];
        double vy = endY - MOUTH[1];
        double vz = endZ - MOUTH[2];
        // The range is held at 1 or more, so the division below stays finite when the target sits
        // at the mouth.
        double range = Math.max(1.0, Math.sqrt(vx * vx + vy * vy + vz * vz));
        float drive = DragonWar.breathStrength(sec);
        // Up to 170 flames per second at full strength, counted through the carry-over in fireDue.
        fireDue += dt * 170.0F * drive;
        while (fireDue >= 1.0F) {
            fireDue -= 1.0F;
            // Flames aimed at the target with some spread, living about as
            // long as they need to reach it.
            Bit shot = add(Bit.FIRE, MOUTH[0], MOUTH[1], MOUTH[2]);
            float speed = 34.0F + RANDOM.nextFloat() * 10.0F;
            shot.vx = (float) (vx / range) * speed + spread(3.0F);
            shot.vy = (float) (vy / range) * speed + spread(3.0F);
            shot.vz = (float) (vz / range) * speed + spread(3.0F);
            shot.drag = 1.1F;
            // The flame size follows the travel time and is capped at 1.1. A range of 30 at speed
            // 40 gives 0.75 · 1.25 + 0.15 = 1.09.
            float size = (float) Math.min(1.10, (range / speed) * 1.25 + 0.15);
            shot.look(size, 0.5F, 3.2F, 0xFFFFF4C0, 0x00A01000);
            // About one flame in seven also gives off a smoke puff that moves slower and rises.
            if (RANDOM.nextFloat() < 0.15F) {
                Bit smoke = add(Bit.SMOKE, MOUTH[0], MOUTH[1], MOUTH[2]);
                smoke.vx = shot.vx * 0.6F;
                smoke.vy = shot.vy * 0.6F + 2.0F;
                smoke.vz = shot.vz * 0.6F;
                smoke.drag = 1.4F;
                smoke.look(size + 0.6F, 1.0F, 2.8F, 0x60302018, 0x00201010);
            }
        }
    }

    /**
     * Rings of ground blocks thrown up around the crash site, the outer rings
     * later.
     */
    private static void ripple() {
        // Centred on the crash site, 22 blocks ahead.
        double hx = x(0.0F, 22.0F);
        double hz = z(0.0F, 22.0F);
        // Thirteen rings, at radii 3, 5.5, and so on up to 33.
        for (float radius = 3.0F; radius <= 34.0F; radius += 2.5F) {
            // More blocks on wider rings: 7 at radius 3 and 24 at radius 33.
            int count = 6 + (int) (radius * 0.55F);
            float wave = radius / 26.0F;
            for (int i = 0; i < count; i++) {
                double angle = (i + RANDOM.nextFloat() * 0.6) * 2.0 * Math.PI / count;
                double xTarget = Math.floor(hx + Math.cos(angle) * radius) + 0.5;
                double zTarget = Math.floor(hz + Math.sin(angle) * radius) + 0.5;
                double groundAt = WarEnd.groundAt(xTarget, zTarget, groundY);
                Bit column = add(Bit.BLOCK, xTarget, groundAt - 0.5, zTarget);
                // A negative age holds the block back. The ring at radius 26 waits one second,
                // which makes the wave spread outward.
                column.age = -wave;
                // Inner blocks are thrown higher: about 7.2 to 9.2 at radius 3.
                column.vy = 7.5F - radius * 0.09F + RANDOM.nextFloat() * 2.0F;
                column.gravity = -24.0F;
                column.drag = 0.1F;
                column.spin = spread(3.0F);
                column.floor = groundAt - 0.5;
                // Inside the field, as it stands at 19 s, the blocks are stone. Outside it they
                // are the arena floor's block.
                column.state = WarEnd.inField(xTarget, zTarget, 19.0F) ? WarEnd.STONE : groundState;
                column.look(1.3F, 1.0F, 1.0F, -1, -1);
            }
        }
    }

    // A pillar breaking out of the ground: debris, dust and a ground ring.
    private static void burst(int pillar) {
        // Inside the field the ground is stone.
        class_2680 hit = WarEnd.inField(PILLAR_X[pillar], PILLAR_Z[pillar], DragonWar.riseAt(pillar)) ? WarEnd.STONE : PILLAR_GROUND[pillar];
        // Ground shards in the floor's material, and a few obsidian chunks from the pillar.
        debris(PILLAR_X[pillar], PILLAR_Y[pillar], PILLAR_Z[pillar], 14, hit, 9.0F, 1.0F);
        debris(PILLAR_X[pillar], PILLAR_Y[pillar], PILLAR_Z[pillar], 5,
                class_2246.field_10540.method_9564(), 8.0F, 0.8F);
        dust(PILLAR_X[pillar], PILLAR_Y[pillar], PILLAR_Z[pillar], 12, 3.0F, 0xC0705848, 0x40403028);
        Bit ring = add(Bit.GROUND_RING, PILLAR_X[pillar], PILLAR_Y[pillar] + 0.08, PILLAR_Z[pillar]);
        ring.look(0.7F, 1.0F, 8.0F, 0xD0FFD8B0, 0x00A07050);
    }

    private static void blast(double x, double y, double z, float size, boolean acid) {
        // Bigger blasts add more puffs: 12 at size 1, and 8 at size 0.45.
        for (int i = 0; i < 6 + (int) (6.0F * size); i++) {
            Bit bit = add(Bit.BOOM, x + spread(2.5F * size), y + spread(2.0F * size), z + spread(2.5F * size));
            bit.look(0.5F + RANDOM.nextFloat() * 0.4F, 2.2F * size, 3.8F * size, acid ? 0xFFF0B0FF : 0xFFFFE8A0, acid ? 0x405010A0 : 0x40702010);
            bit.vy = 1.5F;
        }
        Bit glow = add(Bit.GLOW, x, y, z);
        glow.look(0.45F, 6.0F * size, 12.0F * size, acid ? 0xFFE8A0FF : 0xFFFFF0C0, acid ? 0x006010C0 : 0x00FF6010);
        Bit ring = add(Bit.SKY_RING, x, y, z);
        ring.look(0.5F, size, 12.0F * size, acid ? 0xD0E0A0FF : 0xD0FFE0A0, 0x00FF8040);
        dust(x, y - 1.0, z, (int) (8.0F * size), 2.5F * size, 0xC0383030, 0x40201818);
        sparks(x, y, z, (int) (40.0F * size), 10.0F * size, acid ? 0xFFF0D0FF : 0xFFFFE0A0, acid ? 0xFF8020E0 : 0xFFFF4010, 0.25F);
    }

    /**
     * Fourteen slow, wide smoke puffs, used for the crater of a ground-impact fireball.
     */
    private static void cloud(double x, double y, double z) {
        for (int i = 0; i < 14; i++) {
            Bit bit = add(Bit.SMOKE, x + spread(3.5F), y + 0.4 + RANDOM.nextFloat() * 0.8, z + spread(3.5F));
            bit.look(3.0F + RANDOM.nextFloat() * 1.5F, 1.8F, 2.8F, 0xC0B060FF, 0x004010A0);
            bit.vy = 0.15F;
        }
    }

    // Sparks fly outward with gravity and drag, turning from one color to the
    // other.
    private static void sparks(double x, double y, double z, int count, float speed, int from, int to, float size) {
        // Each spark flies in its own random direction at 40% to 100% of the speed.
        for (int i = 0; i < count; i++) {
            float[] direction = direction();
            Bit bit = add(Bit.SPARK, x, y, z);
            float power = speed * (0.4F + 0.6F * RANDOM.nextFloat());
            bit.vx = direction[0] * power;
            // There is an extra upward push of a fifth of the speed before gravity pulls the
            // sparks down.
            bit.vy = direction[1] * power + speed * 0.2F;
            bit.vz = direction[2] * power;
            bit.gravity = -9.0F;
            bit.drag = 0.9F;
            // Each spark lives 0.7 to 1.4 s and shrinks to 30% of its size.
            bit.look(0.7F + RANDOM.nextFloat() * 0.7F, size, size * 0.3F, from, to);
        }
    }

    // Dust puffs that slowly rise and grow.
    private static void dust(double x, double y, double z, int count, float spread, int from, int to) {
        // The puffs start spread around the point, 0.6 to 1.6 above it, and drift outward and up.
        for (int i = 0; i < count; i++) {
            Bit bit = add(Bit.SMOKE, x + spread(spread), y + 0.6 + RANDOM.nextFloat(), z + spread(spread));
            bit.vx = spread(spread * 0.9F);
            bit.vy = 0.6F + RANDOM.nextFloat() * 1.6F;
            bit.vz = spread(spread * 0.9F);
            bit.drag = 0.9F;
            bit.spin = spread(1.0F);
            bit.look(1.8F + RANDOM.nextFloat() * 1.0F, 1.0F, 2.6F, from, to);
        }
    }

    /**
     * The shards are thrown upward, bounce on the height they started from, and spin as they fly.
     */
    private static void debris(double x, double y, double z, int count, class_2680 material, float speed, float size) {
        for (int i = 0; i < count; i++) {
            Bit bit = add(Bit.BLOCK, x + spread(1.5F), y + 0.3, z + spread(1.5F));
            float[] direction = direction();
            float power = speed * (0.5F + 0.5F * RANDOM.nextFloat());
            bit.vx = direction[0] * power;
            // The absolute vertical part always throws a shard up, with at least half the speed.
            bit.vy = Math.abs(direction[1]) * power + speed * 0.5F;
            bit.vz = direction[2] * power;
            bit.gravity = -22.0F;
            bit.drag = 0.15F;
            bit.spin = spread(8.0F);
            // The floor is the spawn height. move() bounces the shard there.
            bit.floor = y;
            bit.state = material;
            float scale = size * (0.3F + 0.45F * RANDOM.nextFloat());
            bit.look(2.6F + RANDOM.nextFloat(), scale, scale, -1, -1);
        }
    }

    /** A fire on the ground with a glow, burning until the show ends. */
    private static void flame(double x, double y, double z, float size) {
        // A standing flame, plus a wider warm glow half its height above the ground.
        Bit bit = add(Bit.FLAME, x, y, z);
        // Its life runs until the show's 28.9 s mark, counted from the previous frame's second,
        // with at least one second. move() also removes flames half a second after the show stops
        // being live.
        float remaining = 28.9F - Math.max(0.0F, lastSec);
        bit.look(Math.max(1.0F, remaining), size, size, -1, -1);
        Bit heat = add(Bit.GLOW, x, y + size * 0.5, z);
        heat.look(Math.max(1.0F, remaining), size * 1.4F, size * 1.4F, 0x60FF6010, 0x00FF3010);
    }

    private static Bit add(int kind, double x, double y, double z) {
        // The bit is returned even when the 4000 cap drops it, so callers can still set it up; a
        // dropped bit is never moved or drawn.
        Bit bit = new Bit(kind, x, y, z, RANDOM.nextInt(0x10000));
        if (BITS.size() < 4000) {
            BITS.add(bit);
        }
        return bit;
    }

    /**
     * Ages every bit by dt and moves it, then removes the bits whose lives are over.
     */
    private static void move(float dt) {
        Iterator<Bit> iterator = BITS.iterator();
        while (iterator.hasNext()) {
            Bit bit = iterator.next();
            bit.age += dt;
            // Bits still waiting out a negative age neither move nor expire.
            if (bit.age < 0.0F) {
                continue;
            }
            // Flames usually live until the show ends; once it has ended they are removed after
            // half a second of age.
            if (bit.age >= bit.life || bit.kind == Bit.FLAME && showSec < 0.0F && bit.age > 0.5F) {
                iterator.remove();
                continue;
            }
            // Drag is exponential and independent of the frame rate. Drag 0.9 at dt 0.016 keeps
            // about 98.6% of the speed.
            float slow = (float) Math.exp(-bit.drag * dt);
            bit.vx *= slow;
            // Gravity is added to the vertical speed after drag. The position then moves with the
            // updated speed.
            bit.vy = bit.vy * slow + bit.gravity * dt;
            bit.vz *= slow;
            bit.x += bit.vx * dt;
            bit.y += bit.vy * dt;
            bit.z += bit.vz * dt;
            bit.roll += bit.spin * dt;
            // A falling block that passes its floor is put back on it and bounces up at a quarter
            // of its speed, with half its sideways speed.
            if (bit.kind == Bit.BLOCK && bit.y < bit.floor && bit.vy < 0.0F) {
                bit.y = bit.floor;
                bit.vy = -bit.vy * 0.25F;
                bit.vx *= 0.5F;
                bit.vz *= 0.5F;
                // And skidding across the ground slows its spin.
                bit.spin *= 0.4F;
            }
        }
    }

    private static float spread(float range) {
        // Uniform in [−range, range).
        return (RANDOM.nextFloat() * 2.0F - 1.0F) * range;
    }

    /** A random direction, evenly distributed over the unit sphere. */
    private static float[] direction() {
        // Rejection sampling inside the unit sphere.
        float x;
        float y;
        float z;
        float length;
        // Points outside the unit sphere are rejected, and so are points too close to its centre
        // (length² below 0.01), so normalising them stays stable.
        do {
            x = RANDOM.nextFloat() * 2.0F - 1.0F;
            y = RANDOM.nextFloat() * 2.0F - 1.0F;
            z = RANDOM.nextFloat() * 2.0F - 1.0F;
            length = x * x + y * y + z * z;
        } while (length > 1.0F || length < 0.01F);
        // Dividing by the length puts the point on the sphere's surface.
        length = (float) Math.sqrt(length);
        return new float[]{x / length, y / length, z / length};
    }


    /**
     * One of the show's bits: a fire puff, a blast, smoke, a spark, a glow, an
     * expanding ring, a flying block or a burning flame.
     */
    private static final class Bit {
        /**
         * Each bit kind picks its fade curve and its way of drawing in draw(). Any kind not listed
         * there draws nothing.
         */
        static final int FIRE = 0;
        static final int BOOM = 1;
        static final int SMOKE = 2;
        static final int SPARK = 3;
        static final int GLOW = 4;
        static final int SKY_RING = 5;
        static final int GROUND_RING = 6;
        static final int BLOCK = 7;
        static final int FLAME = 8;

        final int kind;
        /**
         * The seed ranges from 0 to 65535. It sets the start roll, the smoke texture, the fire
         * puff and the flame frame offset.
         */
        final int seed;
        double x;
        double y;
        double z;
        /** The height a falling block rests at. */
        double floor;
        float vx;
        float vy;
        float vz;
        float age;
        /**
         * The life is in seconds. Most spawners replace it through look().
         */
        float life = 1.0F;
        float sizeFrom;
        float sizeTo;
        /**
         * −1 means no tint: draw() passes −1 through unchanged instead of mixing the colours.
         */
        int colorFrom;
        int colorTo;
        float gravity;
        float drag;
        float roll;
        float spin;
        /** The material a block bit is made of. */
        class_2680 state;

        Bit(int kind, double x, double y, double z, int seed) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.roll = seed * 0.37F;
        }

        /**
         * Sets the life, the size at birth and at death, and the two colours that are mixed over
         * that life.
         */
        void look(float life, float sizeFrom, float sizeTo, int colorFrom, int colorTo) {
            this.life = life;
            this.sizeFrom = sizeFrom;
            this.sizeTo = sizeTo;
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
        }

        /**
         * Draws the bit at its camera-relative position. Bits whose age is still negative are
         * skipped.
         */
        void draw(class_4587 matrices, class_11659 queue, Map<class_1921, ViewQuads> layers, Vector3f right, Vector3f up) {
            if (age < 0.0F) {
                return;
            }
            float sx = (float) (x - camX);
            float sy = (float) (y - camY);
            float sz = (float) (z - camZ);
            // t is the fraction of life used, from 0 to 1.
            float t = Math.min(1.0F, age / life);
            float size = sizeFrom + (sizeTo - sizeFrom) * t;
            // Each kind fades its own way: fire and blasts hold and drop late,
            // smoke swells and thins, the rest fades along a square root.
            float alpha;
            switch (kind) {
                // Fire and blasts stay strong and then drop late: at t 0.5 the alpha is 0.75.
                case FIRE, BOOM -> alpha = 1.0F - t * t; // burst out
                // Smoke fades in over its first 12% of life, then fades out along (1 − t)^1.3.
                case SMOKE -> alpha = Math.min(1.0F, t / 0.12F) * (float) Math.pow(1.0F - t, 1.3); // swell, fade
                default -> alpha = (float) Math.sqrt(1.0F - t); // burn on, cool
            }
            // Smoke close to the camera fades out so it does not fill the view.
            if (kind == SMOKE) {
                // Smoke within size + 1 blocks of the camera vanishes and reaches full strength 4
                // blocks further out, then is scaled by 0.7. Size 2 at a distance of 5 keeps 0.35
                // of its alpha.
                alpha *= Math.min(1.0F, Math.max(0.0F, (float) Math.sqrt(sx * sx + sy * sy + sz * sz) - size - 1.0F) / 4.0F) * 0.7F;
                if (alpha <= 0.01F) {
                    return;
                }
            }
            // The colour is mixed from the start colour to the end colour by t, with alpha
            // applied.
            int color = colorFrom == -1 ? -1 : WorldQuads.mix(colorFrom, colorTo, t, alpha);
            switch (kind) {
                case FIRE -> WorldQuads.billboard(ShowEffects.glowing(layers, DragonFireEffects.puff(seed)), sx, sy, sz, size, roll, right, up, color);
                // The frame is chosen by life fraction: t 0.5 gives frame 8, and the clamp keeps t
                // = 1 on frame 15.
                case BOOM -> WorldQuads.billboard(ShowEffects.glowing(layers, EXPLOSION[Math.min(EXPLOSION.length - 1, (int) (t * EXPLOSION.length))]), sx, sy, sz, size, 0.0F, right, up, color);
                case SMOKE -> WorldQuads.billboard(ShowEffects.shaded(layers, ShowEffects.SMOKE[Math.floorMod(seed, ShowEffects.SMOKE.length)]), sx, sy, sz, size, roll, right, up, color);
                case GLOW -> WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.SOFT), sx, sy, sz, size, 0.0F, right, up, color);
                case SPARK -> WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.SPARK[Math.min(ShowEffects.SPARK.length - 1, (int) (t * ShowEffects.SPARK.length))]), sx, sy, sz, size, roll, right, up, color);
                case SKY_RING -> WorldQuads.billboard(ShowEffects.glowing(layers, ShowEffects.CIRCLE), sx, sy, sz, size, 0.0F, right, up, color);
                case GROUND_RING -> WorldQuads.ground(ShowEffects.glowing(layers, ShowEffects.CIRCLE), sx, sy, sz, size, color);
                case BLOCK -> {
                    if (state != null) {
                        // Full size until 85% of its life, then it shrinks to nothing. At t 0.925
                        // the block is half size.
                        float edge = size * (1.0F - Math.max(0.0F, (t - 0.85F) / 0.15F)); // shrink away
                        matrices.method_22903();
                        // Lifting by half an edge makes the centred, unrotated block's bottom rest
                        // at the bit's height.
                        matrices.method_46416(sx, sy + edge * 0.5F, sz);
                        matrices.method_22907(class_7833.field_40714.rotation(roll));
                        matrices.method_22907(class_7833.field_40718.rotation(roll * 0.7F + seed));
                        matrices.method_22905(edge, edge, edge);
                        matrices.method_46416(-0.5F, -0.5F, -0.5F);
                        queue.method_73481(matrices, state, class_765.method_23687(6, 15), class_4608.field_21444, 0);
                        matrices.method_22909();
                    }
                }
                case FLAME -> {
                    // A standing flame quad turned to the camera, growing in
                    // and out and flipping through the fire texture's frames.
                    float rightX = right.x;
                    float rightZ = right.z;
                    float planar = (float) Math.sqrt(rightX * rightX + rightZ * rightZ);
                    // When the camera looks straight up or down, right has no horizontal part, so
                    // the X axis stands in.
                    if (planar < 0.0001F) {
                        rightX = 1.0F;
                        rightZ = 0.0F;
                        planar = 1.0F;
                    }
                    // The flame grows over its first 0.3 s and shrinks over its last 0.5 s, with a
                    // ±15% flicker.
                    float height = size * (Math.min(1.0F, age / 0.3F) * Math.min(1.0F, (life - age) / 0.5F))
                            * (0.85F + 0.15F * (float) Math.sin(age * 9.0F + seed));
                    float halfWidth = size * 0.55F;
                    // The texture steps through 25 frames per second, starting from an offset set
                    // by the seed, and wraps around the 32 frames.
                    int frame = (int) ((age * 25.0F + seed) % WarWorld.FIRE_FRAMES);
                    ShowEffects.shaded(layers, WarWorld.FLAMES).plane(
                            sx, sy + height / 2.0F, sz,
                            rightX / planar * halfWidth, 0.0F, rightZ / planar * halfWidth,
                            0.0F, height / 2.0F, 0.0F, 0.0F, frame / (float) WarWorld.FIRE_FRAMES,
                            1.0F, (frame + 1) / (float) WarWorld.FIRE_FRAMES,
                            ShowEffects.color(1.0F, 1.0F, 1.0F, 1.0F), 0x00F000F0);
                }
                default -> {
                }
            }
        }
    }

}
