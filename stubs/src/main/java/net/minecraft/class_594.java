// Stand-in for Minecraft 1.21.11's class_594 (client/render/entity/model/SmallPufferfishEntityModel): plain, called members only.
package net.minecraft;

public class class_594 extends class_583<class_10042> {
    public class_594(class_630 root) { super(root); }
}
