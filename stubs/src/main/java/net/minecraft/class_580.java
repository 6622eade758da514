// Stand-in for Minecraft 1.21.11's class_580 (client/render/entity/model/MinecartEntityModel): plain, called members only.
package net.minecraft;

public class class_580 extends class_583<class_10045> {
    public class_580(class_630 root) { super(root); }
}
