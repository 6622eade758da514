// Stand-in for Minecraft 1.21.11's class_11651 (?): plain, called members only.
package net.minecraft;

public class class_11651 extends class_583<class_11679> {
    public class_11651(class_630 root) { super(root); }

    /** Poses the model for the state. */
    public void method_72839(class_11679 state) { super.method_2819(state); }

    @Override public void method_2819(class_11679 state) { method_72839(state); }
}
