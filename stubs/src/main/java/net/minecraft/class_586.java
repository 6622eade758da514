// Stand-in for Minecraft 1.21.11's class_586 (client/render/entity/model/PandaEntityModel): plain, called members only.
package net.minecraft;

public class class_586 extends class_597<class_10050> {
    public class_586(class_630 root) { super(root); }
}
