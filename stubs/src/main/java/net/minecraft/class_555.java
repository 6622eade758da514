// Stand-in for Minecraft 1.21.11's class_555 (client/render/entity/model/BlazeEntityModel): plain, called members only.
package net.minecraft;

public class class_555 extends class_583<class_10042> {
    public class_555(class_630 root) { super(root); }
}
