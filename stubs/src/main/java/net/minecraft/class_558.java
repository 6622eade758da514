// Stand-in for Minecraft 1.21.11's class_558 (client/render/entity/model/ChickenEntityModel): plain, called members only.
package net.minecraft;

public class class_558 extends class_583<class_10009> {
    public class_558(class_630 root) { super(root); }
}
