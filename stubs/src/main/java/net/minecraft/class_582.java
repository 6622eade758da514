// Stand-in for Minecraft 1.21.11's class_582 (client/render/entity/model/FelineEntityModel): plain, called members only.
package net.minecraft;

public class class_582<T extends class_10024> extends class_583<T> {
    public class_582(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_62087(T state) { super.method_2819(state); }

    /**
     * This adds no posing of its own; the game's feline also poses sitting, sneaking and the tail.
     */
    @Override public void method_2819(T state) { method_62087(state); }
}
