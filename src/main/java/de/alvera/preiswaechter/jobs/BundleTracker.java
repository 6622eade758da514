package de.alvera.preiswaechter.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/**
 * Verfolgt Bündel-Bestände im Inventar und meldet Zuwächse.
 *
 * <p>Außerdem lernt der Tracker, aus wie viel Material ein Bündel entsteht. Die gelernten Rezepte
 * werden gespeichert.
 */
public final class BundleTracker {

    /** Präfix der Bündel-Schlüssel im Bestand. */
    public static final String KEY = "bundle:";

    public enum Kind {
        HOLZ("holzbuendel", "Holzbündel", "Holz"),
        GRAEBER("graebergemisch", "Gräbergemisch", "Stücke"),
        STEIN("steinplatten", "Steinplatten", "Stein");

        private final String id;
        private final String label;
        private final String pieces;

        Kind(String id, String label, String pieces) {
            this.id = id;
            this.label = label;
            this.pieces = pieces;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public String pieces() {
            return pieces;
        }

        public String key() {
            return KEY + id;
        }

        public static Kind of(String id) {
            for (Kind k : values()) {
                // Matches either the id or the display label, ignoring case. Unknown text returns
                // null.
                if (k.id.equalsIgnoreCase(id) || k.label.equalsIgnoreCase(id)) return k;
            }
            return null;
        }
    }

    /** Material, aus dem ein Bündel entsteht, und wie viel davon je Bündel. */
    public record Recipe(Set<String> inputs, int per) {
    }

    /** Stämme, aus denen Holzbündel entstehen (festes Rezept). */
    public static final Set<String> LOGS =
            Set.of("oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log",
                    "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log", "crimson_stem", "warped_stem");
    /** Holz je Bündel. */
    public static final int LOGS_PER_BUNDLE = 576;
    /** Mindestmenge Material je Bündel, ab der ein Rezept gelernt wird. */
    static final int LEARN_FROM = 8;
    /** Zeitfenster, über das Roh-Bestände zum Lernen behalten werden. */
    static final long MAKING_MS = 400;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final BiConsumer<String, Exception> warn;

    private final Map<Kind, Recipe> recipes = new EnumMap<>(Kind.class);

    /** Jüngste Bestände je Sorte in Materialeinheiten. */
    private final Deque<Snapshot> recent = new ArrayDeque<>();
    /** Jüngste Roh-Bestände, aus denen Rezepte gelernt werden. */
    private final Deque<Raw> raw = new ArrayDeque<>();
    /** Letzter Zuwachs je Sorte. */
    private final Map<Kind, Long> lastGain = new EnumMap<>(Kind.class);
    /** Welche Zutat zuletzt einging. */
    private final Map<Kind, String> lastPiece = new EnumMap<>(Kind.class);
    /**
     * Half of MIN_VALUE, so that now - lastBreakAt cannot overflow and is always over 1500 ms
     * until the first break. No gains are reported before then.
     */
    private long lastBreakAt = Long.MIN_VALUE / 2;

    private record Snapshot(long at, Map<Kind, Integer> units) {
    }

    private record Raw(long at, Map<String, Integer> counts) {
    }

    public BundleTracker(Path file, BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
        // The wood recipe is fixed. learn skips it because it is already present, and save and
        // load both leave it out.
        recipes.put(Kind.HOLZ, new Recipe(LOGS, LOGS_PER_BUNDLE));
    }

    /** Das gelernte (oder feste) Rezept einer Sorte – null wenn noch unbekannt. */
    public Recipe recipe(Kind kind) {
        return recipes.get(kind);
    }

    /** Material je Bündel der Sorte (0 wenn unbekannt). */
    public int per(Kind kind) {
        Recipe r = recipes.get(kind);
        return r == null ? 0 : r.per();
    }

    /** Zeitpunkt des letzten Zuwachses der Sorte (0 wenn noch kein Zuwachs gesehen). */
    public long lastGain(Kind kind) {
        return lastGain.getOrDefault(kind, 0L);
    }

