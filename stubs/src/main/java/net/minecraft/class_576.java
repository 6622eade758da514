// Stand-in for Minecraft 1.21.11's class_576 (client/render/entity/model/MagmaCubeEntityModel): plain, called members only.
package net.minecraft;

public class class_576 extends class_583<class_10067> {
    public class_576(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_22958(class_10067 state) { super.method_2819(state); }

    /**
     * This adds no posing of its own; the game's model also stretches the cube's layers.
     */
    @Override public void method_2819(class_10067 state) { method_22958(state); }
}
