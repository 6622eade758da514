package de.alvera.labyshim.client.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * A live wrapper around the vanilla {@code ClientPacketListener} connection.
 */
public final class ClientPacketListener {

    private final class_634 vanilla;

    public ClientPacketListener(class_634 vanilla) {
        this.vanilla = vanilla;
    }

    public class_634 vanilla() {
        return this.vanilla;
    }

    /** Resolves a tab-list entry for the given player name, or {@code null}. */
    public NetworkPlayerInfo getNetworkPlayerInfo(String name) {
        // Lookup is by player name; a name with no tab-list entry yields null rather than a
        // wrapper.
        class_640 info = this.vanilla.method_2874(name);
        return info == null ? null : new NetworkPlayerInfo(info);
    }

    /** All tab-list entries currently known to the client (player list overlay). */
    public Collection<NetworkPlayerInfo> getNetworkPlayerInfos() {
        // A snapshot copy: entries joining or leaving later are not reflected in the returned
        // list.
        List<NetworkPlayerInfo> list = new ArrayList<>();
        for (class_640 info : this.vanilla.method_2880()) {
            list.add(new NetworkPlayerInfo(info));
        }
        return list;
    }

    public static final class NetworkPlayerInfo {

        private final class_640 vanilla;

        NetworkPlayerInfo(class_640 vanilla) {
            this.vanilla = vanilla;
        }

        public class_640 vanilla() {
            return this.vanilla;
        }

        public Profile profile() {
            // Builds a new record per call from the vanilla profile's current name and id.
            return new Profile(this.vanilla.method_2966().name(), this.vanilla.method_2966().id());
        }

        /**
         * Profile accessors in the LabyMod style ({@code getUsername()} / {@code getUniqueId()}).
         */
        public record Profile(String getUsername, UUID getUniqueId) {
        }
    }
}
