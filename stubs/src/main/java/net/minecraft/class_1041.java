// Stand-in for Minecraft 1.21.11's class_1041 (client/util/Window): plain, called members only.
package net.minecraft;

/** The game window: framebuffer size and GUI scale; the scaled size is what screens and the HUD lay out in. */
public final class class_1041 implements AutoCloseable {
    private int framebufferWidth, framebufferHeight, scaleFactor;
    /** The GLFW window, if whoever starts the client made one (0: none). */
    public long handle;

    public class_1041(int framebufferWidth, int framebufferHeight, int scaleFactor) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.scaleFactor = scaleFactor;
    }

    public void setSize(int framebufferWidth, int framebufferHeight, int scaleFactor) {
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.scaleFactor = scaleFactor;
    }

    public int method_4489() { return framebufferWidth; } // getFramebufferWidth
    public int method_4506() { return framebufferHeight; } // getFramebufferHeight
    public int method_4495() { return scaleFactor; } // getScaleFactor
    public int method_4486() { return (framebufferWidth + scaleFactor - 1) / scaleFactor; } // getScaledWidth
    public int method_4502() { return (framebufferHeight + scaleFactor - 1) / scaleFactor; } // getScaledHeight
    public long method_4490() { return handle; } // getHandle

    /**
     * This does nothing here. Minecraft's window close frees the GLFW callbacks and destroys the
     * window.
     */
    @Override public void close() { }
}
