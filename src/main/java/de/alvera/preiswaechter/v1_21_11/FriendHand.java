/*
 * Seats a small friend on the first-person tool or on the bare hand for a single frame. Before the
 * draw, ride() says who, and toolAt() or bare() says where. frame() then draws once and clears
 * those inputs. The pose it builds comes from the friend's age, seed and cheer values: sitting
 * with dangling legs, with arms cheering, waving or resting, and the head turned toward the hand's
 * side. frame() then passes a moved, turned and scaled matrix to FriendFigure.drawAt.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendHat;

import net.minecraft.class_11785;
import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Draws the friend sitting on the player's first-person tool, or on the bare hand.
 */
public final class FriendHand {

    /**
     * Cleared by frame() together with mimi, grip, tip and bareHand; scale and measuring are kept.
     */
    private static ShowSkin.Look look;
    private static FriendsWorld.Mimi mimi;
    private static float scale;
    private static boolean measuring;
    // the two ends of the tool on display
    private static Vector3f grip, tip;
    private static boolean bareHand;

    private static final FriendFigure.Pose POSE = new FriendFigure.Pose();
    /**
     * A tool shorter than this from grip to tip counts as not shown, and nothing is drawn.
     */
    private static final float SHOWN_LENGTH = 0.05f;

    // where along the tool she sits, from grip (0) to tip (1)
    private static float along = 0.58f;
    /**
     * Offsets in hand space; sideways is mirrored by the side the grip is on, and grow applies
     * only on a tool.
     */
    private static float sideways = -0.125f, up = -0.025f, nearer = 0.115f;
    private static float grow = 1.15f;
    private static float turn = -40f, headTurn = 32f;

    // sets along, sideways, up, nearer, grow, turn and headTurn in this order
    public static void tune(float[] by) {
        // Needs at least seven values. A shorter array throws after the earlier fields are already
        // set.
        along = by[0]; sideways = by[1]; up = by[2];
        nearer = by[3]; grow = by[4];
        turn = by[5]; headTurn = by[6];
    }

    private FriendHand() {}

    // who is drawn on the next frame
    static void ride(ShowSkin.Look look, FriendsWorld.Mimi mimi, float scale) {
        FriendHand.look = look;
        FriendHand.mimi = mimi;
        FriendHand.scale = scale;
    }

    /**
     * With no look set, next(true) still leaves measuring false.
     */
    public static void next(boolean measured) { measuring = measured && look != null; }

    public static void cooled() { measuring = false; }

    public static boolean measuring() { return measuring; }

    public static void bare() {
        bareHand = true;
    }

    public static void toolAt(Vector3f bone, Vector3f end) {
        grip = new Vector3f(bone);
        tip = new Vector3f(end);
    }

    // draws her once with what was fed for this frame and then forgets it
    public static void frame(class_11785 queue, int light) {
        var look = FriendHand.look;
        var mimi = FriendHand.mimi;
        var grip = FriendHand.grip;
        var tip = FriendHand.tip;
        boolean bareHand = FriendHand.bareHand;
        // The statics are cleared before any return, so nothing carries over to the next frame.
        FriendHand.look = null;
        FriendHand.mimi = null;
        FriendHand.grip = null;
        FriendHand.tip = null;
        FriendHand.bareHand = false;
        if (look == null || mimi == null) return;
        Vector3f hand;
        if (grip != null && tip != null) {
            if (grip.distance(tip) < SHOWN_LENGTH) return;
            float stow = grip.x > 0 ? 1 : -1;
            // With along 0.58 she sits 58% of the way from grip to tip.
            hand = new Vector3f(grip).lerp(tip, along)
                    .add(sideways * stow, up, nearer);
        } else if (bareHand) {
            // on the side of the main hand
            var minecraft = class_310.method_1551();
            // stow is -1 when the main arm equals class_1306.field_6182, and 1 otherwise,
            // including when there is no player.
            float stow = minecraft.field_1724 != null
                    && minecraft.field_1724.method_6068() == class_1306.field_6182 ? -1 : 1;
            hand = new Vector3f(0.42f * stow, -0.36f, -0.62f);
        } else return;

        float age = mimi.age;
        var pose = POSE;
        pose.clear();
        if (mimi.hat != null && mimi.hat != FriendHat.NONE)
            pose.hat = FriendWear.hatOf(mimi);

        // sitting, dangling her legs
        pose.sit();
        // The legs swing ±0.35 around -0.7, the left 2 radians behind. At age 0 the right is -0.7
        // and the left about -0.38.
        pose.rightLegX = -0.7f + 0.35f * (float) Math.sin(age * 2.6f);
        pose.leftLegX = -0.7f + 0.35f * (float) Math.sin(age * 2.6f + 2.0f);

        // For age + seed of 11.2, sweep is 1.2, so she waves during the first 1.5 of each 10.
        float sweep = (age + mimi.seed) % 10f;
        // Cheering wins over waving, but only once cheerDelay has run out.
        if (mimi.cheer > 0 && mimi.cheerDelay <= 0) {
            // both arms up
            pose.leftArmX = -2.85f;
            pose.rightArmX = -2.85f;
            pose.rightArmZ = 0.45f;
            pose.leftArmZ = -0.45f;
        } else if (sweep < 1.5f) {
            // waving
            pose.rightArmX = -2.6f;
            pose.rightArmZ = -0.2f + 0.45f * (float) Math.sin(age * 13f);
            pose.leftArmZ = -0.4f;
        } else {
            pose.leftArmX = 0.3f;
            pose.rightArmX = 0.3f;
            pose.rightArmZ = 0.5f;
            pose.leftArmZ = -0.5f;
        }
        float onStage = hand.x > 0 ? 1 : -1;
        // Facing away from her side: with headTurn 32 and the sine term at 0, the yaw is 32
        // degrees, about 0.56 radians.
        pose.headYaw = (float) Math.toRadians(onStage * headTurn + 25.0 * Math.sin(age * 0.5 + mimi.seed));
        pose.headPitch = -0.25f;

        // For scale 0.34 this is 0.085, or 0.09775 on a tool with grow 1.15.
        float length = 0.085f * scale / 0.34f * (grip != null ? grow : 1);
        var matrices = new class_4587();
        matrices.method_46416(hand.x, hand.y - 0.3125f * length, hand.z);
        // With turn -40 and the hand on the right, she turns 140 degrees.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180f + onStage * turn));
        matrices.method_22905(length, length, length);
        FriendFigure.drawAt(matrices, queue, look, pose, light);
    }
}
