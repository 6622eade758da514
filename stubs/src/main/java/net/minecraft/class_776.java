// Stand-in for Minecraft 1.21.11's class_776 (client/render/block/BlockRenderManager): plain, called members only.
package net.minecraft;

public class class_776 implements class_4013 {
    public class_1087 method_3349(class_2680 p0) { return null; } // getModel
}
