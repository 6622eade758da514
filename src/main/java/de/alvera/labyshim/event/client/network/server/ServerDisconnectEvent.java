package de.alvera.labyshim.event.client.network.server;

import de.alvera.labyshim.event.Event;

/**
 * The client left the current server. Carries no payload.
 */
public record ServerDisconnectEvent() implements Event {
}
