// Stand-in for Minecraft 1.21.11's class_612 (client/render/entity/model/SmallTropicalFishEntityModel): plain, called members only.
package net.minecraft;

public class class_612 extends class_583<class_10076> {
    public class_612(class_630 root) { super(root); }
}
