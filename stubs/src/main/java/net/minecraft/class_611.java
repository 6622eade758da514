// Stand-in for Minecraft 1.21.11's class_611 (client/render/entity/model/SpiderEntityModel): plain, called members only.
package net.minecraft;

public class class_611 extends class_583<class_10042> {
    public class_611(class_630 root) { super(root); }
}
