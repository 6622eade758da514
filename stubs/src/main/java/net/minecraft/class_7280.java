// Stand-in for Minecraft 1.21.11's class_7280 (client/render/entity/model/WardenEntityModel): plain, called members only.
package net.minecraft;

public class class_7280 extends class_583<class_10081> {
    public class_7280(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_42580(class_10081 state) { super.method_2819(state); }

    @Override public void method_2819(class_10081 state) { method_42580(state); }
}
