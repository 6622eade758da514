package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.emotes.EmotePose;
import de.alvera.preiswaechter.friends.FriendKind;

import net.minecraft.class_1304;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_9334;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Places on the player's body where a friend is carried: the belly bag, the
 * keyring charm, the neck amulet, the leg, piggyback and the hood. Each place
 * draws its trinket, works out the friend's spot and sets the friend's pose.
 */
final class FriendCharms {

    private static final float PX = 0.9375f / 16f;
    private static final float LEGS = 5f / 16f;
    private static final float BODY = 7f / 16f;
    private static final float HEIGHT = 24f / 16f;

    private static final float GRAVITY = 8.5f;

    // Chest armour pads the front of the body.
    private static float chestArmour(class_742 player) {
        return GarmentRenderer.armour(player.method_6118(class_1304.field_6174), class_1304.field_6174) ? 1.1f : 0f;
    }

    // How far the back sticks out: chest armour, a glider or a visible cape.
    static float backOut(class_742 player) {
        class_1799 chest = player.method_6118(class_1304.field_6174);
        float out = GarmentRenderer.armour(chest, class_1304.field_6174) ? 1.1f : 0f;
        if (chest.method_57826(class_9334.field_54197)) {
            out = Math.max(out, 2.2f);
        } else if (player.method_74091(class_1664.field_7559) && player.method_52814().comp_1627() != null) {
            out += 1.1f;
        }
        return out;
    }

    // A damped pendulum per swinging carry, driven by the player's own motion.
    static final class Swing {
        float pitch, pitchV, roll, rollV;
        float lastAge = -1f;
        double lastX, lastY, lastZ, vx, vy, vz;
        float lastLimit;
    }

    // The player's body for this frame (camera-relative position, axes, walk and emote).
    private static final class Body {
        float x, y, z;
        float rightX, rightZ, aheadX, aheadZ;
        float lower, lean, yaw;
        boolean crouch;
        float walkPos, walkSpeed;
        EmotePose emote;
        float weight;
    }

    /**
     * Shared scratch objects: perch is not reentrant, and the returned spot is overwritten by the
     * next call.
     */
    private static final Body BODY_NOW = new Body();
    private static final FriendPerches.Spot SPOT = new FriendPerches.Spot();

    private FriendCharms() {
    }

    private static float sin(float a) {
        return (float) Math.sin(a);
    }

