// Stand-in for Minecraft 1.21.11's class_574 (client/render/entity/model/IronGolemEntityModel): plain, called members only.
package net.minecraft;

public class class_574 extends class_583 {
    public void method_17097(class_10037 p0) { } // ?
    public class_630 method_2809() { return null; } // getRightArm
}
