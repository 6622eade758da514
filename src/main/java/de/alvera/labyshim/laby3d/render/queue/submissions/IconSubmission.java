/*
 * Holder, never instantiated, for the DisplayMode that submitIcon switches on.
 */
package de.alvera.labyshim.laby3d.render.queue.submissions;

public final class IconSubmission {

    private IconSubmission() {
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }
}
