// Stand-in for Minecraft 1.21.11's class_592 (client/render/entity/model/LargePufferfishEntityModel): plain, called members only.
package net.minecraft;

public class class_592 extends class_583<class_10042> {
    public class_592(class_630 root) { super(root); }
}
