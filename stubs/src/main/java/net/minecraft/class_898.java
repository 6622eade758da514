// Stand-in for Minecraft 1.21.11's class_898 (client/render/entity/EntityRenderDispatcher): plain, called members only.
package net.minecraft;

public class class_898 implements class_4013 {
    public class_897 method_3953(class_1297 p0) { return null; } // getRenderer
}
