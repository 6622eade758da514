// Stand-in for Minecraft 1.21.11's class_897 (client/render/entity/EntityRenderer): plain, called members only.
package net.minecraft;

public abstract class class_897 {
    public void method_62354(class_1297 p0, class_10017 p1, float p2) { } // updateRenderState
    public class_10017 method_62425(class_1297 p0, float p1) { return null; } // getAndUpdateRenderState
}
