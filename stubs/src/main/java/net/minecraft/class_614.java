// Stand-in for Minecraft 1.21.11's class_614 (client/render/entity/model/TurtleEntityModel): plain, called members only.
package net.minecraft;

public class class_614 extends class_597<class_10077> {
    public class_614(class_630 root) { super(root); }
}
