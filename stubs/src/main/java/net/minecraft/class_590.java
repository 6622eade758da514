// Stand-in for Minecraft 1.21.11's class_590 (client/render/entity/model/PolarBearEntityModel): plain, called members only.
package net.minecraft;

public class class_590 extends class_597<class_10057> {
    public class_590(class_630 root) { super(root); }
}
