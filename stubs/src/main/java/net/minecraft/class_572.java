// Stand-in for Minecraft 1.21.11's class_572 (client/render/entity/model/BipedEntityModel): plain, called members only.
package net.minecraft;

import java.util.function.Function;

/** Head, body, two arms and two legs. */
public class class_572<T extends class_10034> extends class_583<T> implements class_3881<T> {
    public final class_630 field_3398; // head
    public final class_630 hat;
    public final class_630 field_3391; // body
    public final class_630 field_3401; // rightArm
    public final class_630 field_27433; // leftArm
    public final class_630 field_3392; // rightLeg
    public final class_630 field_3397; // leftLeg

    public class_572(class_630 root) { this(root, class_12249::method_75994); }

    public class_572(class_630 root, Function<class_2960, class_1921> layerFactory) {
        super(root, layerFactory);
        field_3398 = root.method_32086("head");
        hat = field_3398.method_32086("hat");
        field_3391 = root.method_32086("body");
        field_3401 = root.method_32086("right_arm");
        field_27433 = root.method_32086("left_arm");
        field_3392 = root.method_32086("right_leg");
        field_3397 = root.method_32086("left_leg");
    }

    /** Poses the body: parts back to default, the head turned as the state looks. */
    public void method_17087(T state) {
        super.method_2819(state);
        // Only the head look and limb swing are set here. The game's biped model also poses the
        // arms for held items, sneaking, riding and swimming.
        field_3398.field_3675 = state.field_53447 * ((float) Math.PI / 180F);
        field_3398.field_3654 = state.field_53448 * ((float) Math.PI / 180F);
        float swing = state.field_53450 * 0.6662F;
        field_3401.field_3654 = (float) Math.cos(swing + Math.PI) * 2.0F * state.field_53451 * 0.5F;
        field_27433.field_3654 = (float) Math.cos(swing) * 2.0F * state.field_53451 * 0.5F;
        field_3392.field_3654 = (float) Math.cos(swing) * 1.4F * state.field_53451;
        field_3397.field_3654 = (float) Math.cos(swing + Math.PI) * 1.4F * state.field_53451;
    }

    @Override public void method_2819(T state) { method_17087(state); }

    protected class_630 getArm(class_1306 arm) { return arm == class_1306.field_6182 ? field_27433 : field_3401; }

    /** Moves the pose to the given arm. */
    public void method_72852(T state, class_1306 arm, class_4587 matrices) {
        field_3391.method_22703(matrices);
        getArm(arm).method_22703(matrices);
    }

    @Override public void method_2803(T state, class_1306 arm, class_4587 matrices) { method_72852(state, arm, matrices); }

    /** How an arm holds what it holds. */
    public enum class_573 { field_3409 } // EMPTY
}
