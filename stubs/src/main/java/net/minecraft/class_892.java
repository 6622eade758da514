// Stand-in for Minecraft 1.21.11's class_892 (client/render/entity/EndCrystalEntityRenderer): plain, called members only.
package net.minecraft;

public class class_892 extends class_897 {
    public static float method_23155(float p0) { return 0; } // getYOffset
}
