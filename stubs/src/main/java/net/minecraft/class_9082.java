// Stand-in for Minecraft 1.21.11's class_9082 (client/render/entity/model/ArmadilloEntityModel): plain, called members only.
package net.minecraft;

public class class_9082 extends class_583<class_9997> {
    public class_9082(class_630 root) { super(root); }
}
