package de.alvera.labyshim.client.gui.screen.key;

/**
 * Static helpers that query the currently-held state of common modifier keys (shift,
 * control, alt) on either side, collapsing the usual "left OR right" checks
 * into a single call.
 */
public final class KeyHandler {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private KeyHandler() {
    }

    public static boolean isShiftDown() {
        // Both sides are polled live from the window, independent of any event being handled.
        return Key.L_SHIFT.isPressed() || Key.R_SHIFT.isPressed();
    }

    public static boolean isControlDown() {
        return Key.L_CONTROL.isPressed() || Key.R_CONTROL.isPressed();
    }

    public static boolean isAltDown() {
        return Key.L_ALT.isPressed() || Key.R_ALT.isPressed();
    }

}
