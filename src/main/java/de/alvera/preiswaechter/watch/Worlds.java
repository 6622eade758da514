package de.alvera.preiswaechter.watch;

import de.alvera.labyshim.Laby;
import de.alvera.labyshim.client.world.ClientWorld;
import de.alvera.labyshim.event.Phase;
import de.alvera.labyshim.event.Subscribe;
import de.alvera.labyshim.event.client.chat.ChatReceiveEvent;
import de.alvera.labyshim.event.client.lifecycle.GameTickEvent;
import de.alvera.labyshim.event.client.network.server.ServerDisconnectEvent;
import de.alvera.preiswaechter.PreiswaechterAddon;

import java.nio.file.Path;

/**
 * Verfolgt die aktuelle Welt und den Namen, den der Server ihr gab.
 */
public final class Worlds {

    /** Prüfintervall für den Weltwechsel, in Ticks (eine halbe Sekunde). */
    private static final int TICK_INTERVAL = 10;

    private final PreiswaechterAddon addon;

    private final WorldNames names;

    /**
     * Key of the current world; null while there is no active server or world.
     */
    private String world;

    /**
     * Consumers compare this value with a stored copy to notice name changes without comparing the
     * names themselves.
     */
    private int revision;

    private int ticks;

    public Worlds(PreiswaechterAddon addon, Path dataFile) {
        this.addon = addon;
        this.names = new WorldNames(dataFile, addon.logger());
        names.load();
    }

    /**
     * Der Schlüssel einer Welt aus Dimension und, falls bekannt, dem gehashten
     * Seed.
     */
    public static String key(ClientWorld world) {
        // "unknown" is used when the dimension is missing. Worlds with the same dimension and no
        // seed share one key and therefore one name.
        String name = world.dimension() == null
            ? "unknown" : world.dimension().getNamespace() + ":" + world.dimension().getPath();
        return world.hashedSeed().isPresent()
            ? name + "#" + Long.toHexString(world.hashedSeed().getAsLong()) : name;
    }

    /** Prüft regelmäßig, ob eine neue Welt betreten wurde. */
    @Subscribe
    public void onTick(GameTickEvent event) {
        // ticks counts POST ticks only; the check runs on every tenth one.
        if (event.phase() != Phase.POST || ++ticks % TICK_INTERVAL != 0) {
            return;
        }
        ClientWorld clientWorld = Laby.labyAPI().minecraft().clientWorld();
        if (addon.activeServer() == null || clientWorld == null) {
            // Resetting here means the next world found counts as a new arrival, even if it is the
            // same world.
            world = null;
            return;
        }
        String key = key(clientWorld);
        // Only an actual key change counts as an arrival, so a name report is used up by the first
        // new world.
        if (!key.equals(world)) {
            world = key;
            if (names.arrived(key, System.currentTimeMillis())) {
                revision++;
            }
        }
    }

    /** Reicht Chatmeldungen an die Namenserkennung weiter. */
    @Subscribe
    public void onChat(ChatReceiveEvent event) {
        names.onChat(event.chatMessage().getPlainText(), System.currentTimeMillis());
    }

    /** Das Verlassen des Servers macht die Welt vergessen. */
    @Subscribe
    public void onDisconnect(ServerDisconnectEvent event) {
        // After reconnecting, the same world counts as newly entered, so a new connection report
        // can name it.
        world = null;
    }

    /** Der Schlüssel der aktuellen Welt, oder {@code null} außerhalb einer Welt. */
    public String current() {
        return world;
    }

    /** Der gespeicherte Name der aktuellen Welt. */
    public String currentName() {
        return names.name(world);
    }

    /** Der Name einer gespeicherten Welt. */
    public String name(String key) {
        return names.name(key);
    }

    /** Benennt die aktuelle Welt von Hand. */
    public void nameCurrent(String name) {
        if (world != null) {
            names.set(world, name);
            revision++;
        }
    }

    /** Zähler, der bei jeder Änderung der Weltnamen steigt. */
    public int revision() {
        return revision;
    }

}
