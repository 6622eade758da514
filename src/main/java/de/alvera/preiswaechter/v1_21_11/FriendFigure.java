/*
 * Draws a friend as a reshaped player model, either onto an ArsenalStage with position, rotation,
 * scale and fade, or into a caller's matrix stack for the first-person hand. Callers fill a Pose
 * with part angles and worn shapes. draw and drawAt copy that Pose, build the two shared models on
 * first use through make, and queue a render callback that applies the copy through pose() just
 * before vertices are emitted. Worn shapes come from FriendShapes and are placed after head() has
 * turned and scaled the matrices like the model's head. The models and STATE are static and shared
 * by every figure drawn.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10055;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The figure of a friend: the player model with its parts rescaled to her proportions, plus the
 * shapes she wears (hat, horns, wings).
 */
final class FriendFigure {

    /**
     * Heights in model units: 5 + 7 + 12 gives HEIGHT 24, and BODY is also the y at which pose()
     * hangs the legs.
     */
    static final float LEGS = 5;
    static final float BODY = 7;
    static final float HEAD = 12;
    static final float HEIGHT = 24;

    /**
     * BODY_H is BODY / 12 and LEG_H is LEGS / 12, so the scaled body and legs come out 7 and 5
     * units tall.
     */
    private static final float HEAD_SCALE = 1.5f;
    private static final float BODY_W = 0.875f;
    private static final float BODY_H = 0.5833333f;
    private static final float ARM_W = 0.85f;
    private static final float ARM_H = 0.625f;
    private static final float LEG_H = 0.41666666f;

    /**
     * Built once by make(); draw and drawAt pick slim for looks with slim arms and wide for the
     * rest.
     */
    private static class_591 wide, slim;

    // angles of the parts in radians, plus what she wears
    static final class Pose {
        float headYaw;
        float headPitch;
        float headRoll;
        float rightArmX;
        float rightArmZ;
        float leftArmX;
        float leftArmZ;
        float rightLegX;
        float rightLegZ;
        float leftLegX;
        float leftLegZ;
        /**
         * Copied onto both leg parts' field_3665 by pose(); clear() restores true.
         */
        boolean legs = true;
        /**
         * Null means the shape is not worn; wear() skips it.
         */
        FriendShapes.Shape hat;
        FriendShapes.Shape horns;
        /**
         * Set as the yaw of the hat's "spin" part, when the hat has one.
         */
        float hatSpin;
        boolean hatGlows;
        /**
         * Tilts read by ears(): the Z values go into field_3674 and the X values into field_3654
         * of the ear and pendant parts.
         */
        float earLeftZ;
        float earRightZ;
        float earLeftX;
        float earRightX;
        FriendShapes.Shape wings;
        /**
         * The right wing gets +wingBeat and the left -wingBeat as yaw, so they open and close
         * mirrored.
         */
        float wingBeat;
        boolean wingsBright;
        boolean wingsGlow;

        /**
         * Returns every field to its value in a fresh Pose, so one instance can be reused each
         * frame, as FriendHand does with its POSE.
         */
        void clear() {
            headYaw = 0;
            headPitch = 0;
            headRoll = 0;
            rightArmX = 0;
            rightArmZ = 0;
            leftArmX = 0;
            leftArmZ = 0;
            rightLegX = 0;
            rightLegZ = 0;
            leftLegX = 0;
            leftLegZ = 0;
            legs = true;
            hat = null;
            horns = null;
            hatSpin = 0;
            hatGlows = false;
            earLeftZ = 0;
            earRightZ = 0;
            earLeftX = 0;
            earRightX = 0;
            wings = null;
            wingBeat = 0;
            wingsBright = false;
            wingsGlow = false;
        }

        // legs forward, slightly apart
        void sit() {
            // Only the legs change; the arms and head keep their earlier values, and callers may
            // still override these leg angles afterwards.
            rightLegX = -1.45f;
            leftLegX = -1.45f;
            rightLegZ = 0.12f;
            leftLegZ = -0.12f;
        }

