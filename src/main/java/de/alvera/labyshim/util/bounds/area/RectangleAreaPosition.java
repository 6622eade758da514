/*
 * Nine rectangle anchors, three per row from top to bottom.
 */
package de.alvera.labyshim.util.bounds.area;

public enum RectangleAreaPosition {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;
}
