// Stand-in for Minecraft 1.21.11's class_761 (client/render/WorldRenderer): plain, called members only.
package net.minecraft;

public class class_761 implements class_4013, java.lang.AutoCloseable {
    public static int method_23794(class_1920 p0, class_2338 p1) { return 0; } // getLightmapCoordinates
    public boolean method_40050(class_2338 p0) { return false; } // isRenderingReady
}
