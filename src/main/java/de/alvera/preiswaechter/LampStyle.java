/*
 * Two lamp styles to choose between, FRAME and PLATE.
 */
package de.alvera.preiswaechter;

public enum LampStyle {
    FRAME,

    PLATE
}
