// Stand-in for Minecraft 1.21.11's class_761 (client/render/WorldRenderer): plain, called members only.
package net.minecraft;

/** Renders the world; the stand-in has no chunks to draw and only runs the late world pass. */
public class class_761 implements class_4013, AutoCloseable {
    private final class_310 client;
    private final class_11658 state = new class_11658();

    public class_761(class_310 client) { this.client = client; }

    public static int method_23794(class_1920 world, class_2338 pos) { // getLightmapCoordinates
        // Ignores the block's own luminance and emission, unlike the game.
        return class_765.method_23687(world.method_8314(class_1944.field_9282, pos), world.method_8314(class_1944.field_9284, pos));
    }

    /** Chunks are always ready: the stand-in builds none. */
    public boolean method_40050(class_2338 pos) { return client.field_1687 != null; } // isRenderingReady

    /** The world render state filled for this frame from the camera. */
    public class_11658 renderState(class_4184 camera) {
        state.field_63082.field_63078 = camera.method_71156();
        state.field_63082.field_63081.set(camera.method_23767());
        return state;
    }

    /** The late world pass: the place where other world drawing is submitted. */
    public void method_72916(class_4587 matrices, class_11658 state, class_11659 queue) { } // ?

    @Override public void close() { }

    @Override public void method_14491(class_3300 manager) { } // reload: nothing to reload in the stand-in
}
