package de.alvera.labyshim.client.gui.screen.widget.attributes.bounds;

/**
 * Bereich eines Widget-Rechtecks.
 */
public enum BoundsType {

    /**
     * Gesamtrechteck inklusive Padding.
     */
    OUTER,

    /**
     * No accessor in Bounds treats this value specially; it yields the same numbers as OUTER.
     */
    MIDDLE,

    /**
     * Inhaltsbox ohne Padding.
     */
    INNER

}
