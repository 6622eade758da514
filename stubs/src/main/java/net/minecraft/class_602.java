// Stand-in for Minecraft 1.21.11's class_602 (client/render/entity/model/ShulkerEntityModel): plain, called members only.
package net.minecraft;

public class class_602 extends class_583<class_10065> {
    public class_602(class_630 root) { super(root); }
}
