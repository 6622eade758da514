// Stand-in for Minecraft 1.21.11's class_588 (client/render/entity/model/PhantomEntityModel): plain, called members only.
package net.minecraft;

public class class_588 extends class_583<class_10052> {
    public class_588(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_33686(class_10052 state) { super.method_2819(state); }

    /**
     * This adds no posing of its own; the game's phantom also flaps its wings.
     */
    @Override public void method_2819(class_10052 state) { method_33686(state); }
}
