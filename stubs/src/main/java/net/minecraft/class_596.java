// Stand-in for Minecraft 1.21.11's class_596 (client/render/entity/model/RabbitEntityModel): plain, called members only.
package net.minecraft;

public class class_596 extends class_583<class_10059> {
    public class_596(class_630 root) { super(root); }
}
