// Stand-in for Minecraft 1.21.11's class_625 (client/render/entity/DragonEntityModel): plain, called members only.
package net.minecraft;

public class class_625 extends class_583 {
    public class_625(class_630 root) { super(root); }

    /** Poses the dragon for the state. */
    public void method_23621(class_10015 state) { method_63514(); }

    @Override public void method_2819(Object state) { method_23621((class_10015) state); }
}
