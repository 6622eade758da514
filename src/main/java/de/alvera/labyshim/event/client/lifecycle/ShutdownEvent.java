package de.alvera.labyshim.event.client.lifecycle;

import de.alvera.labyshim.event.Event;

/**
 * A client shutdown milestone, with a {@link Stage#PRE pre} or {@link Stage#POST post} stage.
 */
public record ShutdownEvent(ShutdownEvent.Stage stage) implements Event {

    /**
     * PRE is sent before shutdown work begins and POST after it finishes.
     */
    public enum Stage {
        PRE,
        POST
    }
}
