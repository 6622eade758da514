// Stand-in for Minecraft 1.21.11's class_624 (client/render/entity/model/WolfEntityModel): plain, called members only.
package net.minecraft;

public class class_624 extends class_583<class_10085> {
    public class_624(class_630 root) { super(root); }
}
