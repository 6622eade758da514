// Stand-in for Minecraft 1.21.11's class_765 (client/render/LightmapTextureManager): plain, called members only.
package net.minecraft;

public class class_765 implements java.lang.AutoCloseable {
    public static int method_23687(int p0, int p1) { return 0; } // pack
    public static int method_24186(int p0) { return 0; } // getBlockLightCoordinates
    public static int method_24187(int p0) { return 0; } // getSkyLightCoordinates
}
