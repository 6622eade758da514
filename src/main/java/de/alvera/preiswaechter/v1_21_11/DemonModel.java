/*
 * Extends a model with two weighted arm poses driven by the reach and struggle values of a
 * DemonModel.State. The constructor looks up body, head and both arms under the "bone" part by
 * name. The pose method first lets the superclass set the base pose and then blends reach and
 * struggle on top, in that order, so struggle overrides reach for the right arm angles they share.
 * armChain returns the parts from the root down to the right arm.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10081;
import net.minecraft.class_630;
import net.minecraft.class_7280;

/** Modell des Dämons mit Armposen zum Greifen und Ringen. */
final class DemonModel extends class_7280 {
    private final class_630 body;
    private final class_630 head;
    private final class_630 rightArm;
    private final class_630 leftArm;

    DemonModel(class_630 model) {
        super(model);
        // These part names must exist in the given model, or the lookups fail.
        class_630 bone = model.method_32086("bone");
        this.body = bone.method_32086("body");
        this.head = body.method_32086("head");
        this.rightArm = body.method_32086("right_arm");
        this.leftArm = body.method_32086("left_arm");
    }

    /** Knochenkette von der Wurzel bis zum rechten Arm. */
    class_630[] armChain() {
        class_630 bone = method_63512().method_32086("bone");
        return new class_630[] {method_63512(), bone, body, rightArm};
    }

    @Override
    public void method_42580(class_10081 state) {
        super.method_42580(state);
        // Any other state type keeps only the base pose.
        if (!(state instanceof DemonModel.State danceState)) return;

        float raise = danceState.reach;
        // Weight 0 leaves the pose as it is and 1 sets the arm to the targets; e.g. an angle of 0
        // with raise 0.5 becomes -0.675.
        if (raise > 0) {
            // Rechten Arm nach vorn strecken, Oberkörper und Kopf neigen.
            rightArm.field_3654 = lerp(raise, rightArm.field_3654, -1.35f);
            rightArm.field_3675 = lerp(raise, rightArm.field_3675, -0.2f);
            rightArm.field_3674 = lerp(raise, rightArm.field_3674, 0.12f);
            // Body and head are offset by adding, not blended, so their tilt grows in proportion
            // to the weight.
            body.field_3654 += 0.28f * raise;
            head.field_3654 += 0.3f * raise;
        }

        // Arme hochreißen und ringen; Körper und Kopf schwanken mit der Zeit.
        float twist = danceState.struggle;
        if (twist > 0) {
            // Both waves come from the state's time value; the arms take the swing with opposite
            // signs, so they move in opposite directions.
            float swing = (float) Math.sin(state.field_53328 * 0.9f);
            float slew = (float) Math.sin(state.field_53328 * 1.3f);
            rightArm.field_3654 = lerp(twist, rightArm.field_3654, -2.7f + 0.45f * swing);
            leftArm.field_3654 = lerp(twist, leftArm.field_3654, -2.7f - 0.45f * swing);
            rightArm.field_3674 = lerp(twist, rightArm.field_3674, 0.45f);
            leftArm.field_3674 = lerp(twist, leftArm.field_3674, -0.45f);
            body.field_3674 += 0.16f * twist * slew;
            body.field_3654 -= 0.12f * twist;
            head.field_3654 -= 0.55f * twist;
            head.field_3674 += 0.2f * twist * slew;
        }
    }

    /**
     * Values of t outside 0 to 1 extrapolate beyond current or target.
     */
    private static float lerp(float t, float current, float target) {
        return current + (target - current) * t;
    }

    static final class State extends class_10081 {
        /** Stärke der Greifpose. */
        float reach;

        /** Stärke der Ringpose: Arme ringen, Oberkörper schwankt. */
        float struggle;
    }
}
