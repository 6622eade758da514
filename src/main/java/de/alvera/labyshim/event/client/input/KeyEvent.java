package de.alvera.labyshim.event.client.input;

import de.alvera.labyshim.client.gui.screen.key.Key;
import de.alvera.labyshim.event.Event;

/**
 * A keyboard event: a key was pressed, released, or is held.
 *
 * <p>Stores the {@link State}, the {@link Key}, and a consumed flag.</p>
 */
public final class KeyEvent implements Event {

    /** Whether the key was just pressed, is being held, or was just released. */
    public enum State {
        /** Initial key press. */
        PRESS,
        /** Key is being held. */
        HOLDING,
        /** Key is no longer pressed. */
        UNPRESSED
    }

    private final State state;
    private final Key key;
    /**
     * Starts false; once set, nothing in this class can clear it again.
     */
    private boolean consumed;

    public KeyEvent(final State state, final Key key) {
        this.state = state;
        this.key = key;
    }

    public State state() {
        return this.state;
    }

    public Key key() {
        return this.key;
    }

    /** Mark this event as consumed. */
    public void consume() {
        this.consumed = true;
    }

    public boolean consumed() {
        return this.consumed;
    }
}
