// Stand-in for Minecraft 1.21.11's class_610 (client/render/entity/model/SquidEntityModel): plain, called members only.
package net.minecraft;

public class class_610 extends class_583<class_10069> {
    public class_610(class_630 root) { super(root); }
}
