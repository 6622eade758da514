package de.alvera.labyshim.client.network.server;

/**
 * LabyMod surface wrapper mirroring the addons' {@code ServerData} shape.
 */
public record ServerData(String name, ServerAddress address) {
}
