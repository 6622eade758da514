/*
 * Records mining sessions with their items and active time, prices them through the supplied price
 * function and stores them as JSON. broken opens a session on the first break and adds active
 * time, gained adds item counts, and close, reached through reset or closeAndSave, prices the
 * session and moves it into past. Each recorded change marks the store dirty, and tick saves once
 * the first unsaved change is SAVE_DELAY_MS old; save writes past plus the open session without
 * closing it.
 */
package de.alvera.preiswaechter.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.ToDoubleFunction;

public final class OreYield {

    public static final String FILE = "ertrag.json";
    public static final int FORMAT = 1;
    public static final String FARM = "farm";
    public static final String NETHER = "nether";
    public static final String CITY = "cb";
    public static final long HOURLY_FROM_MS = 60_000;
    /**
     * Below this much active time per-hour rates are NaN, and a session that also has no items is
     * discarded on close and left out of save.
     */
    static final long KEEP_FROM_MS = 60_000;
    static final int KEEP_SESSIONS = 300;
    private static final long SAVE_DELAY_MS = 20_000;

    /**
     * Gson fills these fields when loading, so the string getters turn absent values into empty
     * strings; start is an ISO instant, day the local date in the configured zone.
     */
    public static final class Session {
        String player;
        String start;
        String day;
        String where;
        long activeMs;
        TreeMap<String, Integer> items = new TreeMap<>();
        /**
         * worth and total are prices stamped on close or save, and may differ from the live prices
         * used by totals.
         */
        TreeMap<String, Double> worth = new TreeMap<>();
        double total;

        public String where() { return where == null ? "" : where; }
        public String day() { return day == null ? "" : day; }
        public String start() { return start == null ? "" : start; }

        public Map<String, Integer> items() { return Collections.unmodifiableMap(items); }
        public long activeMs() { return activeMs; }
        public double total() { return total; }

        /** pro Stunde Abbauzeit, NaN solange die Sitzung zu jung ist. */
        public double perHour() {
            // Example: total 500 over 1_800_000 ms is 500 / 0.5 = 1000 per hour.
            return activeMs < KEEP_FROM_MS ? Double.NaN : total / (activeMs / 3_600_000.0);
        }
    }

    public record Item(String id, int count, double each, double value) {}

    public record Totals(double value, double perHour, long activeMs, int count, List<Item> items,
                         boolean unpriced, String where) {
        public boolean any() { return count > 0; }
    }

    private static final class Stored {
        int format;
        List<Session> sessions;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final ToDoubleFunction<String> price;
    private final BiConsumer<String, Exception> warn;
    private final ZoneId zone;

    private final List<Session> past = new ArrayList<>();
    private Session current;
    private long lastBreak;
    /**
     * Rises with every recorded gain and every kept closed session, so a changed value signals
     * changed data.
     */
    private int revision;

    private boolean dirty;
    private long dirtySince;

    public OreYield(Path file, ToDoubleFunction<String> price, BiConsumer<String, Exception> warn, ZoneId zone) {
        this.file = file;
        this.price = price;
        this.warn = warn;
        this.zone = zone;
    }

    /** Nur die Zeit zwischen Abbauten bis gapMs zählt als aktiv, längere Pausen nicht. */
    public void broken(long now, long gapMs, String player, String where) {
        if (current == null) {
            Session next = new Session();
            next.player = player;
            next.start = Instant.ofEpochMilli(now).toString();
            next.day = LocalDate.ofInstant(Instant.ofEpochMilli(now), zone).toString();
            next.where = where;
            current = next;
        } else if (now - lastBreak <= gapMs) {
            current.activeMs += now - lastBreak;
        }
        // A session opened without a location takes the first one supplied later.
        if (current.where().isEmpty() && where != null) {
            current.where = where;
        }
        lastBreak = now;
    }

    public void gained(Map<String, Integer> gained) {
        // Gains before any break have no session and are dropped.
        if (current == null || gained.isEmpty()) return;
        gained.forEach((id, qty) -> current.items.merge(id, qty, Integer::sum));
        revision++;
        changed();
    }

    public void tick(long now) {
        // dirtySince is set only on the first change, so steady gains cannot postpone saving.
        if (dirty && now - dirtySince >= SAVE_DELAY_MS) save();
    }

