// Stand-in for Minecraft 1.21.11's class_563 (client/render/entity/model/ElytraEntityModel): plain, called members only.
package net.minecraft;

public class class_563 extends class_583<class_10034> {
    public class_563(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_17079(class_10034 state) { super.method_2819(state); }

    /**
     * This adds no posing of its own; the game's elytra also sets wing angles from the state.
     */
    @Override public void method_2819(class_10034 state) { method_17079(state); }
}
