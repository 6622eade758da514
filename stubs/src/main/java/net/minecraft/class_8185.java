// Stand-in for Minecraft 1.21.11's class_8185 (client/render/entity/model/SnifferEntityModel): plain, called members only.
package net.minecraft;

public class class_8185 extends class_583<class_10068> {
    public class_8185(class_630 root) { super(root); }
}