    /** Verbucht einen Zuwachs der Sorte und optional die dabei eingegangene Zutat. */
    public void noteGain(Kind kind, long at, String piece) {
        lastGain.put(kind, at);
        if (piece != null) lastPiece.put(kind, piece);
    }

    /** Merkt den Zeitpunkt des letzten Block-Abbaus. */
    public void blockBroken(long lastBreakAt) {
        this.lastBreakAt = lastBreakAt;
    }

    /** Die Zutat, die zuletzt in das Bündel der Sorte eingegangen ist (null wenn unbekannt). */
    public String lastPiece(Kind kind) {
        return lastPiece.get(kind);
    }

    /** Zählt Bündel und lose Zutaten je Sorte in Materialeinheiten. */
    Map<Kind, Integer> units(Map<String, Integer> counts) {
        Map<Kind, Integer> out = new EnumMap<>(Kind.class);
        for (Kind kind : Kind.values()) {
            Recipe r = recipes.get(kind);
            // Bundles are converted to material and loose inputs are added. For example, 2 wood
            // bundles and 100 oak_log give 2 * 576 + 100 = 1252. If the recipe is unknown, only
            // the bundle count is used.
            int units = counts.getOrDefault(kind.key(), 0);
            if (r != null) {
                units *= r.per();
                for (String input : r.inputs()) units += counts.getOrDefault(input, 0);
            }
            if (units > 0) out.put(kind, units);
        }
        return out;
    }

    /**
     * Prüft den Bestand auf Zuwachs je Sorte, gemessen an den jüngsten Beständen. Zuwächse zählen
     * nur kurz nach einem Block-Abbau und nicht, während noch abgebaut wird.
     */
    public Map<Kind, Integer> inventory(Map<String, Integer> counts, boolean breaking, long now) {
        // Nach dem Lernen eines Rezepts passen die älteren Bestände nicht mehr zur Zählung.
        if (learn(counts, now)) recent.clear();
        Map<Kind, Integer> units = units(counts);
        Map<Kind, Integer> before = null;
        // Höchststand über die jüngsten Bestände als Vergleichswert.
        if (!recent.isEmpty()) {
            final Map<Kind, Integer> highest = new EnumMap<>(Kind.class);
            // Seeded from the newest snapshot even if it is older than 160 ms, so there is always
            // a baseline after the first call.
            highest.putAll(recent.peekLast().units());
            for (Snapshot snapshot : recent) {
                if (now - snapshot.at() > 160L) continue;
                snapshot.units().forEach((kind, n) -> highest.merge(kind, n, Math::max));
            }
            before = highest;
        }
        recent.addLast(new Snapshot(now, units));
        while (recent.size() > 1 && now - recent.peekFirst().at() > 160L) recent.removeFirst();
        // The first call after a reset only records state. Gains count only when not breaking and
        // within 1500 ms after the last break.
        if (before == null || breaking || now - lastBreakAt > 1500L) return Map.of();
        Map<Kind, Integer> gain = new EnumMap<>(Kind.class);
        for (Map.Entry<Kind, Integer> e : units.entrySet()) {
            int delta = e.getValue() - before.getOrDefault(e.getKey(), 0);
            if (delta > 0) {
                gain.put(e.getKey(), delta);
                lastGain.put(e.getKey(), now);
            }
        }
        if (!gain.isEmpty()) notePieces(counts);
        return gain;
    }

    /** Merkt je Sorte die Zutat, die gegenüber dem vorigen Roh-Bestand zugenommen hat. */
    private void notePieces(Map<String, Integer> counts) {
        // learn has already appended the current inventory, so the second-to-last entry is the
        // previous one.
        Raw prior = raw.size() < 2 ? null : raw.toArray(new Raw[0])[raw.size() - 2];
        if (prior == null) return;
        for (Kind kind : Kind.values()) {
            Recipe r = recipes.get(kind);
            if (r == null) continue;
            for (String input : r.inputs()) {
                if (counts.getOrDefault(input, 0) > prior.counts().getOrDefault(input, 0)) {
                    lastPiece.put(kind, input);
                }
            }
        }
    }

