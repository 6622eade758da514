package de.alvera.labyshim.event;

/**
 * Priority for listener execution - earlier constants run first.
 */
public enum Priority {
    /**
     * Listeners are sorted by ordinal, so the declaration order here is the execution order.
     */
    FIRST, EARLY, NORMAL, LATE, LATEST
}
