// Stand-in for Minecraft 1.21.11's class_765 (client/render/LightmapTextureManager): plain, called members only.
package net.minecraft;

/** Packs and unpacks block and sky light into one int. */
public class class_765 implements AutoCloseable {
    public static int method_23687(int block, int sky) { return block << 4 | sky << 20; } // pack

    public static int method_24186(int packed) { return packed >>> 4 & 0xFFFF; } // getBlockLightCoordinates

    public static int method_24187(int packed) { return packed >>> 20 & 0xFFFF; } // getSkyLightCoordinates

    @Override public void close() { }
}
