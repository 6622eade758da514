/*
 * Keeps a running count of placed blocks per server and, per block item, the count value at its
 * last placement, so since(item) is the difference between the two. onPlaced advances the counter.
 * tick, when a player exists, switches files when the server key changes, marks every block item
 * in the inventory and under the cursor as seen, drops entries unseen for more than 200 ticks, and
 * saves changed state every 1200 ticks. All state is static and shared by every caller; it is
 * written as pretty-printed JSON to platzwart/<server key>.json.
 */
package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.alvera.preiswaechter.v1_21_11.build.Building;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Zählt gesetzte Blöcke und merkt sich pro Block, beim wievielten gesetzten
 * Block er zuletzt gesetzt wurde. Geführt pro Server; gespeichert wird beim
 * Serverwechsel, beim Verlassen und einmal pro Minute, wenn sich etwas geändert hat.
 */
public final class PlacementTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Blöcke, die so lange nicht mehr im Inventar waren, werden vergessen. */
    private static final int FORGET_AFTER_TICKS = 200;
    /**
     * 60 * 20 = 1200 ticks.
     */
    private static final int SAVE_EVERY_TICKS = 60 * 20;

    /**
     * lastPlaced holds counter values, lastSeen values of the local tick counter; forgetGone
     * removes a key from both at once.
     */
    private static final Object2LongOpenHashMap<class_1792> lastPlaced = new Object2LongOpenHashMap<>();
    private static final Object2LongOpenHashMap<class_1792> lastSeen = new Object2LongOpenHashMap<>();
    /**
     * Only reset() and load() set it back; nothing else lowers it.
     */
    private static long placed;
    /**
     * Advances on every tick call, even without a player, and is never saved.
     */
    private static long tick;
    /** null, bis der Server bestimmt ist. */
    private static String serverKey;
    /**
     * Set by any change to the saved data and cleared only by a successful save or by load.
     */
    private static boolean dirty;

    private PlacementTracker() {
    }

    /** Blöcke, die seit dem letzten Setzen dieses Blocks gesetzt wurden. 0, wenn unbekannt. */
    public static long since(class_1792 item) {
        // Example: placed 1000 and a stored value of 640 give 360.
        return lastPlaced.containsKey(item) ? placed - lastPlaced.getLong(item) : 0;
    }

    public static long placedTotal() {
        return placed;
    }

    /** Wird für jeden gesetzten Block aufgerufen. */
    public static void onPlaced(class_1792 item) {
        placed++;
        // The item is stored with the value after the increment, so since returns 0 right after
        // placing it.
        lastPlaced.put(item, placed);
        dirty = true;
    }

    public static void tick(class_310 client) {
        tick++;
        class_746 player = client.field_1724;
        if (player == null) {
            // Without a player nothing else runs, so the server key and the maps stay unchanged
            // until one appears.
            return;
        }
        String key = serverKey(client);
        // On the first call serverKey is null, so save returns at once and load reads the new
        // server's file; on later switches the old server's data is written before serverKey
        // changes, because save resolves its path from serverKey.
        if (!key.equals(serverKey)) {
            save();
            serverKey = key;
            load();
        }
        class_1661 inventory = player.method_31548();
        // Auch das Item unter dem Cursor zählt als gesehen.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            // Unlike Advisor, every slot up to method_5439 is scanned here, not only the first 36.
            see(inventory.method_5438(slot));
        }
        see(player.field_7512.method_34255());
        if (tick % 20 == 0) {
            // Pruning runs once every 20 ticks.
            forgetGone();
        }
        if (dirty && tick % SAVE_EVERY_TICKS == 0) {
            save();
        }
    }

    /** Setzt den Zähler für den aktuellen Server zurück und speichert sofort. */
    public static void reset() {
        // lastPlaced is emptied, and on the next tick see() re-adds every carried block at the new
        // value 0.
        placed = 0;
        lastPlaced.clear();
        dirty = true;
        // While serverKey is still null the reset is not written and dirty stays true.
        save();
    }

    public static void save() {
        Path file = file(Building.dataDirectory());
        // Nothing is written before tick has set a server key, or when there is no data directory.
        if (serverKey == null || !dirty || file == null) {
            return;
        }
        Map<String, Long> raw = new LinkedHashMap<>();
        for (Object2LongMap.Entry<class_1792> entry : lastPlaced.object2LongEntrySet()) {
            // Keys become registry id strings, the form load parses back into items.
            raw.put(class_7923.field_41178.method_10221(entry.getKey()).toString(), entry.getLongValue());
        }
        Saved saved = new Saved();
        saved.placed = placed;
        saved.lastPlaced = raw;
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(saved, writer);
            }
            // dirty is cleared only after the writer closed without an exception, so a failed
            // write is tried again at the next save.
            dirty = false;
        } catch (IOException e) {
            Building.warn("Platzwart-Zähler konnte nicht gespeichert werden", e);
        }
    }

    private static void see(class_1799 stack) {
        // Only non-empty block stacks count; other items never enter either map.
        if (stack.method_7960() || !(stack.method_7909() instanceof class_1747)) {
            return;
        }
        class_1792 item = stack.method_7909();
        lastSeen.put(item, tick);
        // Neu gesehene Blöcke beginnen beim aktuellen Stand,
        // damit sie nicht sofort als lange ungenutzt gelten.
        if (!lastPlaced.containsKey(item)) {
            // Example: an item first seen at counter 500 stores 500, so since is 0 instead of 500.
            lastPlaced.put(item, placed);
            dirty = true;
        }
    }

    private static void forgetGone() {
        ObjectIterator<Object2LongMap.Entry<class_1792>> it = lastPlaced.object2LongEntrySet().fastIterator();
        while (it.hasNext()) {
            class_1792 item = it.next().getKey();
            // Example: last seen at tick 100, the entry is removed at the first check after tick
            // 300, e.g. tick 320. An item that only went through onPlaced has no lastSeen entry,
            // reads the map's default 0 and is dropped once tick passes 200.
            if (tick - lastSeen.getLong(item) > FORGET_AFTER_TICKS) {
                it.remove();
                lastSeen.removeLong(item);
                dirty = true;
            }
        }
    }

    private static void load() {
        // Everything is cleared first, so a missing or unreadable file leaves an empty tracker for
        // the new server.
        placed = 0;
        lastPlaced.clear();
        lastSeen.clear();
        dirty = false;
        Path file = file(Building.dataDirectory());
        // The fallback is used only when the data-directory file is absent; save always writes
        // under the data directory.
        if (file != null && !Files.isRegularFile(file)) {
            // Ältere Zählerstände liegen noch im Fabric-Konfigurationsordner.
            file = file(Building.fabricConfig());
        }
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            final Saved saved = GSON.fromJson(reader, Saved.class);
            if (saved == null) {
                return;
            }
            placed = saved.placed;
            if (saved.lastPlaced != null) {
                saved.lastPlaced.forEach((id, at) -> {
                    class_2960 key = class_2960.method_12829(id);
                    // Ids that do not parse or are not registered are skipped; loaded items get
                    // lastSeen = tick, giving them 200 ticks to show up in the inventory before
                    // forgetGone drops them.
                    if (key != null && class_7923.field_41178.method_10250(key)) {
                        class_1792 item = class_7923.field_41178.method_63535(key);
                        lastPlaced.put(item, at);
                        lastSeen.put(item, tick);
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers malformed JSON from Gson; entries read before the
            // failure stay in the maps.
            Building.warn("Platzwart-Zähler unlesbar, beginne neu", e);
        }
    }

    private static String serverKey(class_310 client) {
        final class_642 server = client.method_1558();
        final String raw = server != null ? server.field_3761 : "einzelspieler";
        // Example: "My Server!" becomes "my_server_".
        return raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }

    private static Path file(Path directory) {
        return directory == null || serverKey == null
                ? null : directory.resolve("platzwart").resolve(serverKey + ".json");
    }

    /**
     * The field names are the JSON keys that Gson reads and writes.
     */
    private static final class Saved {
        long placed;
        Map<String, Long> lastPlaced;
    }
}
