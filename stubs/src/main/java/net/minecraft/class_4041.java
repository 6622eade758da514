// Stand-in for Minecraft 1.21.11's class_4041 (client/render/entity/model/FoxEntityModel): plain, called members only.
package net.minecraft;

public class class_4041 extends class_583<class_10027> {
    public class_4041(class_630 root) { super(root); }
}
