// Stand-in for Minecraft 1.21.11's class_4608 (client/render/OverlayTexture): plain, called members only.
package net.minecraft;

/** The 16x16 overlay texture (hurt red, white flash) and its packed texture coordinates. */
public class class_4608 implements AutoCloseable {
    public static final int field_21444 = method_23625(0, 10); // DEFAULT_UV
    private final class_1043 field_21013; // texture

    public class_4608() {
        field_21013 = new class_1043(() -> "Entity Color Overlay", 16, 16, false);
        class_1011 image = field_21013.method_4525();
        for (int v = 0; v < 16; v++)
            for (int u = 0; u < 16; u++)
                image.method_61941(u, v, v < 8 ? 0xB2FF0000 : ((int) ((1.0F - u / 15.0F * 0.75F) * 255.0F) << 24) | 0xFFFFFF);
        field_21013.method_4524();
    }

    public static int method_23625(int u, int v) { return u | v << 16; } // packUv

    public static int method_23624(float whiteOverlayProgress, boolean hurt) { // getUv
        return method_23625((int) (whiteOverlayProgress * 15.0F), hurt ? 3 : 10);
    }

    @Override public void close() { field_21013.close(); }
}
