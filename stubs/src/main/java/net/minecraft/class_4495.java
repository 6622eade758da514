// Stand-in for Minecraft 1.21.11's class_4495 (client/render/entity/model/BeeEntityModel): plain, called members only.
package net.minecraft;

public class class_4495 extends class_583<class_10002> {
    public class_4495(class_630 root) { super(root); }
}
