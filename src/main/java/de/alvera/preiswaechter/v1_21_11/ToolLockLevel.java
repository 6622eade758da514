package de.alvera.preiswaechter.v1_21_11;

/** Exposes the tool lock's sequence counter. Duck type for Mixin. */
public interface ToolLockLevel {
    /**
     * Implemented on the mixin target, which is cast to this interface.
     */
    int preiswaechter$lockSequence();
}