    public void reset() { close(); }

    public boolean paused(long now, long gapMs) {
        return current == null || now - lastBreak > gapMs;
    }

    public int revision() { return revision; }

    public Totals totals() {
        if (current == null) return new Totals(0, Double.NaN, 0, 0, List.of(), false, "");
        List<Item> items = new ArrayList<>();
        double value = 0;
        int count = 0;
        boolean unpriced = false;
        for (Map.Entry<String, Integer> e : current.items.entrySet()) {
            double each = price.applyAsDouble(e.getKey());
            // A price of zero or below leaves the item with NaN price and value, outside value but
            // inside count, and sets unpriced.
            boolean priced = each > 0;
            double sum = priced ? each * e.getValue() : Double.NaN;
            unpriced |= !priced;
            value += priced ? sum : 0;
            count += e.getValue();
            items.add(new Item(e.getKey(), e.getValue(), priced ? each : Double.NaN, sum));
        }
        // Descending by value; NaN compares as -1, so unpriced items sort after every priced one.
        items.sort((a, b) -> Double.compare(Double.isNaN(b.value()) ? -1 : b.value(), Double.isNaN(a.value()) ? -1 : a.value()));
        double perHour = current.activeMs < KEEP_FROM_MS ? Double.NaN : value / (current.activeMs / 3_600_000.0);
        return new Totals(value, perHour, current.activeMs, count, items, unpriced, current.where());
    }

    public Session current() { return current; }
    public List<Session> past() { return Collections.unmodifiableList(past); }
    public Path file() { return file; }

    private void close() {
        Session finished = current;
        current = null;
        // current is cleared regardless; a session with no items and under KEEP_FROM_MS active
        // time is simply dropped.
        if (!worthKeeping(finished)) return;
        priced(finished);
        past.add(finished);
        while (past.size() > KEEP_SESSIONS) past.remove(0);
        revision++;
        changed();
    }

    private static boolean worthKeeping(Session session) {
        return session != null && (!session.items.isEmpty() || session.activeMs >= KEEP_FROM_MS);
    }

    private void priced(Session session) {
        double value = 0;
        // Clearing first lets repeated pricing on each save replace earlier stamps instead of
        // accumulating them.
        session.worth.clear();
        for (Map.Entry<String, Integer> e : session.items.entrySet()) {
            double each = price.applyAsDouble(e.getKey());
            if (each > 0) {
                session.worth.put(e.getKey(), each * e.getValue());
                value += each * e.getValue();
            }
        }
        session.total = value;
    }

    private void changed() {
        if (!dirty) {
            dirty = true;
            dirtySince = System.currentTimeMillis();
        }
    }

    public void load() {
        // Loaded sessions are appended to whatever past already holds; a missing file changes
        // nothing.
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored == null || stored.sessions == null) return;
            for (Session session : stored.sessions) {
                if (session == null || session.items == null) continue;
                // A stored session without worth gets an empty map so later pricing can fill it.
                if (session.worth == null) session.worth = new TreeMap<>();
                past.add(session);
            }
        } catch (IOException | JsonParseException e) {
            warn.accept("Erz-Ertrag konnte nicht gelesen werden: " + file, e);
        }
    }

    public void save() {
        if (file == null) return;
        // dirty is cleared before writing; after an IOException warn is called and nothing is
        // written again until the next change.
        dirty = false;
        Stored out = new Stored();
        out.format = FORMAT;
        out.sessions = new ArrayList<>(past);
        // The open session is written but stays out of past, stamped with current prices.
        if (worthKeeping(current)) {
            priced(current);
            out.sessions.add(current);
        }
        try {
            Files.createDirectories(file.getParent());
            // Writing a sibling .tmp file and moving it over the target with ATOMIC_MOVE means the
            // file holds either old or new content; a move that cannot be atomic throws an
            // IOException handled below.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(out), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("Erz-Ertrag konnte nicht gespeichert werden: " + file, e);
        }
    }

    public void closeAndSave() {
        close();
        // Nothing is written when close kept no session and no earlier change was pending.
        if (dirty) save();
    }
}