    private static float cos(float a) {
        return (float) Math.cos(a);
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    static boolean here(FriendKind.Place place) {
        return switch (place) {
            case BELLY, CHARM, NECK, LEG, PIGGYBACK, HOOD -> true;
            default -> false;
        };
    }

    // A point on the player given in model pixels (y counted down from the top),
    // in camera-relative world space.
    private static Vector3f at(Body body, float dx, float dy, float dz) {
        // The crouch lean and drop fade out toward the feet.
        float turn = Math.max(0, 1f - dy / 24f);
        return new Vector3f(
                body.x + body.rightX * (-dx * PX) + body.aheadX * ((-dz) * PX + body.lean * turn),
                body.y + (24f - dy) * PX - body.lower * turn,
                body.z + body.rightZ * (-dx * PX) + body.aheadZ * ((-dz) * PX + body.lean * turn));
    }

    // A point relative to a limb, turned by the limb's pose.
    private static Vector3f limb(Body body, float px, float py, float pz, float[] a, float x, float y, float z) {
        // Limb angles apply in Z, then Y, then X order, matching turn's array layout of x, y, z.
        Vector3f local = new Quaternionf().rotationZYX(a[2], a[1], a[0]).transform(new Vector3f(x, y, z));
        return at(body, px + local.x, py + local.y, pz + local.z);
    }

    // A limb's angles: the walk swing, blended toward the emote's pose by its weight.
    private static float[] turn(Body body, int part, float walk) {
        float[] a = {walk, 0, 0};

        if (body.weight > 0f && body.emote.set[part]) {
            // 0.017453292 is pi over 180, turning the emote's degrees into radians.
            a[0] = class_3532.method_16439(body.weight, walk, body.emote.rx[part] * 0.017453292f);
            a[1] = class_3532.method_16439(body.weight, 0f, body.emote.ry[part] * 0.017453292f);
            a[2] = class_3532.method_16439(body.weight, 0f, body.emote.rz[part] * 0.017453292f);
        }

        return a;
    }

    // The emote's offset of a limb pivot, scaled by its weight.
    private static float[] shift(Body body, int part) {
        // With no weight or an unset part, the offset is zero, so the limb stays at its plain
        // pivot.
        return body.weight <= 0f || !body.emote.set[part] ? new float[3] : new float[] {
                body.emote.px[part] * body.weight, body.emote.py[part] * body.weight, body.emote.pz[part] * body.weight};
    }

    // The model space of a limb pivot for parts drawn there, scaled 15/16 like
    // the player's model, offsets in sixteenths.
    private static void limbSpace(class_4587 matrices, Body body, float px, float py, float pz, float[] a) {
        float turn = Math.max(0, 1f - py / 24f);

        matrices.method_46416(
                body.x + body.aheadX * body.lean * turn,
                body.y - body.lower * turn,
                body.z + body.aheadZ * body.lean * turn);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - body.yaw));
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
        // Flips x and y into the player model's upside-down model space, then the pivot offset
        // below is in sixteenths of a block.
        matrices.method_22905(-1, -1, 1);
        matrices.method_46416(0, -1.5f, 0);
        matrices.method_46416(px / 16f, py / 16f, pz / 16f);
        matrices.method_22907(new Quaternionf().rotationZYX(a[2], a[1], a[0]));
    }

    private static void swing(Swing swing, double x, double y, double z, float age, Body body, float length, float k, float zeta) {
        float dt = age - swing.lastAge;

        // On the first call, a non-positive step or a gap over a quarter second, the swing only
        // resets its tracking and integrates nothing, so a stale or huge dt never enters the
        // acceleration terms below.
        if (swing.lastAge < 0f || dt <= 0f || dt > 0.25f) {
            swing.lastAge = age;
            swing.lastX = x;
            swing.lastY = y;
            swing.lastZ = z;
            swing.vx = swing.vy = swing.vz = 0;

            if (dt > 0.25f) { // after a long gap: halve the swing's speed
                swing.pitchV *= 0.5f;
                swing.rollV *= 0.5f;
            }

            return;
        }

        swing.lastAge = age;

        // Velocity is finite-differenced from the carry point's world position; acceleration is
        // the change of that velocity over the same dt, clamped to 30 per second squared on each
        // axis.
        double rawX = (x - swing.lastX) / dt;
        double rawY = (y - swing.lastY) / dt;
        double rawZ = (z - swing.lastZ) / dt;
        // A jump of more than 20 blocks a second (a teleport) keeps the old velocity.
        if (rawX * rawX + rawY * rawY + rawZ * rawZ > 400) {
            rawX = swing.vx;
            rawY = swing.vy;
            rawZ = swing.vz;
        }
        float aheadAcc = clamp((float) ((rawX - swing.vx) / dt), 30f);
        float upAcc = clamp((float) ((rawY - swing.vy) / dt), 30f);
        float sideAcc = clamp((float) ((rawZ - swing.vz) / dt), 30f);

        swing.lastX = x;
        swing.lastY = y;
        swing.lastZ = z;
        // The tracked velocity moves 60% of the way toward the raw sample each frame, smoothing
        // jitter before it feeds drag.
        swing.vx += 0.6f * (rawX - swing.vx);
        swing.vy += 0.6f * (rawY - swing.vy);
        swing.vz += 0.6f * (rawZ - swing.vz);

        // Acceleration and velocity along the body's ahead and right axes.
        float ax = aheadAcc * body.aheadX + sideAcc * body.aheadZ;
        float ay = aheadAcc * body.rightX + sideAcc * body.rightZ;
        float rvx = (float) (swing.vx * body.aheadX + swing.vz * body.aheadZ);
        float rvy = (float) (swing.vx * body.rightX + swing.vz * body.rightZ);
        float drag = -0.25f * rvx * Math.abs(rvx);
        float dragY = -0.25f * rvy * Math.abs(rvy);
        // Upward acceleration adds to gravity, but gravity never drops below 2, so the pendulum
        // still has a restoring pull when the player falls.
        float g = Math.max(2f, GRAVITY + upAcc);

        // Substeps of at most 0.008 seconds keep the explicit integration stable; a 0.05 second
        // frame runs 7 steps of about 0.00714 each.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.008f));
        float h = dt / steps;

        for (int i = 0; i < steps; i++) {
            // Pitch is pulled back by gravity and pushed by forward acceleration, damped by k,
            // biased by zeta and slowed by quadratic drag on forward speed.
            float pitchAcc = -(g * sin(swing.pitch) + ax * cos(swing.pitch)) / length
                    - k * swing.pitchV + zeta + drag;
            float rollAcc = -(g * sin(swing.roll) + ay * cos(swing.roll)) / length
                    - k * swing.rollV + dragY;

            // Velocity is updated before angle (semi-implicit Euler), which holds energy better
            // than updating both from the old values.
            swing.pitchV += pitchAcc * h;
            swing.rollV += rollAcc * h;
            swing.pitch += swing.pitchV * h;
            swing.roll += swing.rollV * h;
        }

        // Keep the swing from wrapping over.
        swing.pitch = clamp(swing.pitch, 1.3f);
        swing.roll = clamp(swing.roll, 1.1f);
    }

    private static float clamp(float v, float max) {
        return Math.max(-max, Math.min(max, v));
    }

    // A lower limit on the swing's pitch; a rising limit pushes the swing along.
    private static void atLeast(Swing swing, float angle, float dt) {
        if (swing.pitch < angle) {
            swing.pitch = angle;
            // The limit's own rate of change, capped at 6 radians per second, carries the swing
            // with it; dt of zero gives no push.
            float step = dt > 0f ? (angle - swing.lastLimit) / dt : 0f;
            // Keeping 60% of the speed after hitting the limit acts as a loss on impact.
            swing.pitchV = Math.max(swing.pitchV, Math.min(step, 6f)) * 0.6f;
        }

        // Stored every call, not only on contact, so the next frame's limit rate is measured
        // against this frame's limit.
        swing.lastLimit = angle;
    }

    // An upper limit on the swing's pitch; a falling limit pushes the swing along.
    private static void atMost(Swing swing, float angle, float dt) {
        if (swing.pitch > angle) {
            swing.pitch = angle;
            float step = dt > 0f ? (angle - swing.lastLimit) / dt : 0f;
            // Mirror of atLeast: a falling limit can drive the pitch speed negative, capped at -6.
            swing.pitchV = Math.min(swing.pitchV, Math.max(step, -6f)) * 0.6f;
        }

        swing.lastLimit = angle;
    }

    // The direction the swing hangs in, in world axes: straight down at rest.
    private static Vector3f hang(Swing swing, Body body) {
        float st = sin(swing.pitch);
        float ct = cos(swing.pitch);
        float sr = sin(swing.roll);
        float cr = cos(swing.roll);

        return new Vector3f(
                body.aheadX * st * cr + body.rightX * sr,
                -ct * cr,
                body.aheadZ * st * cr + body.rightZ * sr);
    }

    // Turns the spot so its up points along the given direction, facing the given yaw.
    private static void upAlong(FriendPerches.Spot spot, float onYaw, Vector3f up) {
        double r = Math.toRadians(onYaw);
        float ax = (float) -Math.sin(r);
        float az = (float) Math.cos(r);
        float rx = (float) -Math.cos(r);
        float rz = (float) -Math.sin(r);

        // Splits the up direction into its sideways and forward parts in the facing frame; asin is
        // clamped to [-1, 1] since rounding can push a unit component past it.
        float side = up.x * rx + up.z * rz;
        float fwd = up.x * ax + up.z * az;
        float roll = (float) Math.asin(Math.max(-1f, Math.min(1f, -side)));
        // atan2 keeps the pitch's sign right when up points below the horizontal.
        float pitch = (float) Math.atan2(fwd, up.y);

        spot.yaw = onYaw;
        spot.pitch = (float) Math.toDegrees(pitch);
        spot.roll = (float) Math.toDegrees(roll);
    }

    static FriendPerches.Spot perch(ArsenalStage stage, FriendsWorld.Mimi mimi, FriendKind.Place place, int side,
                                    class_742 player, class_243 lagged, float yaw, float walkYaw, float scale,
                                    FriendFigure.Pose pose, float tickDelta, int light,
                                    EmotePose emote, float weight) {
        Body body = BODY_NOW;
        body.x = (float) (lagged.field_1352 - stage.camX);
        body.y = (float) (lagged.field_1351 - stage.camY);
        body.z = (float) (lagged.field_1350 - stage.camZ);
        body.rightX = (float) -Math.cos(Math.toRadians(yaw));
        body.rightZ = (float) -Math.sin(Math.toRadians(yaw));
        body.aheadX = (float) -Math.sin(Math.toRadians(yaw));
        body.aheadZ = (float) Math.cos(Math.toRadians(yaw));
        body.crouch = player.method_18276();
        body.lower = body.crouch ? 0.3f : 0;
        body.lean = body.crouch ? 0.2f : 0;
        body.yaw = yaw;

        body.walkPos = player.field_42108.method_48572(tickDelta);
        body.walkSpeed = Math.min(1, player.field_42108.method_48570(tickDelta));
        body.emote = emote;
        body.weight = weight;

        // Each friend keeps its own swing state across frames; created lazily on first perch.
        if (mimi.swing == null) {
            mimi.swing = new Swing();
        }

        FriendPerches.Spot spot = SPOT;
        spot.yaw = yaw;
        spot.pitch = 0;
        spot.roll = 0;
        spot.size = 1;

        // Any side other than 1 counts as left.
        boolean left = side != 1;

        switch (place) {
            // Any place not listed, HOOD included, falls back to the hood.
            default -> hood(stage, mimi, body, player, scale, pose, light, spot);
            case NECK -> neck(stage, mimi, body, player, scale, pose, light, spot);
            case CHARM -> charm(stage, mimi, body, player, left, scale, pose, light, spot);
            case LEG -> leg(mimi, body, player, left, scale, pose, spot);
            case PIGGYBACK -> piggyback(mimi, body, player, walkYaw, scale, pose, spot);
            case BELLY -> belly(stage, mimi, body, player, scale, pose, light, spot);
        }

        return spot;
    }

    private static void belly(ArsenalStage stage, FriendsWorld.Mimi mimi, Body body, class_742 player, float scale, FriendFigure.Pose pose, int light, FriendPerches.Spot spot) {
        float age = mimi.age;
        // Whichever is thicker of chest armour (1.1) or leg armour (0.6) pushes the bag out.
        float layers = Math.max(chestArmour(player),
                GarmentRenderer.armour(player.method_6118(class_1304.field_6172), class_1304.field_6172) ? 0.6f : 0);
        float strap = 0.04f * sin(body.walkPos * 0.6662f) * body.walkSpeed;
        float[] armPose = {body.crouch ? 0.42f : 0f, 0f, strap};

        // The bag at the front of the waist, in the hip's space.
        stage.pose.method_22903();
        limbSpace(stage.pose, body, 0f, 9.4f, -2.05f - layers, armPose);
        FriendShapes.draw(stage, FriendTrinkets.bellyBag(), shape -> {
            shape.part("belt").field_3665 = false;
            shape.part("bag").field_3665 = true;
        }, light, 1f, false);

        // Read before the belt's scaling below changes the pose, so the friend sits at the bag's
        // opening.
        Vector3f mouth = stage.at(0, 0, -0.09375f);

        // The belt, widened to go around any armour.
        stage.pose.method_46416(0, 0, (2 + layers) / 16f);
        // With no armour the scale is 1 on x and z; chest armour at 1.1 widens x by 5.1/4 and
        // depth by 3.1/2.
        stage.pose.method_22905((4 + layers) / 4, 1, (2 + layers) / 2);
        stage.pose.method_46416(0, 0, -0.125f);
        FriendShapes.draw(stage, FriendTrinkets.bellyBag(), shape -> {
            shape.part("belt").field_3665 = true;
            shape.part("bag").field_3665 = false;
        }, light, 1f, false);
        stage.pose.method_22909();

        spot.size = 0.74f;
        float d = scale * spot.size;
        spot.x = mouth.x;
        spot.y = mouth.y - 0.68437505f * d;
        spot.z = mouth.z;
        spot.pitch = body.crouch ? 24f : 0f;
        spot.roll = (float) Math.toDegrees(strap);

        pose.legs = false;

        // Munches a cookie for 5.5 of every 9 seconds, otherwise looks around.
        float bite = (age + mimi.seed * 3f) % 9f;

        if (bite < 5.5f) {
            float noms = sin(age * 15f);
            pose.leftArmX = pose.rightArmX = -1.9f + 0.08f * noms;
            pose.leftArmZ = 0.42f;
            pose.rightArmZ = -0.42f;
            pose.headPitch = 0.12f + 0.07f * noms;
            pose.headYaw = rad(8 * sin(age * 0.7f));
        } else {
            pose.leftArmX = pose.rightArmX = -1.05f;
            pose.leftArmZ = 0.3f;
            pose.rightArmZ = -0.3f;
            pose.headYaw = rad(40 * sin(age * 0.9f + mimi.seed));
            pose.headPitch = rad(-6);
        }
    }

    private static void charm(ArsenalStage stage, FriendsWorld.Mimi mimi, Body body, class_742 player, boolean left, float scale, FriendFigure.Pose pose, int light, FriendPerches.Spot spot) {
        float side = left ? -1f : 1f;
        float age = mimi.age;
        Swing swing = mimi.swing;
        // dt of zero on the first frame lets the limit record itself without pushing.
        float dt = swing.lastAge < 0f ? 0f : age - swing.lastAge;

        Vector3f catchAt = at(body, side * 2.7f, 10.4f,
                2.3f + Math.max(chestArmour(player),
                        GarmentRenderer.armour(player.method_6118(class_1304.field_6172), class_1304.field_6172) ? 0.6f
                                : 0f));

        spot.size = 7.2f / 16f;
        float d = scale * spot.size;
        float arm = 0.15820312f; // length of the keyring
        // The effective pendulum length counts only 60% of the friend's height beyond the keyring.
        float length = arm + 1.5f * d * 0.6f;

        // The leg's swing under the walk or emote lifts the limit on the pendulum.
        float arms = (float) Math.cos(body.walkPos * 0.6662f + (left ? 0 : Math.PI)) * 1.4f * body.walkSpeed;
        float[] charmPose = turn(body, left ? 4 : 5, arms);
        swing(swing, stage.camX + catchAt.x, stage.camY + catchAt.y, stage.camZ + catchAt.z,
                age, body, length, 1.6f, 0f);
        // As the leg swings forward the upper limit on pitch drops, so the leg kicks the charm
        // back; the asin argument is clamped to ±0.95.
        atMost(swing, (float) Math.asin(Math.max(-0.95f, Math.min(0.95f,
                (-0.15f - 2.2f * (float) Math.sin(Math.max(0f, charmPose[0]))) / 3.6f))), dt);

        Vector3f sway = hang(swing, body);

        stage.pose.method_22903();
        stage.pose.method_46416(catchAt.x, catchAt.y, catchAt.z);
        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - body.yaw));
        stage.pose.method_22907(class_7833.field_40714.rotation(swing.pitch));
        stage.pose.method_22907(class_7833.field_40718.rotation(swing.roll));
        stage.pose.method_22905(0.9375f, 0.9375f, 0.9375f);
        stage.pose.method_22905(-1, -1, 1);
        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(90));
        FriendShapes.draw(stage, FriendTrinkets.keyring(), null, light, 1f, false);
        stage.pose.method_22909();

        // The friend's up points back along the swing toward the catch point.
        Vector3f keyUp = new Vector3f(sway).negate(); // the friend's up points back along the swing
        upAlong(spot, body.yaw + 180f + side * 35f, keyUp);

        // The friend hangs at the end of the swing.
        float reach = arm + 1.5f * d;
        spot.x = catchAt.x + sway.x * reach;
        spot.y = catchAt.y + sway.y * reach;
        spot.z = catchAt.z + sway.z * reach;

        // Arms go up when the swing is fast, otherwise sway with it.
        if (Math.abs(swing.pitchV) + Math.abs(swing.rollV) > 3.2f) {
            pose.leftArmX = -2.6f;
            pose.rightArmX = -2.6f;
            pose.leftArmZ = -0.8f;
            pose.rightArmZ = 0.8f;
        } else {
            pose.leftArmX = -0.15f * sin(age * 1.3f) - 0.2f * swing.pitchV;
            pose.rightArmX = 0.15f * sin(age * 1.3f) - 0.2f * swing.pitchV;
            pose.leftArmZ = -0.35f + 0.1f * swing.rollV;
            pose.rightArmZ = 0.35f + 0.1f * swing.rollV;
        }

        // Legs dangle with the swing.
        pose.leftLegX = clamp(-0.35f * swing.pitchV - 0.1f * sin(age * 2.0f), 0.9f);
        pose.rightLegX = clamp(-0.35f * swing.pitchV + 0.1f * sin(age * 2.0f), 0.9f);
        pose.headYaw = rad(30 * sin(age * 0.5f + mimi.seed));
    }

    private static void neck(ArsenalStage stage, FriendsWorld.Mimi mimi, Body body, class_742 player, float scale, FriendFigure.Pose pose, int light, FriendPerches.Spot spot) {
        float age = mimi.age;
        Swing swing = mimi.swing;
        float dt = swing.lastAge < 0f ? 0f : age - swing.lastAge;
        float front = chestArmour(player);

        // The amulet hangs in front of the chest, further out over chest armour,
        // and cannot swing back into the body.
        Vector3f chestAt = at(body, 0f, -0.2f, -2.1f - front);
        float radius = 0.26367188f;

        swing(swing, stage.camX + chestAt.x, stage.camY + chestAt.y, stage.camZ + chestAt.z,
                age, body, radius, 2.4f, 0f);
        // The amulet cannot swing back into the chest; crouching tilts the limit to 0.48 radians.
        atLeast(swing, body.crouch ? 0.48f : 0.04f, dt);

        // Little sideways swing against the chest.
        if (Math.abs(swing.roll) > 0.5f) {
            swing.roll = clamp(swing.roll, 0.5f);
            swing.rollV = 0f;
        }

        float pitch = swing.pitch;
        float roll = swing.roll;

        stage.pose.method_22903();
        stage.pose.method_46416(chestAt.x, chestAt.y, chestAt.z);
        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - body.yaw));
        stage.pose.method_22907(class_7833.field_40714.rotation(pitch));
        stage.pose.method_22907(class_7833.field_40718.rotation(roll));
        stage.pose.method_22905(0.9375f, 0.9375f, 0.9375f);
        stage.pose.method_22905(-1, -1, 1);
        stage.pose.method_46416(0, 0.025f, 0);
        stage.pose.method_22905(0.8f, 0.8f, 0.8f);
        FriendShapes.draw(stage, FriendTrinkets.amulet(), null, light, 1f, false);

        // Both points are read while the amulet's pose is still pushed, so they follow its swing
        // and scale.
        Vector3f pendant = stage.at(0, 0.3375f, -0.03125f);
        Vector3f catchAt = stage.at(0, 0, 0); // where the chains end
        stage.pose.method_22909();

        // A chain from each side of the collar down to the amulet.
        for (int s = -1; s <= 1; s += 2) {
            Vector3f clasp = at(body, s * 2.6f, 0.1f, -2.05f - front);
            chain(stage, FriendTrinkets.link(), new Vector3f[] {clasp, catchAt}, 6, light);
        }

        spot.x = pendant.x;
        spot.y = pendant.y;
        spot.z = pendant.z;
        spot.yaw = body.yaw;
        spot.pitch = -(float) Math.toDegrees(pitch);
        spot.roll = (float) Math.toDegrees(roll);
        spot.size = 0.34f;

        // Now and then the friend waves or taps at the player.
        float rub = (age + mimi.seed * 5f) % 11f;

        if (rub < 1.6f) {
            pose.rightArmX = -2.5f;
            pose.rightArmZ = 0.85f + 0.35f * sin(age * 12f);
            pose.leftArmX = -0.2f;
            pose.leftArmZ = -0.75f;
        } else if (rub > 6f && rub < 7.6f) {
            pose.rightArmX = -1.55f - 0.25f * Math.max(0, sin(age * 16f));
            pose.rightArmZ = -0.1f;
            pose.leftArmX = -0.4f;
            pose.leftArmZ = -0.7f;
        } else {
            pose.leftArmX = pose.rightArmX = -0.25f;
            pose.leftArmZ = -0.85f;
            pose.rightArmZ = 0.85f;
        }

        // Legs slightly apart.
        pose.rightLegZ = 0.06f;
        pose.leftLegZ = -0.06f;

        pose.headYaw = rad(30 * sin(age * 0.45f + mimi.seed));
        pose.headPitch = rad(-4);
    }

    // Links evenly spaced along each segment of a path through the given points.
    private static void chain(ArsenalStage stage, FriendShapes.Shape shape, Vector3f[] points, int links, int light) {
        for (int s = 0; s + 1 < points.length; s++) {
            for (int i = 0; i < links; i++) {
                Vector3f at = new Vector3f(points[s]).lerp(points[s + 1], (i + 0.5f) / links);
                stage.pose.method_22903();
                stage.pose.method_46416(at.x, at.y, at.z);
                stage.pose.method_22905(0.9375f, 0.9375f, 0.9375f);
                FriendShapes.draw(stage, shape, null, light, 1f, false);
                stage.pose.method_22909();
            }
        }
    }

    private static void leg(FriendsWorld.Mimi mimi, Body body, class_742 player, boolean left, float scale, FriendFigure.Pose pose, FriendPerches.Spot spot) {
        float side = left ? -1f : 1f;
        float age = mimi.age;
        float walk = (float) Math.cos(body.walkPos * 0.6662f + (left ? 0 : Math.PI)) * 1.4f * body.walkSpeed;
        int part = left ? 4 : 5;
        float[] a = turn(body, part, walk);
        float[] s = shift(body, part);

        // The friend clings to the outside of the leg, turned with the leg's
        // swing and pushed out by leg armour.
        float armour = GarmentRenderer.armour(player.method_6118(class_1304.field_6172), class_1304.field_6172) ? 0.6f : 0f;
        float px = side * 1.9f + s[0];
        float py = 12f + s[1];
        float pz = s[2];
        spot.size = 0.72f;
        float d = scale * spot.size;
        // The hip offset grows with the friend's size, converted back to model pixels by dividing
        // by PX.
        float hip = side * (2 + armour + 0.375f * d / PX * 0.8f);
        float reach = 0.53125f * d / PX;
        Vector3f top = limb(body, px, py, pz, a, hip, 4.6f, 0);
        Vector3f bottom = limb(body, px, py, pz, a, hip, 4.6f + reach, 0);
        spot.x = bottom.x;
        spot.y = bottom.y;
        spot.z = bottom.z;
        // The friend's up points from where it holds on back toward the top of the leg.
        upAlong(spot, body.yaw + (left ? -90 : 90), new Vector3f(top).sub(bottom).normalize());

        pose.leftArmX = pose.rightArmX = -1.5f;
        pose.rightArmZ = -0.55f;
        pose.leftArmZ = 0.55f;
        pose.leftLegX = pose.rightLegX = -1.25f;
        pose.rightLegZ = -0.4f;
        pose.leftLegZ = 0.4f;

        if (body.walkSpeed > 0.6f && (age + mimi.seed) % 4f < 1.5f) { // waves now and then while running
            if (left) {
                pose.leftArmX = -2.2f;
                pose.leftArmZ = -0.9f + 0.3f * sin(age * 12f);
            } else {
                pose.rightArmX = -2.2f;
                pose.rightArmZ = 0.9f - 0.3f * sin(age * 12f);
            }

            pose.headYaw = rad(left ? 70 : -70);
            pose.headPitch = rad(-15);
        } else { // otherwise looks out to the side now and then
            float doze = Math.max(0, sin(age * 0.33f + mimi.seed));

            pose.headYaw = rad(65 * (left ? 1 : -1) * doze);
            pose.headPitch = rad(-14 + 10 * sin(age * 0.5f));
            pose.headRoll = rad(-10 * side * (1 - doze));
        }
    }

    private static void piggyback(FriendsWorld.Mimi mimi, Body body, class_742 player, float walkYaw, float scale, FriendFigure.Pose pose, FriendPerches.Spot spot) {
        float age = mimi.age;
        float front = backOut(player);

        spot.size = 0.92f;
        float d = scale * spot.size;
        // The wrapped yaw difference picks a side once the walk direction is over 20 degrees off
        // the body; otherwise a slow sine flips between sides.
        float turn = class_3532.method_15393(walkYaw - body.yaw);
        float target = Math.abs(turn) > 20f ? Math.signum(turn) : sin(age * 0.21f + mimi.seed) > 0f ? 1f : -1f;

        // Eases toward the side the player turns to, or idly shifts from side to side.
        mimi.sit += (target - mimi.sit) * 0.06f;

        float sit = mimi.sit;
        Vector3f sitAt = at(body, -sit * 0.8f,
                6.2f - 0.35f * Math.abs(sin(body.walkPos * 0.6662f)) * body.walkSpeed, 2 + front + 0.75f * d / PX * 0.5f + 0.3f);
        spot.x = sitAt.x;
        spot.y = sitAt.y - 0.553125f * d;
        spot.z = sitAt.z;
        spot.yaw = body.yaw;
        spot.pitch = body.crouch ? 28f : 0f;
        spot.roll = -sit * 4f;

        pose.leftArmX = pose.rightArmX = -2.55f;
        pose.rightArmZ = 0.95f;
        pose.leftArmZ = -0.95f;
        pose.rightLegZ = 0.85f;
        pose.leftLegZ = -0.85f;
        pose.leftLegX = pose.rightLegX = -0.7f + 0.2f * sin(body.walkPos * 0.6662f) * body.walkSpeed;

        pose.headYaw = rad(sit * 50f);
        pose.headRoll = rad(sit * 6f);
        pose.headPitch = rad(-10f);

        // Only while airborne and rising faster than 0.1, and not while cheering.
        if (!player.method_24828() && player.method_18798().field_1351 > 0.1 && mimi.cheer <= 0f) { // legs swing up while the player jumps
            pose.leftLegX = pose.rightLegX = -0.4f;
        }
    }

    private static void hood(ArsenalStage stage, FriendsWorld.Mimi mimi, Body body, class_742 player, float scale, FriendFigure.Pose pose, int light, FriendPerches.Spot spot) {
        float age = mimi.age;
        float front = backOut(player);
        float walk = 0.035f * sin(body.walkPos * 0.6662f * 2) * body.walkSpeed;

        stage.pose.method_22903();
        limbSpace(stage.pose, body, 0f, 0f, 2f + front, new float[] {body.crouch ? 0.5f : 0f, 0f, 0f});
        stage.pose.method_22907(class_7833.field_40714.rotation(-walk)); // bobs with the walk
        FriendShapes.draw(stage, FriendTrinkets.hood(), null, light, 1f, false);
        Vector3f brim = stage.at(0, 0.14375f, 0.24375f);
        stage.pose.method_22909();

        spot.size = 12.8f / 16f;
        float d = scale * spot.size;
        spot.x = brim.x;
        spot.y = brim.y - 0.234375f * d;
        spot.z = brim.z;
        spot.yaw = body.yaw + 180f; // facing backwards, out of the hood
        spot.pitch = body.crouch ? -26f : 0f;

        // Sits low in the hood with the arms resting on the rim.
        pose.legs = false;
        pose.leftArmX = pose.rightArmX = -1f;
        pose.leftArmZ = -0.45f;
        pose.rightArmZ = 0.45f;

        float peek = (age + mimi.seed * 2f) % 10f;
        // The ten-second period count alternates the peek side between periods.
        float dir = (int) ((age + mimi.seed * 2f) / 10f) % 2 == 0 ? 1f : -1f;

        // Every ten seconds the head turns out to one side, alternating, easing
        // in and out, then goes back to looking around.
        float t = peek < 2.2f ? Math.max(0f, Math.min(1f, Math.min(peek, 2.2f - peek) / 0.5f)) : 0f;
        float eased = t * t * (3 - 2 * t);
        float ears = 25 * sin(age * 0.4f + mimi.seed);

        pose.headYaw = rad(ears + (dir * 70 - ears) * eased);
        pose.headPitch = rad(4 - 12 * eased);
    }

    // Drawn after the friend itself: the belly bag's cookie, eaten in bites,
    // with an occasional crumb glint.
    static void after(ArsenalStage stage, FriendsWorld.Mimi mimi, FriendPerches.Spot spot, float scale, FriendFigure.Pose pose, int light) {
        if (mimi.kind != FriendKind.BELLY_BAG) {
            return;
        }

        float chew = (mimi.age + mimi.seed * 3f) % 9f;
        // Shrinks 13% per 1.1 seconds of munching down to a floor of 0.35; after 5.5 seconds it
        // holds at 0.35 (1 - 0.65).
        float belly = Math.max(0.35f, 1 - 0.13f * (chew < 5.5f ? (float) Math.floor(chew / 1.1f) : 5f));

        // Pushes a matrix that the second pop below removes, so the two pops must stay paired with
        // this push and the local push.
        FriendFigure.push(stage, spot.x, spot.y, spot.z, spot.yaw, spot.pitch, spot.roll, scale);

        // While munching the cookie is held at the mouth, otherwise between the hands.
        Vector3f l = FriendFigure.hand(pose, true);
        Vector3f r = FriendFigure.hand(pose, false);
        Vector3f mid = new Vector3f(l).add(r).mul(0.5f);
        boolean munching = chew < 5.5f;

        stage.pose.method_22903();

        if (munching) {
            FriendFigure.head(stage.pose, pose);
            stage.pose.method_46416(0, -0.08125f, -0.278125f);
            stage.pose.method_22905(2f / 3f, 2f / 3f, 2f / 3f);
        } else {
            // Hand positions are in model pixels, hence the division by 16.
            stage.pose.method_46416(mid.x / 16f, mid.y / 16f + 0.6f * 1 / 16f, mid.z / 16f - 1.2f * 1 / 16f);
        }

        stage.pose.method_22905(2.1f * belly, 2.1f * belly, 1.6f); // shrinks with each bite
        FriendShapes.draw(stage, FriendTrinkets.cookie(), null, light, 1f, false);
        Vector3f crumb = stage.at(0, 0.09375f, 0);
        stage.pose.method_22909();
        stage.pose.method_22909();

        if (munching && stage.random.nextFloat() < 0.05f) { // the occasional crumb
            FriendsWorld.glint(stage.camX + crumb.x, stage.camY + crumb.y, stage.camZ + crumb.z,
                    0xFFB07840, 0.012f * scale / 0.34f, 0.5f);
        }
    }
}
