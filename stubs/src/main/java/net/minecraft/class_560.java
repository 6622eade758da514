// Stand-in for Minecraft 1.21.11's class_560 (client/render/entity/model/CowEntityModel): plain, called members only.
package net.minecraft;

public class class_560 extends class_597<class_10042> {
    public class_560(class_630 root) { super(root); }
}
