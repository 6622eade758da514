// Stand-in for Minecraft 1.21.11's class_7198 (client/render/entity/model/FrogEntityModel): plain, called members only.
package net.minecraft;

public class class_7198 extends class_583<class_10028> {
    public class_7198(class_630 root) { super(root); }
}
