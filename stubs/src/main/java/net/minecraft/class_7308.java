// Stand-in for Minecraft 1.21.11's class_7308 (client/render/entity/model/AllayEntityModel): plain, called members only.
package net.minecraft;

public class class_7308 extends class_583<class_9996> implements class_3881<class_9996> {
    public class_7308(class_630 root) { super(root, class_12249::method_76000); }

    /** Poses the allay for the state. */
    public void method_42732(class_9996 state) { super.method_2819(state); }

    @Override public void method_2819(class_9996 state) { method_42732(state); }

    /** Moves the pose to the given arm. */
    public void method_72829(class_9996 state, class_1306 arm, class_4587 matrices) {
        root.method_22703(matrices);
        root.method_32086("body").method_22703(matrices);
        root.method_32086("body").method_32086(arm == class_1306.field_6182 ? "left_arm" : "right_arm").method_22703(matrices);
    }

    @Override public void method_2803(class_9996 state, class_1306 arm, class_4587 matrices) { method_72829(state, arm, matrices); }
}
