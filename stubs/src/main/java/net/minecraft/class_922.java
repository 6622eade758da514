// Stand-in for Minecraft 1.21.11's class_922 (client/render/entity/LivingEntityRenderer): plain, called members only.
package net.minecraft;

public abstract class class_922 extends class_897 implements class_3883 {
    public java.util.List field_4738; // features
    public static int method_23622(class_10042 p0, float p1) { return 0; } // getOverlay
}
