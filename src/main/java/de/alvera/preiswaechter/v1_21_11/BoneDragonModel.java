package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10015;
import net.minecraft.class_625;
import net.minecraft.class_630;

/**
 * The vanilla ender dragon model with its own walk, rear, bow and jaw
 * pose, set on the vanilla parts in {@code method_23621}.
 */
final class BoneDragonModel extends class_625 {
    /**
     * Left is side 0 and right is side 1; each leg's three parts are leg, tip and foot at side*3 +
     * 0, 1 and 2.
     */
    private final class_630[] front = new class_630[6]; // [side*3 + 0/1/2] -> leg, tip, foot
    private final class_630[] hind = new class_630[6];
    private final class_630[] neck = new class_630[5];
    private final class_630 head;
    private final class_630 jaw;
    private final class_630 body;

    /** Share of the bow each neck segment takes, base first. */
    private static final float[] BOW = {0.32f, 0.46f, 0.56f, 0.62f, 0.62f};
    /** Share of the bow the head takes. */
    private static final float HEAD_BOW = 0.3f;

    BoneDragonModel(class_630 root) {
        super(root);
        // The part names must match the vanilla dragon layout; the lookups are done once, when the
        // model is built.
        body = root.method_32086("body");
        String[] sides = {"left", "right"};
        for (int i = 0; i < 2; i++) {
            class_630 frontLeg = body.method_32086(sides[i] + "_front_leg");
            class_630 frontTip = frontLeg.method_32086(sides[i] + "_front_leg_tip");
            front[i * 3] = frontLeg;
            front[i * 3 + 1] = frontTip;
            front[i * 3 + 2] = frontTip.method_32086(sides[i] + "_front_foot");

            class_630 hindLeg = body.method_32086(sides[i] + "_hind_leg");
            class_630 hindTip = hindLeg.method_32086(sides[i] + "_hind_leg_tip");
            hind[i * 3] = hindLeg;
            hind[i * 3 + 1] = hindTip;
            hind[i * 3 + 2] = hindTip.method_32086(sides[i] + "_hind_foot");
        }

        head = root.method_32086("head");
        jaw = head.method_32086("jaw");
        // Neck parts are named neck0 to neck4 and stored base first, which is the order the bow
        // walks them.
        for (int i = 0; i < neck.length; i++) {
            neck[i] = root.method_32086("neck" + i);
        }
    }

    /** Part chain from the root to the head. */
    class_630[] headChain() {
        // The root comes first in the chain, so applying the chain's transforms in order reaches
        // the head.
        return new class_630[]{method_63512(), head};
    }

    /** Part chain from the root to the body. */
    class_630[] bodyChain() {
        return new class_630[]{method_63512(), body};
    }

    static final class State extends class_10015 {
        /** Walk cycle position, in full cycles. */
        float walk;
        /** Stride amplitude. */
        float striding;
        /** Rear amount, 0..1. */
        float rear;
        /** Bow amount along neck and head. */
        float bow;
        /** Jaw opening 0..1. */
        float jaw;
    }

    @Override
    public void method_23621(class_10015 state) {
        // The vanilla pose is set first, so everything below overrides or adds to it. Any state
        // that is not a State keeps the vanilla pose.
        super.method_23621(state);
        if (!(state instanceof State dragon)) return;

        // The legs swing in diagonal pairs: each front leg shares its
        // phase with the hind leg of the other side.
        double walk = dragon.walk * Math.PI * 2;
        for (int side = 0; side < 2; side++) {
            // Side 0's front leg and side 1's hind leg both take phase walk, so the diagonal pairs
            // move together.
            double offsets = walk + side * Math.PI;
            double offsetp = walk + (1 - side) * Math.PI;
            float swings = -(float) Math.sin(offsets) * dragon.striding;
            // Lift is kept only while the cosine is positive, so each leg lifts during half the
            // cycle and stays down for the other half.
            float lifts = (float) Math.max(0, Math.cos(offsets)) * dragon.striding;
            float swingp = -(float) Math.sin(offsetp) * dragon.striding;
            float liftp = (float) Math.max(0, Math.cos(offsetp)) * dragon.striding;
            set(front, side, -0.15f + 0.42f * swings, 0.05f + 0.5f * lifts, 0.1f - 0.3f * lifts);
            set(hind, side, -0.55f + 0.38f * swingp, 0.95f + 0.45f * liftp, -0.4f - 0.3f * liftp);
        }

        // Rearing blends the legs towards a fixed pose.
        if (dragon.rear > 0) {
            for (int side = 0; side < 2; side++) {
                blend(front, side, dragon.rear, -1.1f, 0.7f, 0.6f);
                blend(hind, side, dragon.rear, 0.1f, 0.7f, -0.6f);
            }
        }

        // The bow bends each neck segment, then chains the segments'
        // pivots on from the first one, 10 units apart, and moves the
        // head to the end of the chain.
        if (dragon.bow != 0) {
            float px = neck[0].field_3657;
            float py = neck[0].field_3656;
            float pz = neck[0].field_3655;
            for (int i = 0; i < neck.length; i++) {
                class_630 bone = neck[i];
                // bow adds to each segment's pitch, so a segment's total bend is its vanilla pitch
                // plus bow times its share.
                bone.field_3654 += dragon.bow * BOW[i];
                bone.field_3657 = px;
                bone.field_3656 = py;
                bone.field_3655 = pz;
                // The next pivot is 10 units on along the segment's yaw and pitch; because the
                // pivots chain, every bend also moves every later segment.
                px -= (float) (Math.sin(bone.field_3675) * Math.cos(bone.field_3654)) * 10f;
                py += (float) Math.sin(bone.field_3654) * 10f;
                pz -= (float) (Math.cos(bone.field_3675) * Math.cos(bone.field_3654)) * 10f;
            }
            head.field_3657 = px;
            head.field_3656 = py;
            head.field_3655 = pz;
            head.field_3654 += dragon.bow * HEAD_BOW;
        }

        // The jaw angle is set outright, not added to the vanilla jaw: 0.1 when shut and 0.85 when
        // jaw is 1.
        jaw.field_3654 = 0.1f + 0.75f * dragon.jaw;
    }

    private static void set(class_630[] leg, int side, float hip, float knee, float ankle) {
        leg[side * 3].field_3654 = hip;
        leg[side * 3 + 1].field_3654 = knee;
        leg[side * 3 + 2].field_3654 = ankle;
    }

    private static void blend(class_630[] leg, int side, float amount, float hip,
                              float knee, float ankle) {
        // A plain lerp: amount 0 keeps the angle as it is and amount 1 sets it to the target.
        leg[side * 3].field_3654 += (hip - leg[side * 3].field_3654) * amount;
        leg[side * 3 + 1].field_3654 += (knee - leg[side * 3 + 1].field_3654) * amount;
        leg[side * 3 + 2].field_3654 += (ankle - leg[side * 3 + 2].field_3654) * amount;
    }

    @Override
    public void method_2819(Object state) {
        // The state passed in must be a class_10015, or the cast fails.
        method_23621((class_10015) state);
    }
}
