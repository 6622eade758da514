// Stand-in for Minecraft 1.21.11's class_3680 (client/render/entity/model/CatEntityModel): plain, called members only.
package net.minecraft;

public class class_3680 extends class_582<class_10008> {
    public class_3680(class_630 root) { super(root); }
}
