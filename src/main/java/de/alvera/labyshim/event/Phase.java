package de.alvera.labyshim.event;

/**
 * Pre/Post phases of a hook.
 */
public enum Phase {
    /**
     * PRE fires before the hooked action and POST fires after it.
     */
    PRE,
    POST
}
