package de.alvera.labyshim.event;

/**
 * Marker interface for events. Subscribers receive them via {@link EventBus}.
 */
public interface Event {
}
