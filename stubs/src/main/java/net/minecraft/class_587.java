// Stand-in for Minecraft 1.21.11's class_587 (client/render/entity/model/PigEntityModel): plain, called members only.
package net.minecraft;

public class class_587 extends class_597<class_10042> {
    public class_587(class_630 root) { super(root); }
}
