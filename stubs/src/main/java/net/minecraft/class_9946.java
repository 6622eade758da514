// Stand-in for Minecraft 1.21.11's class_9946 (client/render/entity/model/EndCrystalEntityModel): plain, called members only.
package net.minecraft;

public class class_9946 extends class_583<class_10014> {
    public class_9946(class_630 root) { super(root); }
}
