/*
 * Record event carrying a broadcast's direction, key, JSON payload and sender UUID, with
 * getter-style component names as accessors.
 */
package de.alvera.labyshim.event.labymod.labyconnect.session;

import com.google.gson.JsonElement;

import de.alvera.labyshim.event.Event;

import java.util.UUID;

public record LabyConnectBroadcastEvent(
        Action action,
        String getKey,
        JsonElement getPayload,
        UUID getSender
) implements Event {
    
    public enum Action { SEND, RECEIVE }
    
}
