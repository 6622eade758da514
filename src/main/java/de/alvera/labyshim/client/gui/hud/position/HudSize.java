package de.alvera.labyshim.client.gui.hud.position;

/**
 * The actual size of a HUD widget's content box, written by the widget while it renders.
 */
public final class HudSize {

    /**
     * Both start at 0, so a widget that never sets its size takes no room.
     */
    private float width;
    private float height;

    /**
     * Sets the content box.
     *
     * @param width width in GUI pixels
     * @param height height in GUI pixels
     */
    public void set(float width, float height) {
        // Stored as given, with no clamping. Negative or NaN sizes pass straight through to the
        // getters.
        this.width = width;
        this.height = height;
    }

    public float getActualWidth() {
        return this.width;
    }

    public float getActualHeight() {
        return this.height;
    }
}
