// Stand-in for Minecraft 1.21.11's class_566 (client/render/entity/model/EndermanEntityModel): plain, called members only.
package net.minecraft;

public class class_566<T extends class_10016> extends class_572<T> {
    public class_566(class_630 root) { super(root); }
}