        // arms and legs swing opposite each other
        void walk(float phase, float amount) {
            // For example, phase π/2 and amount 0.6 give swing 0.6: right leg 0.6, left leg -0.6,
            // right arm -0.54 and left arm 0.54, so each arm moves against its leg at 90% of its
            // reach.
            float swing = (float) Math.sin(phase) * amount;
            rightLegX = swing;
            leftLegX = -swing;
            rightArmX = -0.9f * swing;
            leftArmX = 0.9f * swing;
        }

        /**
         * The angles and flags are copied, but the Shape references stay shared. draw and drawAt
         * capture such a copy in their callback, so changes to the caller's Pose after the call
         * cannot reach it.
         */
        Pose copy() {
            Pose copy = new Pose();
            copy.headYaw = headYaw;
            copy.headPitch = headPitch;
            copy.headRoll = headRoll;
            copy.rightArmX = rightArmX;
            copy.rightArmZ = rightArmZ;
            copy.leftArmX = leftArmX;
            copy.leftArmZ = leftArmZ;
            copy.rightLegX = rightLegX;
            copy.rightLegZ = rightLegZ;
            copy.leftLegX = leftLegX;
            copy.leftLegZ = leftLegZ;
            copy.legs = legs;
            copy.hat = hat;
            copy.horns = horns;
            copy.hatSpin = hatSpin;
            copy.hatGlows = hatGlows;
            copy.earLeftZ = earLeftZ;
            copy.earRightZ = earRightZ;
            copy.earLeftX = earLeftX;
            copy.earRightX = earRightX;
            copy.wings = wings;
            copy.wingBeat = wingBeat;
            copy.wingsBright = wingsBright;
            copy.wingsGlow = wingsGlow;
            return copy;
        }
    }

    // render state handed to the model before each pose; its flags are set once in make()
    private static final class_10055 STATE = new class_10055();

    private FriendFigure() {}

    private static void make() {
        // Building the models once is marked by wide being set. The six STATE flags are also set
        // only here, on that first pass.
        if (wide != null) return;
        var minecraft = class_310.method_1551();
        // The boolean argument chooses the slim arm variant, so each model matches the layer it is
        // built from.
        wide = new class_591(minecraft.method_31974().method_32072(class_5602.field_27577), false);
        slim = new class_591(minecraft.method_31974().method_32072(class_5602.field_27581), true);
        STATE.field_53543 = true;
        STATE.field_53544 = true;
        STATE.field_53545 = true;
        STATE.field_53546 = true;
        STATE.field_53530 = true;
        STATE.field_53531 = true;
    }

    static void draw(ArsenalStage stage, ShowSkin.Look look, float x, float y, float z,
                     float yaw, float pitch, float roll,
                     float scale, Pose pose, int light, float alpha) {
        // Nearly invisible figures return before anything is pushed, so no matching pop is owed.
        if (scale <= 0.01f || alpha <= 0.02f) return;
        make();
        class_591 model = look.slim() ? slim : wide;
        Pose copy = pose.copy();
        // The fade reaches the model only through this tint.
        int tint = WorldQuads.mix(-1, -1, 0f, alpha);
        // push() leaves one matrix level open, and the pop at the end closes it. wear() runs
        // inside that level, so worn shapes follow the figure's place, turn and scale.
        push(stage, x, y, z, yaw, pitch, roll, scale);
        stage.collector.method_73483(stage.pose,
                class_12249.method_76000(look.texture()), (entry, vertices) -> {
                    // The pose is applied inside the callback, right before vertices are emitted,
                    // because the two models are shared by every figure in the frame.
                    pose(model, copy);
                    model.method_62100(stack(entry), vertices, light,
                            class_4608.field_21444, tint);
                });
        wear(stage, copy, light, alpha);
        stage.pose.method_22909();
    }

