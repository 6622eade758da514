package de.alvera.labyshim.client.gui.tooltip;

import de.alvera.labyshim.client.component.Component;

/**
 * A tooltip description. Currently only plain text tooltips are supported.
 */
public final class Tooltip {

    private final Component text;

    private Tooltip(Component text) {
        this.text = text;
    }

    /**
     * The only way to build a tooltip; the text is stored as given, with no null check.
     */
    public static Tooltip text(Component text) {
        return new Tooltip(text);
    }

    public Component text() {
        return this.text;
    }
}
