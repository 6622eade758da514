// Stand-in for Minecraft 1.21.11's class_4608 (client/render/OverlayTexture): plain, called members only.
package net.minecraft;

public class class_4608 implements java.lang.AutoCloseable {
    public class_1043 field_21013; // texture
    public static int field_21444; // DEFAULT_UV
    public static int method_23624(float p0, boolean p1) { return 0; } // getUv
    public static int method_23625(int p0, int p1) { return 0; } // packUv
}
