package de.alvera.labyshim.client.gui.screen.widget.action;

/**
 * Laufzeitwerte einer scrollbaren Liste.
 *
 * @param <T> Datentyp der Liste
 */
public class ListSession<T> {

    /** V-Scroll-Position. Range: [0, {@link #maxScrollY}]. Startet bei 0 (Top). */
    private float scrollY;
    /** Maximale V-Scroll-Position. Default 0. */
    private float maxScrollY;

    public float getScrollPositionY() {
        return this.scrollY;
    }

    public void setScrollPositionY(float value) {
        // Clamps to [0, maxScrollY]; with the default max of 0 every value, including negatives,
        // becomes 0.
        this.scrollY = Math.max(0f, Math.min(maxScrollY, value));
    }

    public float maxScrollPositionY() {
        return this.maxScrollY;
    }

    public void maxScrollPositionY(float max) {
        // Negative maxima collapse to 0, so content shorter than the viewport yields no scroll
        // range.
        this.maxScrollY = Math.max(0f, max);
        // Pulls the current position back in when the range shrinks, keeping scrollY within [0,
        // maxScrollY].
        this.scrollY = Math.min(this.scrollY, this.maxScrollY);
    }

}
