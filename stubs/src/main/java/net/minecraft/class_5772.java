// Stand-in for Minecraft 1.21.11's class_5772 (client/render/entity/model/AxolotlEntityModel): plain, called members only.
package net.minecraft;

public class class_5772 extends class_583<class_10000> {
    public class_5772(class_630 root) { super(root); }
}
