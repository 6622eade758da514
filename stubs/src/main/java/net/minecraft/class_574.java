// Stand-in for Minecraft 1.21.11's class_574 (client/render/entity/model/IronGolemEntityModel): plain, called members only.
package net.minecraft;

public class class_574 extends class_583<class_10037> {
    public class_574(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_17097(class_10037 state) { super.method_2819(state); }

    /**
     * This adds no posing of its own; the game's golem also turns its head and swings its limbs.
     */
    @Override public void method_2819(class_10037 state) { method_17097(state); }
    public class_630 method_2809() { return root.method_32086("right_arm"); } // getRightArm
}
