package de.alvera.labyshim.client.network.server;

import net.minecraft.class_639;

/**
 * LabyMod surface wrapper exposing {@code getHost()} / {@code getPort()} over a parsed vanilla
 * {@code ServerAddress}.
 */
public record ServerAddress(String getHost, int getPort) {

    public static ServerAddress parse(String address) {
        // Null input yields null rather than failing in the vanilla parser.
        if (address == null) {
            return null;
        }
        class_639 parsed = class_639.method_2950(address);
        return new ServerAddress(parsed.method_2952(), parsed.method_2954());
    }
}
