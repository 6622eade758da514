// Stand-in for Minecraft 1.21.11's class_601 (client/render/entity/model/SheepEntityModel): plain, called members only.
package net.minecraft;

public class class_601 extends class_597<class_10063> {
    public class_601(class_630 root) { super(root); }
}
