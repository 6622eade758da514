/*
 * Works out where a small companion figure sits on or beside a player each frame and poses its
 * limbs to suit. `perch` moves the anchor into a camera-relative frame held in `BODY`. For arm,
 * hip, chest and foot places it follows the player model's own limb geometry, drawing any seat,
 * pouch or carrier on `s.pose` on the way. Every other place goes to `beside`. Results go into the
 * single shared `SPOT` and the caller's `FriendFigure.Pose`, so each call overwrites what the last
 * one returned. `after` then draws the shoulder angel's or devil's extras from that `Spot`, and
 * every push on `s.pose` is matched by a pop before returning.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendKind;

import net.minecraft.class_1306;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7920;

import org.joml.Vector3f;

/** Where a friend sits on or beside the player, per place. */
final class FriendPerches {

    private FriendPerches() {}

    /** One texel of the player model at its 0.9375 render scale. */
    private static final float PX = 0.05859375f;

    private static final float ROUND = 14f;

    /**
     * Float shorthands, so the many pose formulas below stay short.
     */
    private static float sin(float rad) {
        return (float) Math.sin(rad);
    }

    private static float rad(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /** Drop from a sitting friend's seat point to its feet, per unit of scale. */
    private static final float LEGS = 0.3125f;

    /**
     * Maps a player-model texel position (24 at the feet) into camera-relative world space. The crouch sink
     * and lean fade out toward the feet.
     */
    private static Vector3f at(Body s, float across, float upBody, float ahead) {
        // The weight falls from 1 at the top of the model to 0 at the feet, for example 0.5 at
        // upBody 12, and stays at 0 past 24; crouch drop and lean scale by it.
        float sink = Math.max(0f, 1f - upBody / 24f);
        // Sideways texels are negated, like the model space `limbSpace` builds with its -1 x
        // scale.
        float ax = -across * PX;
        // upBody counts down from the top, so upBody 0 lands 24 × PX = 1.40625 above the anchor
        // and upBody 24 lands on it.
        float ay = (24f - upBody) * PX;
        float az = -ahead * PX + s.lean * sink;
        // (rx, rz) is the sideways axis and (ax, az) the forward one, both derived from viewYaw in
        // `perch`.
        return new Vector3f(s.x + s.rx * ax + s.ax * az,
                s.y + ay - s.lower * sink,
                s.z + s.rz * ax + s.az * az);
    }

    /** A point offset along one of the player model's limbs, turned with that limb's swing. */
    private static Vector3f limb(Body s, float ox, float upOrigin, float forward,
                                 float rotation, float px, float pyPx, float pzPx) {
        // Turns the offset (pyPx down, pzPx ahead) about the limb pivot in the up/forward plane;
        // at rotation 0 the point sits pyPx texels straight below the pivot.
        float co = (float) Math.cos(rotation);
        float si = (float) Math.sin(rotation);
        return at(s, ox + px,
                upOrigin + pyPx * co - pzPx * si, forward + pyPx * si + pzPx * co);
    }

    /** Pushes the space the limb's children are drawn in, matching the player model render. */
    private static void limbSpace(class_4587 pose, Body s, float ox, float upOrigin, float forward, float rotation) {
        // Same weight as in `at`, so things drawn here line up with points computed by `at` and
        // `limb`.
        float sink = Math.max(0f, 1f - upOrigin / 24f);
        pose.method_46416(s.x + s.ax * s.lean * sink, s.y - s.lower * sink, s.z + s.az * s.lean * sink);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - s.yaw));
        pose.method_22905(0.9375f, 0.9375f, 0.9375f);
        // Flips x and y; the 1.5 drop that follows is 24 / 16, which puts model y 0 at the top of
        // the 24-texel figure.
        pose.method_22905(-1f, -1f, 1f);
        pose.method_46416(0f, -1.5f, 0f);
        // Pivot given in texels, hence the division by 16, and the swing below must match the
        // rotation handed to `limb` for the same limb.
        pose.method_46416(ox / 16f, upOrigin / 16f, forward / 16f);
        pose.method_22907(class_7833.field_40714.rotation(rotation));
    }

    /**
     * Camera-relative frame of the player: anchor position, sideways and forward axes, crouch drop
     * and lean, and view yaw.
     */
    private static final class Body {
        float x, y, z, rx, rz, ax, az, lower, lean, yaw;
    }

    /** Where and how a friend sits; one reused instance. */
    static final class Spot {
        /**
         * Angles are in degrees; size is reset to 1 on every `perch` call and is not changed
         * elsewhere here.
         */
        float x, y, z, yaw, pitch, roll;
        float size = 1f;
    }

    /**
     * Single shared instances; callers must read the returned Spot before the next `perch` call.
     */
    private static final Body BODY = new Body();
    private static final Spot SPOT = new Spot();

    /**
     * Where a position-bound friend sits: its anchor moved into the camera-relative frame, then placed by the
     * place's recipe, which also draws the seat, pouch or carrier it sits in. Replies into {@link #SPOT},
     * reused on the render thread. Slot 1 is the right side, any other the left.
     */
    static Spot perch(ArsenalStage s, FriendsWorld.Mimi m, FriendKind.Place place, int slot,
                           class_742 op, class_243 anchor, float viewYaw, float baseYaw,
                           float scale, FriendFigure.Pose pose, float tickDelta, int light) {
        Body b = BODY;
        b.x = (float) (anchor.field_1352 - s.camX);
        b.y = (float) (anchor.field_1351 - s.camY);
        b.z = (float) (anchor.field_1350 - s.camZ);
        // For viewYaw 0 this gives rx = -1, rz = 0, ax = 0, az = 1: forward along +z, sideways
        // along -x.
        b.rx = (float) -Math.cos(Math.toRadians(viewYaw));
        b.rz = (float) -Math.sin(Math.toRadians(viewYaw));
        b.ax = (float) -Math.sin(Math.toRadians(viewYaw));
        b.az = (float) Math.cos(Math.toRadians(viewYaw));
        // When op's method_18276 is true the body drops 0.3 and leans 0.2 forward; both fade
        // toward the feet via the sink weight.
        b.lower = op.method_18276() ? 0.3f : 0f;
        b.lean = op.method_18276() ? 0.2f : 0f;
        b.yaw = viewYaw;
        boolean left = slot != 1;
        float sign = left ? -1f : 1f;
        float age = m.age;
        // Ratio to the 0.34 base scale, so scale 0.34 gives 1.
        float sc = scale / 0.34f;
        float gait = op.field_42108.method_48572(tickDelta);
        // Speed is capped at 1 and multiplies every swing, so a player with speed 0 leaves all
        // limbs at rest.
        float speed = Math.min(1f, op.field_42108.method_48570(tickDelta));
        Spot out = SPOT;
        // Resets the reused Spot so angles from a previous call never leak into this one.
        out.yaw = viewYaw;
        out.pitch = 0f;
        out.roll = 0f;
        out.size = 1f;

        switch (place) {
            case ARM -> {
                class_7920 model = op.method_52814().comp_1629();
                boolean slim = model == class_7920.field_41122;
                // The left arm is shifted by π so the two arms swing opposite; for example, speed
                // 0.5 limits the swing to ±0.5 rad.
                float rotation = (float) Math.cos(gait * 0.6662f + (left ? Math.PI : 0.0)) * speed;
                // An arm holding an item swings less and is raised a little.
                boolean mainHand = left == (op.method_6068() == class_1306.field_6183);
                if (!(mainHand ? op.method_6047() : op.method_6079()).method_7960())
                    rotation = rotation * 0.5f - 0.314f;
                // Slim arms are narrower, so the wrist offset shrinks from 3 to 2 texels.
                float liaX = slim ? 2f : 3f;

                if (m.kind == FriendKind.ARM_SEAT) {
                    float seatX = slim ? 0.5f : 1f;
                    // Pushed so the seat is drawn in the arm's swinging space; the origin is read
                    // before the matching pop.
                    s.pose.method_22903();
                    limbSpace(s.pose, b, sign * 5f, 2f, 0f, rotation);
                    float ax = sign * seatX / 16f;
                    float ay = 0.25f;
                    float az = 0f;
                    s.pose.method_46416(ax, ay, az);
                    // Turns the left-side seat half round, mirroring the right one.
                    if (left) s.pose.method_22907(class_7833.field_40716.rotationDegrees(180f));
                    FriendShapes.draw(s, FriendCraft.armSeat(), null, light, 1f, false);
                    Vector3f origin = s.at(0.2875f, 0.0875f, 0f);
                    s.pose.method_22909();
                    out.x = origin.x;
                    // LEGS × scale drops from the seat point to the friend's feet.
                    out.y = origin.y - LEGS * scale;
                    out.z = origin.z;
                    out.pitch = (float) Math.toDegrees(rotation);
                    pose.sit();
                    // Dangling legs kick out of phase by 2.4; slot shifts the phase so two friends
                    // differ.
                    pose.rightLegX = -0.35f + 0.3f * sin(age * 2.3f + slot);
                    pose.leftLegX = -0.35f + 0.3f * sin(age * 2.3f + slot + 2.4f);
                    if (left) { pose.leftArmX = -0.4f; pose.leftArmZ = -0.75f; pose.rightArmX = -0.6f; }
                    else { pose.rightArmX = -0.4f; pose.rightArmZ = 0.75f; pose.leftArmX = -0.6f; }
                    // Head sways ±30° about a rest turn of 15° set by side.
                    pose.headYaw = rad(30f * sin(age * 0.42f + m.seed) - (sign * 15f));
                } else {
                    // Point 5.5 texels down the arm from its shoulder pivot, liaX texels out to
                    // the side.
                    Vector3f wrist = limb(b, sign * 5f, 2f, 0f, rotation, sign * liaX, 5.5f, 0f);
                    float face = 0.375f * scale + 0.01f;
                    // Pushes the friend outward from the arm's surface by `face` along the
                    // sideways axis.
                    out.x = wrist.x + b.rx * -sign * face;
                    out.y = wrist.y - LEGS * scale;
                    out.z = wrist.z + b.rz * -sign * face;
                    out.yaw = viewYaw + (left ? -90f : 90f);
                    out.roll = (left ? -1f : 1f) * (float) Math.toDegrees(rotation);
                    pose.leftArmX = pose.rightArmX = -1.45f;
                    pose.rightArmZ = -0.5f;
                    pose.leftArmZ = 0.5f;
                    pose.leftLegX = pose.rightLegX = -1.2f;
                    pose.rightLegZ = -0.35f;
                    pose.leftLegZ = 0.35f;
                    // max(0, sin) lets the head turn only one way and rest forward for half of
                    // each cycle.
                    pose.headYaw = rad((left ? 1 : -1) * 55 * Math.max(0f, sin(age * 0.37f + m.seed)));
                    pose.headPitch = rad(-8f);
                    pose.headRoll = rad(6f * sin(age * 1.1f));
                }
            }
            case HIP -> {
                // Gentle pouch sway of at most 0.05 rad, scaled by speed.
                float swing = 0.05f * (float) Math.sin(gait * 0.6662f) * speed;
                s.pose.method_22903();
                limbSpace(s.pose, b, sign * 2.1f, 7.5f, -2.4f, 0f);
                s.pose.method_22907(class_7833.field_40718.rotation(swing));
                FriendShapes.draw(s, FriendCraft.pouch(), null, light, 1f, false);
                Vector3f origin = s.at(0f, 0f, -0.125f);
                s.pose.method_22909();
                out.x = origin.x;
                out.y = origin.y - 0.553125f * scale;
                out.z = origin.z;
                out.yaw = viewYaw + (left ? 25f : -25f);
                out.roll = (float) Math.toDegrees(swing);
                pose.legs = false;
                // For 1.4 of every 8 units of age + seed the right arm lifts and waves; for
                // example age 10 with seed 0 gives 2, so no wave.
                if ((age + m.seed) % 8f < 1.4f) {
                    pose.rightArmX = -2.6f;
                    pose.rightArmZ = -0.2f + 0.45f * sin(age * 13f);
                } else {
                    pose.rightArmX = -0.8f;
                    pose.rightArmZ = 0.2f;
                }
                pose.leftArmX = -0.8f;
                pose.leftArmZ = -0.2f;
                pose.headYaw = rad(40f * sin(age * 0.36f + m.seed));
                pose.headPitch = rad(-8f);
            }
            case CHEST -> {
                s.pose.method_22903();
                // Carrier pivots at the chest and tilts 0.45 rad while op's method_18276 is true.
                limbSpace(s.pose, b, 0f, 5f, -3.25f, op.method_18276() ? 0.45f : 0f);
                FriendShapes.draw(s, FriendCraft.carrier(), null, light, 1f, false);
                Vector3f origin = s.at(0f, 0.1625f, -0.0625f);
                s.pose.method_22909();
                out.x = origin.x;
                out.y = origin.y - LEGS * scale;
                out.z = origin.z;
                out.pitch = op.method_18276() ? 20f : 0f;
                // Legs kick in opposite phase.
                pose.rightLegX = 0.45f * sin(age * 5.2f);
                pose.leftLegX = -0.45f * sin(age * 5.2f);
                pose.rightLegZ = 0.1f;
                pose.leftLegZ = -0.1f;
                // One wave drives both arms in opposite directions.
                float wave = sin(age * 3.1f + m.seed);
                pose.rightArmX = -0.7f + 0.35f * wave;
                pose.leftArmX = -0.7f - 0.35f * wave;
                pose.rightArmZ = 0.55f;
                pose.leftArmZ = -0.55f;
                pose.headYaw = rad(30f * sin(age * 0.5f + m.seed));
            }
            case FOOT -> {
                // Leg phase is offset the other way from the arms' (π on the right), with 1.4
                // amplitude before the speed factor.
                float rawStep = 1.4f * (float) Math.cos(gait * 0.6662f + (left ? 0.0 : Math.PI));
                float step = rawStep * speed;
                // Point 11.2 texels down and 2.2 ahead of the hip pivot at texel 12, following the
                // leg's step.
                Vector3f paw = limb(b, sign * 1.9f, 12f, 0f, step, 0f, 11.2f, -2.2f);
                // Stands 0.375 × scale ahead of the foot, facing back at the player.
                out.x = paw.x + b.ax * (0.375f * scale);
                out.y = paw.y - 0.02f * sc;
                out.z = paw.z + b.az * (0.375f * scale);
                out.yaw = viewYaw + 180f;
                out.pitch = -(float) Math.toDegrees(step);
                pose.leftArmX = pose.rightArmX = -1.5f;
                pose.rightArmZ = -0.45f;
                pose.leftArmZ = 0.45f;
                pose.rightLegX = pose.leftLegX = -0.25f;
                pose.rightLegZ = 0.2f;
                pose.leftLegZ = -0.2f;
                // Above 0.6 speed the head looks down and still; otherwise it drifts.
                boolean stepping = speed > 0.6f;
                pose.headPitch = rad(stepping ? -25f : -10f + 12f * sin(age * 0.4f + m.seed));
                pose.headYaw = rad(stepping ? 0f : 35f * sin(age * 0.3f + m.seed));
                // A wave only while stepping, only when cheer is not positive, and only for 1.2 of
                // every 5 units of age + seed.
                if (stepping && m.cheer <= 0f && (age + m.seed) % 5f < 1.2f) {
                    pose.rightArmX = -2.7f;
                    pose.rightArmZ = -0.1f + 0.4f * sin(age * 14f);
                }
            }
            // Every other place ends here, with baseYaw handed on as beside's viewYaw.
            default -> beside(s, m, b, left, baseYaw, age, pose, out);
        }
        return out;
    }

    /**
     * Shoulder angel and devil beside the head. On a 14 s clock each gets its own turn leaning in while a
     * present partner reacts; with a partner, both look across at each other between 2.5 s and 4.5 s.
     */
    private static void beside(ArsenalStage s, FriendsWorld.Mimi m, Body b, boolean left,
                               float viewYaw, float age, FriendFigure.Pose pose, Spot out) {
        boolean devil = m.kind == FriendKind.SHOULDER_DEVIL;
        // side is +1 on the left slot and -1 on the right.
        float side = left ? 1f : -1f;
        float clock = clock(s, m);
        boolean twoStand = m.partner != null && clock > 2.5f && clock < 4.5f;
        // Turns: window a (5.5–9 s) is the devil's and d (10–13.5 s) the angel's.
        float a = window(clock, 5.5f, 9f);
        float d = window(clock, 10f, 13.5f);
        float lead = devil ? a : d;                     // this one's turn
        // Without a partner quiet stays 0, so a lone friend never reacts.
        float quiet = m.partner == null ? 0f : (devil ? d : a);   // the partner's turn
        float breathe = 0.045f * sin(age * 2.1f + (devil ? 1.7f : 0f));

        // Sideways offset shrinks from 0.56 to 0.41 at full lead, moving the friend in toward the
        // head.
        float clamp = 0.56f - 0.15f * lead;
        float clampUp = 1.4f + breathe + 0.04f * lead;
        out.x = b.x + b.rx * side * clamp + b.ax * (0.05f + b.lean);
        out.y = b.y + clampUp - b.lower;
        out.z = b.z + b.rz * side * clamp + b.az * (0.05f + b.lean);
        // Turns 20° toward the head at rest and 75° at full lead.
        out.yaw = viewYaw - side * (20f + 55f * lead);
        out.roll = side * 10f * lead;
        pose.rightLegX = -0.35f + 0.12f * sin(age * 1.6f);
        pose.leftLegX = 0.1f - 0.1f * sin(age * 1.6f);

        if (devil) {
            pose.rightArmX = -0.55f + 0.12f * sin(age * 1.3f);
            pose.rightArmZ = 0.5f;
            pose.leftArmX = 0.15f;
            pose.leftArmZ = -0.75f;
        } else {
            pose.leftArmX = pose.rightArmX = -1.15f;
            pose.rightArmZ = -0.5f;
            pose.leftArmZ = 0.5f;
        }

        // The windows 2.5–4.5, 5.5–9 and 10–13.5 do not overlap, so at most one of these branches
        // has a non-zero weight.
        if (lead > 0f) {
            if (devil) {
                // Blends the arm from its rest values toward a raised pose by lead.
                pose.leftArmX = -2.1f * lead + 0.15f * (1f - lead);
                pose.leftArmZ = 0.45f * lead + -0.75f * (1f - lead);
            } else {
                pose.rightArmX = -2.1f * lead + -1.15f * (1f - lead);
                pose.rightArmZ = -0.45f * lead + -0.5f * (1f - lead);
            }
            pose.headPitch = rad(8f * lead);
            pose.headRoll = rad(side * 8f * lead);
            // Occasional sparkle near the head, more often the further into the turn.
            if (s.random.nextFloat() < 0.12f * lead) {
                // Burst sits 0.12 toward the head and 0.27 above the friend's point.
                Vector3f burst = new Vector3f(out.x - b.rx * side * 0.12f, out.y + 0.27f,
                        out.z - b.rz * side * 0.12f);
                // Camera position is added back, since out is camera-relative.
                FriendsWorld.glint(s.camX + burst.x, s.camY + burst.y, s.camZ + burst.z,
                        devil ? 0xFFFF6A30 : 0xFFFFE89A, 0.02f, -0.05f);
            }
        } else if (quiet > 0f) {
            if (devil) {
                pose.headPitch = rad(-22f * quiet);
                pose.headYaw = rad(-side * 25f * quiet);
                // The devil's arm pumps with sin(age × 6), scaled by how far into the angel's turn
                // it is.
                pose.rightArmX = -0.55f + -1.6f * quiet * (0.5f + 0.5f * sin(age * 6f));
            } else {
                // The angel shakes its head quickly, up to ±30° at full weight.
                pose.headYaw = rad(30f * quiet * sin(age * 9f));
                pose.headPitch = rad(5f * quiet);
            }
        } else if (twoStand) {
            // The same window weight as twoStand, so the look across eases in and out.
            float hand = window(clock, 2.5f, 4.5f);
            pose.headYaw = rad(-side * 75f * hand);
            pose.headPitch = rad(-4f * hand);
        } else {
            pose.headYaw = rad(25f * sin(age * 0.4f + m.seed));
        }
    }

    /** Seconds into the 14 s cycle, taken from the level time. */
    private static float clock(ArsenalStage s, FriendsWorld.Mimi m) {
        // With no level the clock stays at 0.
        long now = s.level == null ? 0 : s.level.method_75260();
        // Ticks modulo 14000, over 20 per second, modulo 14 give seconds into the cycle; for
        // example 300 ticks → 15 s → 1 s.
        return (now % 14000L) / 20f % 14f;
    }

    /** 0.5s ease-in/out weight inside a cycle window. */
    private static float window(float t, float from, float to) {
        // k is the distance to the nearer window edge over 0.5, clamped to 0–1, then
        // smoothstepped; for example window(5.75, 5.5, 9) gives k 0.5 and weight 0.5, and any t
        // outside gives 0.
        float k = Math.max(0f, Math.min(1f, Math.min(t - from, to - t) / 0.5f));
        return k * k * (3f - 2f * k);
    }

    /** Extras drawn after the friend: the angel's halo and glow, the devil's tail, fork and glow. */
    static void after(ArsenalStage s, FriendsWorld.Mimi m, Spot pose, float scale,
                      FriendFigure.Pose figPose, int light) {
        float sc = scale / 0.34f;
        float age = m.age;
        if (m.kind == FriendKind.SHOULDER_ANGEL) {
            // Figure transform pushed so the halo and chest points follow the figure; it is popped
            // once both are read.
            FriendFigure.push(s, pose.x, pose.y, pose.z, pose.yaw, pose.pitch, pose.roll, scale);
            Vector3f above = point(s, 0f, -14.5f, 0f);
            Vector3f chest = point(s, 0f, 3f, 0f);
            s.pose.method_22909();
            // Pulse runs between 0.7 and 1.0.
            float pulse = 0.85f + 0.15f * sin(age * 3f);
            WorldQuads.ground(s.glowing(ShowEffects.CIRCLE), above.x, above.y, above.z, 0.15f * sc,
                    WorldQuads.mix(0xFFFFD860, 0xFFFFD860, 0f, 0.9f * pulse));
            s.light(above.x, above.y, above.z, 0.26f * sc, WorldQuads.mix(0xFFFFE8A0, 0xFFFFE8A0, 0f, 0.3f * pulse));
            s.light(chest.x, chest.y, chest.z, 0.42f * sc, 0x28FFF4D0);
            if (s.random.nextFloat() < 0.06f)
                FriendsWorld.glint(s.camX + chest.x, s.camY + chest.y, s.camZ + chest.z,
                        0xFFFFF4C0, 0.02f * sc, 0.2f);
        } else if (m.kind == FriendKind.SHOULDER_DEVIL) {
            // Figure transform stays pushed through the tail and fork, each in its own push/pop,
            // and is popped only after the fork tip is read.
            FriendFigure.push(s, pose.x, pose.y, pose.z, pose.yaw, pose.pitch, pose.roll, scale);
            s.pose.method_22903();
            s.pose.method_46416(0f, 0.40625f, 0.1125f);     // tail root
            float wag = age * 2.3f + m.seed;
            FriendShapes.draw(s, FriendWear.tail(), shape -> {
                float[] base = {-0.95f, 0.5f, 0.7f, 0.6f};   // rest bend per segment
                // Each of the four segments t0–t3 gets a rest bend plus a wave whose phase shifts
                // with i, so the motion travels down the tail.
                for (int i = 0; i < 4; i++) {
                    class_630 seg = shape.part("t" + i);
                    seg.field_3654 = base[i] + 0.12f * (float) Math.sin(wag * 0.7f + i);
                    seg.field_3675 = 0.32f * (float) Math.sin(wag + i * 0.8f);
                }
            }, light, 1f, false);
            s.pose.method_22909();
            // The fork, placed at the figure's hand.
            Vector3f hand = FriendFigure.hand(figPose, true);
            s.pose.method_22903();
            // Hand position is given in texels, so it is divided by 16.
            s.pose.method_46416(hand.x / 16f, hand.y / 16f, hand.z / 16f);
            s.pose.method_22907(class_7833.field_40718.rotation(-0.12f));
            s.pose.method_22907(class_7833.field_40714.rotation(0.15f));
            FriendShapes.draw(s, FriendWear.fork(), null, light, 1f, true);
            s.pose.method_22909();
            Vector3f tip = point(s, 0f, 12f, 0f);
            s.pose.method_22909();
            s.light(tip.x, tip.y, tip.z, 0.3f * sc,
                    WorldQuads.mix(0xFFFF4020, 0xFFFF4020, 0f, 0.18f + 0.06f * sin(age * 5f)));
            if (s.random.nextFloat() < 0.05f)
                FriendsWorld.glint(s.camX + tip.x, s.camY + tip.y, s.camZ + tip.z,
                        0xFFFF7A30, 0.018f * sc, -0.15f);
        }
    }

    /**
     * Converts texels to block units before asking the stage for the point.
     */
    private static Vector3f point(ArsenalStage s, float x, float y, float z) {
        return s.at(x / 16f, y / 16f, z / 16f);
    }
}
