package de.alvera.labyshim.labyconnect;

import com.google.gson.JsonObject;

/**
 * Sending a broadcast has no effect here, and nothing is sent.
 */
public class LabyConnectSession {

    /**
     * Broadcast an Spieler in der näheren Umgebung; hier ohne Wirkung.
     *
     * @param key     Der Schlüssel
     * @param payload Der Datensatz
     */
    public void sendSurroundingBroadcastPayload(String key, JsonObject payload) {
    }
}
