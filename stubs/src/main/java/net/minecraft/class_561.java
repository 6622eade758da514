// Stand-in for Minecraft 1.21.11's class_561 (client/render/entity/model/CodEntityModel): plain, called members only.
package net.minecraft;

public class class_561 extends class_583<class_10042> {
    public class_561(class_630 root) { super(root); }
}
