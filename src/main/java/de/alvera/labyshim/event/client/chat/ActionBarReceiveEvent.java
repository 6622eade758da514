package de.alvera.labyshim.event.client.chat;

import de.alvera.labyshim.client.component.Component;
import de.alvera.labyshim.event.Event;
import de.alvera.labyshim.event.Phase;

/**
 * Fired for a received action-bar message, before the game shows it. Carries the text and a
 * cancel flag; a cancelled message is not shown.
 */
public final class ActionBarReceiveEvent implements Event {

    private final Component message;
    /**
     * Starts false and only listeners change it. The message itself is final and cannot be
     * replaced.
     */
    private boolean cancelled;

    public ActionBarReceiveEvent(final Component message) {
        this.message = message;
    }

    /**
     * The event is only fired before the message is shown, so this is always {@link Phase#PRE}.
     */
    public Phase phase() {
        return Phase.PRE;
    }

    /** The received text; may be {@code null}. */
    public Component getMessage() {
        return this.message;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }
}
