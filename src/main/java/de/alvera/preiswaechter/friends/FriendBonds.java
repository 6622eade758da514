package de.alvera.preiswaechter.friends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Friendship bonds: a tally of meetings per friend, keyed by the friend's UUID
 * and stored as JSON. Two meetings within ten minutes count only once.
 */
public final class FriendBonds {

    /** @param name the friend's name at the last meeting, @param meetings the tally, @param last epoch ms of the last meeting. */
    public record Bond(String name, int meetings, long last) {}

    /** Number of best friends to list. */
    public static final int BEST = 5;

    /** Two meetings this close together count only once. */
    private static final long AGAIN_MS = 10 * 60_000L;

    /**
     * Pretty printing keeps the saved file readable by hand; the loader parses either form.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Map<String, Bond> bonds = new HashMap<>();
    private int revision;

    public FriendBonds(Path file) {
        this.file = file;
        try {
            // A missing file or a null path starts with an empty tally.
            if (file != null && Files.isRegularFile(file)) {
                JsonObject root = JsonParser
                        .parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String id : root.keySet()) {
                    JsonObject bond = root.getAsJsonObject(id);
                    // A bond lacking any of the three fields throws, which stops the load there:
                    // earlier bonds stay, later ones are dropped.
                    bonds.put(id, new Bond(bond.get("name").getAsString(),
                            bond.get("meetings").getAsInt(), bond.get("last").getAsLong()));
                }
            }
        } catch (Exception ignored) {
            // unreadable file — keep whatever was read so far
        }
    }

    /** Records a meeting with the named player; returns the previous tally. */
    public synchronized int met(UUID id, String name, long now) {
        String key = id.toString();
        Bond old = bonds.get(key);
        int meetings = old == null ? 0 : old.meetings();
        // Ten-minute window: a bond last met at 1,000,000 ms counts again only from 1,600,000 ms
        // on. Closer meetings change nothing, not even the stored name.
        if (old == null || now - old.last() >= AGAIN_MS) {
            bonds.put(key, new Bond(name, meetings + 1, now));
            // Revision rises only when a meeting is counted, so callers can compare it to notice a
            // change.
            revision++;
            save();
        }
        // The tally before this meeting, so a first meeting returns 0 while the stored tally
        // becomes 1.
        return meetings;
    }

    public synchronized int meetings(UUID id) {
        Bond bond = bonds.get(id.toString());
        return bond == null ? 0 : bond.meetings();
    }

    /** The bonds with the most meetings, most recently met first among ties. */
    public synchronized List<Bond> best(int count) {
        List<Bond> ranked = new ArrayList<>(bonds.values());
        // Sorts by tally, highest first, then by the time of the last meeting, most recent first.
        ranked.sort(Comparator.comparingInt(Bond::meetings).reversed()
                .thenComparing(Comparator.comparingLong(Bond::last).reversed()));
        // The returned list is a view over a fresh copy, so later meetings do not change it. A
        // negative count throws.
        return ranked.subList(0, Math.min(count, ranked.size()));
    }

    public synchronized int revision() {
        return revision;
    }

    /**
     * Called with the lock held by met, so the map does not change while it is written.
     */
    private void save() {
        if (file == null) {
            return;
        }
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Bond> entry : bonds.entrySet()) {
            JsonObject bond = new JsonObject();
            bond.addProperty("name", entry.getValue().name());
            bond.addProperty("meetings", entry.getValue().meetings());
            bond.addProperty("last", entry.getValue().last());
            root.add(entry.getKey(), bond);
        }
        try {
            // The file must have a parent directory; a bare file name has none, and the save then
            // ends in the catch.
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // Writes to a sibling temp file and moves it over the old one, so a crash mid-write
            // leaves the previous file whole.
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            // the tally lives on in memory
        }
    }
}
