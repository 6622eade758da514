// Stand-in for Minecraft 1.21.11's class_7751 (client/render/entity/model/CamelEntityModel): plain, called members only.
package net.minecraft;

public class class_7751 extends class_583<class_10007> {
    public class_7751(class_630 root) { super(root); }
}
