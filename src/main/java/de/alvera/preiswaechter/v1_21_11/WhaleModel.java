/*
 * Animates a whale model. The constructor looks up the named child parts once, and each
 * method_62076 call lets the superclass run first. Then, for State instances only, it sets fields
 * on those parts from the state's beat, phase, turn and look values.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_10012;
import net.minecraft.class_630;
import net.minecraft.class_889;

/** Whale model animation (body bob, tail swing, fin spread, head look). */
final class WhaleModel extends class_889<class_10012> {

    private final class_630 body;
    private final class_630 tail;
    private final class_630 tailFin;
    private final class_630 leftFin;
    private final class_630 rightFin;
    private final class_630 head;

    WhaleModel(class_630 root) {
        super(root);
        this.body = root.method_32086("body");
        this.tail = this.body.method_32086("tail");
        this.tailFin = this.tail.method_32086("tail_fin");
        this.leftFin = this.body.method_32086("left_fin");
        this.rightFin = this.body.method_32086("right_fin");
        this.head = this.body.method_32086("head");
        // The nose part is not kept; only its field_3665 is set to false, once.
        this.head.method_32086("nose").field_3665 = false;
    }

    @Override
    public void method_62076(class_10012 renderState) {
        super.method_62076(renderState);
        // Only whale states carry the swim animation values
        if (renderState instanceof State state) {
            float ageInTicks = state.phase;
            float cos = (float) Math.cos(ageInTicks);
            // This adds to the value the superclass left, where the other lines overwrite. For
            // example, beat 1 and phase 0 give cos 1, so body drops by 0.035 and tail becomes
            // -0.34.
            this.body.field_3654 += -0.035F * state.beat * cos;
            this.tail.field_3654 = -0.1F - 0.24F * state.beat * cos;
            // The 0.7 subtracted from phase makes the tail fin trail the tail's cycle.
            this.tailFin.field_3654 = -0.4F * state.beat * (float) Math.cos(ageInTicks - 0.7F);
            this.tail.field_3675 = 0.5F * state.turn;
            this.tailFin.field_3675 = 0.3F * state.turn;
            this.head.field_3675 = state.look;
            // Both fins get the same value, swinging within π/3 ± 0.12 at half the phase rate.
            this.leftFin.field_3654 = (float) Math.PI / 3F + 0.12F * (float) Math.sin(ageInTicks * 0.5F);
            this.rightFin.field_3654 = (float) Math.PI / 3F + 0.12F * (float) Math.sin(ageInTicks * 0.5F);
        }
    }

    /**
     * With every field at its default of 0, tail gets -0.1, the fins π/3, and the rest 0.
     */
    static final class State extends class_10012 {
        float beat;
        float phase;
        float turn;
        float look;
    }
}
