/*
 * Extends the class_625 model with four extra pose blends, driven by fields of the nested State
 * render state. The constructor looks up the leg parts (root, tip and foot on each side), the five
 * neck segments and the head by name. method_23621 applies the base pose first; for a State it
 * then blends the leg angles toward fixed targets by landed, grab and offer, and tilts and
 * re-chains the neck and head by bow. The blocks run in a fixed order and each adds to field_3654,
 * so a later block blends from the result of the earlier ones.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10015;
import net.minecraft.class_625;
import net.minecraft.class_630;

/**
 * Drachenmodell mit zusätzlichen Posen für Landen, Greifen, Verbeugen und Anbieten.
 */
final class WarDragonModel extends class_625 {

    /**
     * Three parts per side: indices 0–2 are the left root, tip and foot, and 3–5 the right,
     * matching the i * 3 offsets used in the constructor and in pose().
     */
    private final class_630[] front = new class_630[6];
    private final class_630[] hind = new class_630[6];
    /**
     * Holds the root's children neck0 to neck4, in order.
     */
    private final class_630[] neck = new class_630[5];
    private final class_630 head;

    /** Zusätzliche Neigung je Halssegment beim Verbeugen. */
    private static final float[] BOW = {0.16f, 0.30f, 0.40f, 0.48f, 0.52f};
    /** Zusätzliche Neigung des Kopfes beim Verbeugen. */
    private static final float HEAD_BOW = 0.75f;

    WarDragonModel(class_630 root) {
        super(root);
        class_630 body = root.method_32086("body");
        String[] side = {"left", "right"};
        // i = 0 reads the parts named left_…, and i = 1 the parts named right_….
        for (int i = 0; i < 2; i++) {
            class_630 frontLeg = body.method_32086(side[i] + "_front_leg");
            class_630 frontTip = frontLeg.method_32086(side[i] + "_front_leg_tip");
            front[i * 3] = frontLeg;
            front[i * 3 + 1] = frontTip;
            front[i * 3 + 2] = frontTip.method_32086(side[i] + "_front_foot");

            class_630 hindLeg = body.method_32086(side[i] + "_hind_leg");
            class_630 hindTip = hindLeg.method_32086(side[i] + "_hind_leg_tip");
            hind[i * 3] = hindLeg;
            hind[i * 3 + 1] = hindTip;
            hind[i * 3 + 2] = hindTip.method_32086(side[i] + "_hind_foot");
        }
        head = root.method_32086("head");
        for (int i = 0; i < neck.length; i++)
            neck[i] = root.method_32086("neck" + i);
    }

    /** Wurzel, Körper und die drei Glieder des rechten Vorderbeins. */
    class_630[] clawChain() {
        // front[3] to front[5] are the right front leg's root, tip and foot; each call builds a
        // new array.
        return new class_630[] {method_63512(), method_63512().method_32086("body"), front[3], front[4], front[5]};
    }

    /** Wurzel und Kopf. */
    class_630[] headChain() {
        return new class_630[] {method_63512(), head};
    }

    @Override
    public void method_23621(class_10015 state) {
        // The base pose runs first so the blends start from its angles; a state that is not a
        // State gets only the base pose.
        super.method_23621(state);
        if (!(state instanceof State dragon)) return;
        if (dragon.landed > 0f) {
            for (int i = 0; i < 2; i++) {
                pose(front, i, dragon.landed, -0.15f, 0.05f, 0.10f);
                pose(hind, i, dragon.landed, -0.55f, 0.95f, -0.40f);
            }
        }
        // Jedes Halssegment beginnt am Ende des vorigen; der Kopf sitzt am Ende des letzten.
        if (dragon.bow != 0f) {
            // The chain starts at the first segment's current pivot. Each next pivot is 10 units
            // along the direction set by field_3675 and field_3654; with both at 0, each segment
            // sits 10 further along -z.
            float x = neck[0].field_3657, y = neck[0].field_3656, z = neck[0].field_3655;
            for (int i = 0; i < neck.length; i++) {
                class_630 neckSegment = neck[i];
                // At bow 1, the first segment tilts an extra 0.16 and the last an extra 0.52.
                neckSegment.field_3654 += dragon.bow * BOW[i];
                neckSegment.field_3657 = x;
                neckSegment.field_3656 = y;
                neckSegment.field_3655 = z;
                x -= (float) (Math.sin(neckSegment.field_3675) * Math.cos(neckSegment.field_3654)) * 10f;
                y += (float) Math.sin(neckSegment.field_3654) * 10f;
                z -= (float) (Math.cos(neckSegment.field_3675) * Math.cos(neckSegment.field_3654)) * 10f;
            }
            head.field_3657 = x;
            head.field_3656 = y;
            head.field_3655 = z;
            head.field_3654 += dragon.bow * HEAD_BOW;
        }
        if (dragon.grab > 0f) {
            for (int i = 0; i < 2; i++) {
                pose(front, i, dragon.grab, -0.35f, -0.40f, 0.30f);
                pose(hind, i, dragon.grab, 0.10f, 0.30f, 0.50f);
            }
        }
        // Das rechte Vorderbein wird zum Anbieten gehoben.
        if (dragon.offer > 0f) pose(front, 1, dragon.offer, -0.55f, -0.25f, 0.35f);
    }

    private static void pose(class_630[] limb, int i, float amount, float root, float tip, float foot) {
        // Linear blend: angle += (target - angle) × amount. For example, 0.2 toward -0.15 with
        // amount 0.5 becomes 0.025. An amount of 1 lands on the target and 0 changes nothing.
        limb[i * 3].field_3654 += (root - limb[i * 3].field_3654) * amount;
        limb[i * 3 + 1].field_3654 += (tip - limb[i * 3 + 1].field_3654) * amount;
        limb[i * 3 + 2].field_3654 += (foot - limb[i * 3 + 2].field_3654) * amount;
    }

    @Override
    public void method_2819(Object state) {
        // The cast throws ClassCastException when the argument is not a class_10015.
        method_23621((class_10015) state);
    }

    /** Zusätzliche Posenwerte, jeweils als Anteil zwischen Grundpose und Zielpose. */
    static final class State extends class_10015 {
        /**
         * All four fields default to 0, which leaves the base pose unchanged. landed, grab and
         * offer act only above 0, while bow acts at any nonzero value, so a negative bow tilts the
         * other way.
         */
        float landed;
        float grab;
        float bow;
        float offer;
    }
}
