// Stand-in for Minecraft 1.21.11's class_6227 (client/render/entity/model/GoatEntityModel): plain, called members only.
package net.minecraft;

public class class_6227 extends class_597<class_10030> {
    public class_6227(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_35741(class_10030 state) { super.method_2819(state); }

    @Override public void method_2819(class_10030 state) { method_35741(state); }
}
