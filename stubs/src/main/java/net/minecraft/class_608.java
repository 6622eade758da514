// Stand-in for Minecraft 1.21.11's class_608 (client/render/entity/model/SnowGolemEntityModel): plain, called members only.
package net.minecraft;

public class class_608 extends class_583<class_10042> {
    public class_608(class_630 root) { super(root); }
}
