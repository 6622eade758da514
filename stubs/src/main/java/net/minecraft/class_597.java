// Stand-in for Minecraft 1.21.11's class_597 (client/render/entity/model/QuadrupedEntityModel): plain, called members only.
package net.minecraft;

public class class_597<T extends class_10042> extends class_583<T> {
    public class_597(class_630 root) { super(root); }
}
