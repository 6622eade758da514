// Stand-in for Minecraft 1.21.11's class_598 (client/render/entity/model/SheepWoolEntityModel): plain, called members only.
package net.minecraft;

public class class_598 extends class_597<class_10063> {
    public class_598(class_630 root) { super(root); }
}
