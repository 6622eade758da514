// Stand-in for Minecraft 1.21.11's class_889 (client/render/entity/model/DolphinEntityModel): plain, called members only.
package net.minecraft;

public class class_889<T extends class_10012> extends class_583<T> {
    public class_889(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_62076(T state) { super.method_2819(state); }

    /**
     * This poses nothing dolphin-specific, while the game's model tilts the body and swings the
     * tail and flukes.
     */
    @Override public void method_2819(T state) { method_62076(state); }
}
