// Stand-in for Minecraft 1.21.11's class_4997 (client/render/entity/model/StriderEntityModel): plain, called members only.
package net.minecraft;

public class class_4997 extends class_583<class_10070> {
    public class_4997(class_630 root) { super(root); }
}
