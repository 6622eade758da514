// Stand-in for Minecraft 1.21.11's class_609 (client/render/entity/model/SlimeEntityModel): plain, called members only.
package net.minecraft;

public class class_609 extends class_583<class_10017> {
    public class_609(class_630 root) { super(root); }
}
