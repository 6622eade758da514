/*
 * Bit-flag constants for font rendering; each nonzero value is a distinct power of two, so flags
 * combine with bitwise OR.
 */
package de.alvera.labyshim.client.gfx.pipeline.renderer.text;

/**
 * Font rendering bit flags.
 */
public final class FontFlags {
    private FontFlags() {
        // hide constructor
    }

    public static final int NONE = 0;
    public static final int SHADOW = 1;
    public static final int DISPLAY_MODE_NORMAL = 2;
    public static final int DISPLAY_MODE_SEE_THROUGH = 4;
}
