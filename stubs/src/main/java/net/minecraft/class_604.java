// Stand-in for Minecraft 1.21.11's class_604 (client/render/entity/model/SilverfishEntityModel): plain, called members only.
package net.minecraft;

public class class_604 extends class_583<class_10042> {
    public class_604(class_630 root) { super(root); }
}