    /** Merkt das Roh-Inventar und lernt das Rezept einer Sorte, deren Bündel neu entstanden sind. */
    boolean learn(Map<String, Integer> counts, long now) {
        raw.addLast(new Raw(now, new HashMap<>(counts)));
        while (raw.size() > 1 && now - raw.peekFirst().at() > MAKING_MS) raw.removeFirst();
        Raw before = raw.peekFirst();
        // If only the current entry lies within MAKING_MS, there is nothing to compare with.
        if (before == null || before.at() == now) return false;

        boolean learned = false;
        for (Kind kind : Kind.values()) {
            int growth = counts.getOrDefault(kind.key(), 0) - before.counts().getOrDefault(kind.key(), 0);
            // Only kinds without a recipe are learned. Wood is therefore never relearned.
            if (growth <= 0 || recipes.containsKey(kind)) continue;
            // Verschwundene Nicht-Bündel-Items = die Zutaten des entstandenen Bündels.
            Map<String, Integer> used = new LinkedHashMap<>();
            int total = 0;
            for (Map.Entry<String, Integer> e : before.counts().entrySet()) {
                String item = e.getKey();
                int d = e.getValue() - counts.getOrDefault(item, 0);
                // Bundle keys are excluded so that converted bundles do not count as ingredients.
                if (d > 0 && !item.startsWith(KEY)) {
                    used.put(item, d);
                    total += d;
                }
            }
            // Nur lernen, wenn genug Material je neuem Bündel verschwunden ist.
            if (total < LEARN_FROM * growth) continue;
            recipes.put(kind, new Recipe(Set.copyOf(new TreeSet<>(used.keySet())), size(total, growth)));
            learned = true;
            // Resets the history to the current inventory so the same change is not evaluated
            // again. The break below learns at most one recipe per call.
            raw.clear();
            raw.addLast(new Raw(now, new HashMap<>(counts)));
            break;
        }
        if (learned) save();
        return learned;
    }

    /**
     * Material je Bündel: bis zu einem Stapel gerundet, darüber auf volle 64 aufgerundet.
     */
    static int size(int used, int units) {
        // growth is always positive here, so there is no division by zero. For example, 30/1 gives
        // 30, 100/1 gives 128, and 200/3 ≈ 66.7 gives 128.
        double even = used / (double) units;
        return even <= 64
                ? (int) Math.round(even)
                : (int) Math.ceil(even / 64) * 64;
    }

    private static final class Stored {
        Map<String, StoredRecipe> recipes;
    }

    private static final class StoredRecipe {
        TreeSet<String> inputs;
        int per;
    }

    public void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored == null || stored.recipes == null) return;
            stored.recipes.forEach((id, r) -> {
                Kind kind = Kind.of(id);
                // Rejects unknown kinds, the fixed wood recipe, amounts below LEARN_FROM and empty
                // input lists.
                if (kind == null || kind == Kind.HOLZ || r == null || r.per < LEARN_FROM
                        || r.inputs == null || r.inputs.isEmpty()) return;
                recipes.put(kind, new Recipe(Set.copyOf(r.inputs), r.per));
            });
        } catch (IOException | JsonParseException e) {
            warn.accept("Bündel-Rezepte konnten nicht gelesen werden: " + file, e);
        }
    }

    private void save() {
        if (file == null) return;
        Stored stored = new Stored();
        stored.recipes = new LinkedHashMap<>();
        recipes.forEach((kind, r) -> {
            if (kind == Kind.HOLZ) return; // fest, kein Lernwert
            StoredRecipe s = new StoredRecipe();
            s.inputs = new TreeSet<>(r.inputs());
            s.per = r.per();
            stored.recipes.put(kind.id(), s);
        });
        try {
            Files.createDirectories(file.getParent());
            // The data is written to a sibling temp file first and then moved atomically, so the
            // target file is never left half written.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("Bündel-Rezepte konnten nicht gespeichert werden: " + file, e);
        }
    }
}
