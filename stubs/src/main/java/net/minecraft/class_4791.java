// Stand-in for Minecraft 1.21.11's class_4791 (client/render/entity/model/HoglinEntityModel): plain, called members only.
package net.minecraft;

public class class_4791 extends class_583<class_10032> {
    public class_4791(class_630 root) { super(root); }
}
