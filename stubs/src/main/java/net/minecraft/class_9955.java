// Stand-in for Minecraft 1.21.11's class_9955 (client/render/CloudRenderer): plain, called members only.
package net.minecraft;

/** Draws the clouds; the stand-in draws nothing. */
public class class_9955 implements AutoCloseable {
    public void method_62168(int color, class_4063 mode, float cloudHeight, class_243 cameraPos, float ticks) { } // renderClouds

    @Override public void close() { }
}