    // wings on the body, horns and hat on the head
    private static void wear(ArsenalStage stage, Pose pose, int light, float alpha) {
        // Wings are drawn first in body space. The head transform is pushed only afterwards, so
        // the wings never receive it.
        if (pose.wings != null) {
            float flap = pose.wingBeat;
            // bright wings are drawn at full light
            FriendShapes.draw(stage, pose.wings, shape -> {
                // field_3675 is the yaw of a part, just as pose() stores headYaw in it.
                shape.part("right").field_3675 = flap;
                shape.part("left").field_3675 = -flap;
            }, pose.wingsBright ? 15728880 : light, alpha * 0.95f, pose.wingsGlow);
        }
        // Returning before the push keeps the stack balanced when nothing sits on the head.
        if (pose.hat == null && pose.horns == null) return;
        stage.pose.method_22903();
        head(stage.pose, pose);
        if (pose.horns != null) FriendShapes.draw(stage, pose.horns, null, light, alpha, false);
        if (pose.hat != null) {
            float spin = pose.hatSpin;
            // The order matches what ears() reads: left Z, left X, right Z, right X.
            float[] ears = {pose.earLeftZ, pose.earLeftX, pose.earRightZ, pose.earRightX};
            FriendShapes.draw(stage, pose.hat, shape -> {
                var weave = shape.part("spin");
                // Hats without a "spin" part give null here and keep their own yaw.
                if (weave != null) weave.field_3675 = spin;
                ears(shape, ears);
            }, light, alpha, pose.hatGlows);
        }
        stage.pose.method_22909();
    }

    // resets the ear and pendant parts and tilts them by {leftZ, leftX, rightZ, rightX}
    private static void ears(FriendShapes.Shape shape, float[] ears) {
        // Covers the pairs ear_l/ear_r and pendant_l/pendant_r, and skips any part a shape lacks.
        // Each part is reset first, so the tilt is added to its base angles and does not pile up
        // from frame to frame.
        for (String name : new String[]{"ear", "pendant"}) {
            var left = shape.part(name + "_l");
            var right = shape.part(name + "_r");
            if (left != null) { left.method_41923(); left.field_3674 += ears[0]; left.field_3654 += ears[1]; }
            if (right != null) { right.method_41923(); right.field_3674 += ears[2]; right.field_3654 += ears[3]; }
        }
    }

    // what stands on a head leans with it
    static void head(class_4587 matrices, Pose pose) {
        // JOML's rotationZYX takes roll, yaw and pitch, the same three angles pose() puts on the
        // model's head part. Scaling by HEAD_SCALE then matches the enlarged head, so shapes fit
        // it.
        matrices.method_22907(new Quaternionf().rotationZYX(
                pose.headRoll, pose.headYaw, pose.headPitch));
        matrices.method_22905(HEAD_SCALE, HEAD_SCALE, HEAD_SCALE);
    }

    // position of her hand on her own body for the current arm pose
    static Vector3f hand(Pose pose, boolean right) {
        // The offset (side·ARM_W, 6, 0) is rotated by the arm's Z and X angles, then moved to the
        // shoulder at (side·5·BODY_W, 1.25). For example, a resting right arm gives (-0.85, 6, 0)
        // + (-4.375, 1.25, 0) = (-5.225, 7.25, 0).
        float x = right ? pose.rightArmX : pose.leftArmX, z = right ? pose.rightArmZ : pose.leftArmZ;
        float side = right ? -1 : 1;
        var joint = new Vector3f(side * ARM_W, 6, 0);
        new Quaternionf().rotationZYX(z, 0, x).transform(joint);
        return joint.add(side * 5f * BODY_W, 1.25f, 0);
    }

