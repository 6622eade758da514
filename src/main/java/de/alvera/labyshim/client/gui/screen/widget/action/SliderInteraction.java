package de.alvera.labyshim.client.gui.screen.widget.action;

/**
 * Callback-Interface für {@code SliderWidget}: wird mit dem neuen Wert aufgerufen.
 */
@FunctionalInterface
public interface SliderInteraction {

    /**
     * Shared callback that ignores the value, usable where a non-null interaction is required.
     */
    SliderInteraction NOOP = v -> {};

    void updateValue(float value);
}
