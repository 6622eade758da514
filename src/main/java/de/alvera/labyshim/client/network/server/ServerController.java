package de.alvera.labyshim.client.network.server;

import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Stateless bridge exposing the currently joined server; {@code getCurrentServerData()} returns
 * {@code null} when no server entry is active.
 */
public final class ServerController {

    public ServerData getCurrentServerData() {
        class_642 data = class_310.method_1551().method_1558();
        // The address string is parsed on every call; a null address field yields a null
        // ServerAddress.
        return data == null ? null : new ServerData(data.field_3752, ServerAddress.parse(data.field_3761));
    }
}