    // draws the figure with the hat into the given matrices; the stack is left as it was
    static void drawAt(class_4587 matrices, class_11785 queue, ShowSkin.Look look, Pose pose, int light) {
        // Unlike draw(), this takes no alpha or placement and wears only the hat, with no horns or
        // wings. The caller's matrices set where the figure goes.
        make();
        class_591 model = look.slim() ? slim : wide;
        Pose copy = pose.copy();
        matrices.method_22903();
        // The same flip and shift that end push().
        matrices.method_22905(-1, -1, 1);
        matrices.method_46416(0, -0.75f, 0);
        queue.method_73483(matrices,
                class_12249.method_76000(look.texture()), (entry, vertices) -> {
                    pose(model, copy);
                    // A tint of -1 sets every channel to full, so the figure is drawn opaque.
                    model.method_62100(stack(entry), vertices, light, class_4608.field_21444, -1);
                });
        if (copy.hat != null) {
            matrices.method_22903();
            head(matrices, copy);
            FriendShapes.draw(queue, matrices, copy.hat, light);
            matrices.method_22909();
        }
        matrices.method_22909();
    }

    /**
     * Translates, turns by 180 - yaw, then pitch and roll, then scales and flips. One level is
     * left pushed, and the caller must pop it.
     */
    static void push(ArsenalStage stage, float x, float y, float z,
                     float yaw, float pitch, float roll, float scale) {
        class_4587 matrices = stage.pose;
        matrices.method_22903();
        matrices.method_46416(x, y, z);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(roll));
        matrices.method_22905(scale, scale, scale);
        // the player model is built upside down and mirrored
        matrices.method_22905(-1, -1, 1);
        matrices.method_46416(0, -0.75f, 0);
    }

    static float headMiddle() { return 1.125f; }

    // applies the pose to the player model, with its parts scaled to her proportions
    private static void pose(class_591 model, Pose pose) {
        // The shared render state is applied first. Every assignment below then replaces what the
        // model set for that part.
        model.method_62110(STATE);
        model.field_3398.field_37938 = HEAD_SCALE;
        model.field_3398.field_37939 = HEAD_SCALE;
        model.field_3398.field_37940 = HEAD_SCALE;
        model.field_3398.field_3675 = pose.headYaw;
        model.field_3398.field_3654 = pose.headPitch;
        model.field_3398.field_3674 = pose.headRoll;
        model.field_3391.field_37938 = BODY_W;
        model.field_3391.field_37939 = BODY_H;
        // The body's pitch is zeroed, so only the head and limbs take angles from the Pose.
        model.field_3391.field_3654 = 0;
        for (var arm : new class_630[]{model.field_3401, model.field_27433}) {
            // The arm's x offset shrinks with the body width so the arm stays at its side. hand()
            // uses the same 5·BODY_W and 1.25.
            arm.field_3657 *= BODY_W;
            arm.field_3656 = 1.25f;
            arm.field_37938 = ARM_W;
            arm.field_37939 = ARM_H;
            arm.field_3675 = 0;
        }
        model.field_3401.field_3654 = pose.rightArmX;
        model.field_3401.field_3674 = pose.rightArmZ;
        model.field_27433.field_3654 = pose.leftArmX;
        model.field_27433.field_3674 = pose.leftArmZ;
        for (var leg : new class_630[]{model.field_3392, model.field_3397}) {
            leg.field_3657 *= BODY_W;
            // Legs hang at y = BODY, just below the 7-unit scaled body, with their z offset
            // cleared.
            leg.field_3656 = BODY;
            leg.field_3655 = 0;
            leg.field_37938 = BODY_W;
            leg.field_37939 = LEG_H;
            leg.field_3675 = 0;
            leg.field_3665 = pose.legs;
        }
        model.field_3392.field_3654 = pose.rightLegX;
        model.field_3392.field_3674 = pose.rightLegZ;
        model.field_3397.field_3654 = pose.leftLegX;
        model.field_3397.field_3674 = pose.leftLegZ;
    }

    // a matrix entry as a matrix stack, to be allowed to hand the entry on to the model
    private static class_4587 stack(class_4587.class_4665 entry) {
        var result = new class_4587();
        // Copies the entry's position and normal matrices into a fresh stack, because the model's
        // draw call takes a stack.
        result.method_23760().method_23761().set(entry.method_23761());
        result.method_23760().method_23762().set(entry.method_23762());
        return result;
    }
}
