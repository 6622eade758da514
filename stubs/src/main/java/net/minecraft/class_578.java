// Stand-in for Minecraft 1.21.11's class_578 (client/render/entity/model/LlamaEntityModel): plain, called members only.
package net.minecraft;

public class class_578 extends class_583<class_10043> {
    public class_578(class_630 root) { super(root); }
}
