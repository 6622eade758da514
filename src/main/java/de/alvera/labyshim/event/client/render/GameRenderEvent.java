package de.alvera.labyshim.event.client.render;

import de.alvera.labyshim.event.Event;
import de.alvera.labyshim.event.Phase;

/**
 * A game render milestone, carrying its {@link Phase}.
 */
public record GameRenderEvent(Phase phase) implements Event {
}
