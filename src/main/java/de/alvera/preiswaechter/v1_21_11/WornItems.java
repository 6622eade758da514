package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.emotes.EmoteBody;
import de.alvera.preiswaechter.emotes.EmotePose;
import de.alvera.preiswaechter.v1_21_11.mixins.AccessorItemLayer;
import de.alvera.preiswaechter.v1_21_11.mixins.AccessorItemStackRenderState;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1306;
import net.minecraft.class_3881;
import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_7920;
import net.minecraft.class_804;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Where a held item hangs relative to its owner's body, in body-local pixels
 * (x across the body, y up, z forward), taken from the hand's own render transform.
 *
 * <p>{@link #onBody} decides whether the item sits on the body at all, and
 * {@link #toRestingHand} moves such an item along with the emote's chest pose.
 */
public final class WornItems {
    /** Forward depth, in pixels, beyond which an item counts as on the body. */
    static final float BEHIND = 2.5F;

    /**
     * Scratch state shared by every call, so these methods are meant for one thread, the render
     * thread; a second caller would overwrite the bounds mid-collection.
     */
    private static final EmotePose POSE = new EmotePose();
    private static final Vector3f MIN = new Vector3f();
    private static final Vector3f MAX = new Vector3f();
    /**
     * Set by the vertex callback, which cannot assign a local; false afterwards means the item
     * produced no vertices.
     */
    private static boolean seen;

    private WornItems() {
    }

    /**
     * Whether an item drawn with this hand transform and these model bounds ends up in front of
     * the body, within its width and height.
     */
    static boolean onBody(class_804 transform, boolean left, Vector3fc min, Vector3fc max) {
        // No transform, or the shared empty transform, means the item is drawn untransformed in
        // the hand and is never treated as worn.
        if (transform == null || transform == class_804.field_4284) {
            return false;
        }
        class_4587 pose = new class_4587();
        // Rebuilds the arm's placement in block units, mirrored by side: a 5-pixel offset gives
        // 5/16 = 0.3125 sideways, negative for the right hand.
        pose.method_46416((left ? 5.0f : -5.0f) / 16.0f, 0.125f, 0.0f);
        pose.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
        pose.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        pose.method_46416((left ? -1.0f : 1.0f) / 16.0f, 0.125f, -0.625f);
        // The hand transform is applied last, onto the arm placement, just as the item would be
        // drawn.
        transform.method_23075(left, pose.method_23760());

        // The item's center through the transform, in pixels.
        Vector3f center = new Vector3f(min).add(max).mul(0.5f);
        // Scaling by 16 turns block units into pixels, so 0.25 blocks comes out as 4 pixels and is
        // compared against BEHIND.
        pose.method_23760().method_23761().transformPosition(center).mul(16.0f);
        return center.z > BEHIND
                && Math.abs(center.x) < 8.0f
                && center.y > -4.0f && center.y < 14.0f;
    }

    /**
     * Collects the bounds of the item's vertices and checks them against layer 0's transform;
     * an item without layers is not on the body.
     */
    static boolean onBody(class_10444 renderState, class_1306 hand) {
        AccessorItemStackRenderState state = (AccessorItemStackRenderState) renderState;
        // With no layers there is no transform to test against, so such an item never counts as
        // worn.
        if (state.chronokit$layerCount() <= 0) {
            return false;
        }
        class_804 transform = ((AccessorItemLayer) state.chronokit$layers()[0]).chronokit$transform();
        // Starting from the opposite extremes lets the first vertex set both bounds.
        MIN.set(Float.MAX_VALUE);
        MAX.set(-Float.MAX_VALUE);
        seen = false;
        renderState.method_67991(pos -> {
            MIN.min(pos);
            MAX.max(pos);
            seen = true;
        });
        // With no vertices seen, MIN and MAX still hold their sentinels, so the geometric test is
        // skipped.
        return seen && onBody(transform, hand == class_1306.field_6182, MIN, MAX);
    }

    /**
     * Whether this hand's item sits on the body of an emoting player resting on a backrest.
     */
    public static boolean makesWay(class_10017 source, class_10444 renderState, class_1306 hand) {
        // Items flagged by method_65606 are left out before the more costly vertex scan runs.
        return source instanceof class_10055 emote
                && !renderState.method_65606() && EmoteRender.onBackrest(emote) && onBody(renderState, hand);
    }

    /**
     * Moves a body-worn item from the arm's pivot toward the emote's chest pose as the emote
     * blends in.
     *
     * @return whether the transform was applied; false leaves the pose stack untouched.
     */
    public static boolean toRestingHand(class_3881<?> layer, class_10017 source,
            class_10444 renderState, class_1306 hand, class_4587 poseStack) {
        // The cast through Object is needed because the generic layer type is not statically
        // related to the model class.
        if (source instanceof class_10055 emote && (Object) layer instanceof class_591 model) {
            float progress = EmoteRender.poseInto(emote, POSE);
            // At zero progress the emote has not begun, so the ordinary arm transform is left in
            // place.
            if (progress <= 0.0f || !onBody(renderState, hand)) {
                return false;
            }
            class_630 part = hand == class_1306.field_6182 ? model.field_27433 : model.field_3401;
            // In this pose the pivot is shifted half a pixel sideways.
            boolean sliding = emote.field_53520 != null
                    && emote.field_53520.comp_1629() == class_7920.field_41122;
            // Fetched before the sideways shift is applied, so the shift is added to both the
            // pivot and the arm position alike.
            class_5603 pivot = part.method_41921();
            float shift = !sliding ? 0.0f
                    : hand == class_1306.field_6183 ? 0.5f : -0.5f;

            // Blend from the arm's own position and rotation to the pivot carried by the chest.
            model.method_63512().method_22703(poseStack);
            // Chest transform for the current blend; the arm pivot in pixels, divided by 16, is
            // carried through it to find where the hand ends up on the chest.
            org.joml.Matrix4f fold = EmoteBody.chest(POSE, progress, new org.joml.Matrix4f());
            org.joml.Vector3f forward = fold.transformPosition(new org.joml.Vector3f(
                    (pivot.comp_2997() + shift) / 16.0f, pivot.comp_2998() / 16.0f, pivot.comp_2999() / 16.0f));
            // Normalized because the matrix may hold scale, and slerp needs unit quaternions.
            org.joml.Quaternionf chestRot = fold.getUnnormalizedRotation(new org.joml.Quaternionf()).normalize();
            org.joml.Vector3f from = new org.joml.Vector3f(
                    (part.field_3657 + shift) / 16.0f,
                    part.field_3656 / 16.0f, part.field_3655 / 16.0f).lerp(forward, progress);
            org.joml.Quaternionf fallRot = new org.joml.Quaternionf().rotationZYX(
                    part.field_3674, part.field_3675, part.field_3654).slerp(chestRot, progress);
            // Translation before rotation, so the item turns about the blended pivot and not about
            // the origin.
            poseStack.method_46416(from.x, from.y, from.z);
            poseStack.method_22907(fallRot);
            return true;
        }
        return false;
    }
}
