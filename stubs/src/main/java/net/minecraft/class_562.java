// Stand-in for Minecraft 1.21.11's class_562 (client/render/entity/model/CreeperEntityModel): plain, called members only.
package net.minecraft;

public class class_562 extends class_583<class_10010> {
    public class_562(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_62075(class_10010 state) { super.method_2819(state); }

    /**
     * This adds no posing of its own; the game's creeper also turns its head and swings its legs.
     */
    @Override public void method_2819(class_10010 state) { method_62075(state); }
}
