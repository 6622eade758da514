// Stand-in for Minecraft 1.21.11's class_895 (client/render/entity/EnderDragonEntityRenderer): plain, called members only.
package net.minecraft;

public class class_895 extends class_897 {
    public static void method_3917(float p0, float p1, float p2, float p3, class_4587 p4, class_4597 p5, int p6) { } // renderCrystalBeam
}
