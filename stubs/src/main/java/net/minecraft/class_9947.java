// Stand-in for Minecraft 1.21.11's class_9947 (client/render/entity/model/HorseEntityModel): plain, called members only.
package net.minecraft;

public class class_9947 extends class_549<class_10033> {
    public class_9947(class_630 root) { super(root); }
}
