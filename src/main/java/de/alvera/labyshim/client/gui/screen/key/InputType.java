package de.alvera.labyshim.client.gui.screen.key;

/**
 * Distinguishes the kind of input delivered to key handlers.
 */
public enum InputType {

    /** A physical key press. */
    ACTION,
    /** A typed character. */
    CHARACTER

}
