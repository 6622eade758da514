package de.alvera.labyshim.client.gui.hud.hudwidget;

import de.alvera.labyshim.util.bounds.area.RectangleAreaPosition;

/**
 * Base config for a {@link HudWidget}. Carries the widget's enabled flag and the screen
 * area it is pinned to.
 */
public class HudWidgetConfig {

    /**
     * New configs start enabled and pinned to the top-left corner.
     */
    private boolean enabled = true;
    private RectangleAreaPosition area = RectangleAreaPosition.TOP_LEFT;

    /** Whether this widget is enabled. */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this widget is enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The screen corner this widget is pinned to. */
    public RectangleAreaPosition area() {
        return area;
    }

    /**
     * Sets the screen corner this widget is pinned to.
     */
    public void setAreaIdentifier(RectangleAreaPosition area) {
        this.area = area;
    }
}
