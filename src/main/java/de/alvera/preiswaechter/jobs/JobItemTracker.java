package de.alvera.preiswaechter.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verfolgt das tägliche Jobitem: Fortschritt aus Bossbalken, Chat, Menü und Inventar,
 * gespeichert als Tagesliste in {@link #FILE}.
 */
public final class JobItemTracker {
    public static final String FILE = "jobitem.json";

    static final int KEEP_DAYS = 60;
    /** Bossbalken gilt nach dieser Zeit ohne neue Anzeige als verschwunden. */
    static final long BAR_GONE_MS = 5000;
    /** Fenster für den Durchschnitt. */
    static final long RATE_WINDOW_MS = 600_000;
    /** Mindestspanne, bevor überhaupt ein Schnitt berechnet wird. */
    static final long RATE_FROM_MS = 60_000;

    // "Jobitem Bären-Stamm: 52 von 1.033 XP"
    private static final Pattern BAR = Pattern.compile(
            "Jobitem\\s+(.+?):\\s*([\\d.]+)\\s+von\\s+([\\d.]+)\\s*XP", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHOSEN = Pattern.compile(
            "Deine Jobitem-XP flie(?:ß|ss)en ab jetzt in den Job\\s+(.+?)\\.?\\s*$");
    private static final Pattern PER_PIECE = Pattern.compile(
            "(\\d+)\\s+(?:zus\\u00E4tzliche\\s+)?Jobitem-XP", Pattern.CASE_INSENSITIVE);
    private static final Pattern TASK = Pattern.compile("Heute als\\s+(.+?):\\s*(.+?)\\s+([^\\s.]+)\\.?\\s*$");
    private static final Pattern WORLDS = Pattern.compile("M\u00F6gliche Welten:\\s*(.+?)\\s*$");
    private static final Pattern PROGRESS = Pattern.compile("Gesammelt:\\s*([\\d.]+)\\s+von\\s+([\\d.]+)");
    private static final Pattern JOB_CHOICE = Pattern.compile("^(.+?)\\s+(ausgewählt|auswählen)$");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Ein Tag. */
    public static final class Day {
        String day;
        String item;
        /** ID des Item-Slots aus dem Menü. */
        String itemId;
        /** Jobitem-XP je Stück; 0 unbekannt. */
        int perPiece;
        String task;
        String taskJob;
        String world;
        /** Zuletzt gemeldeter Job; wird in neue Tage übernommen. */
        String job;
        int collected;
        /** Obergrenze; Vorgabe bis zur ersten Meldung. */
        int max = 100_000;
        /** Fortschritt schon gemeldet; erst danach zählt Zuwachs. */
        boolean seen;

        public String day() { return day; }
        public String item() { return item == null ? "" : item; }
        public String itemId() { return itemId; }
        public String task() { return task; }
        /** Job, für den die Aufgabe gilt. */
        public String taskJob() { return taskJob; }
        public String world() { return world; }
        /** Jobitem-XP je Stück; 0 unbekannt. */
        public int perPiece() { return perPiece; }
        public String job() { return job; }
        public int collected() { return collected; }
        public int max() { return max; }
        public boolean full() { return max > 0 && collected >= max; }
    }

    public record Status(Day day, double perHour, long untilFullMs, boolean live, long lastGain) {}

    /** Gesamt-XP des Tages und Zeitpunkt; mitgezeichnet werden nur veränderte Werte. */
    private record Sample(long at, int collected) {}

    private static final class Stored {
        List<Day> days;
    }

    private final Path file;
    private final BiConsumer<String, Exception> warn;

    private final List<Day> days = new ArrayList<>();
    /** Letzte Stände für den Durchschnitt; beim Tageswechsel geleert. */
    private final Deque<Sample> samples = new ArrayDeque<>();
    private Day today;
    private long barSeenAt;
    private long lastGain;
    /** Steigt bei jeder Änderung. */
    private int revision;
    private boolean dirty;

    public JobItemTracker(Path file, BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
    }

    public Day today(LocalDate date) {
        // This returns null when the current Day belongs to a different date, so callers never see
        // yesterday's progress.
        return today != null && date.toString().equals(today.day) ? today : null;
    }

    public List<Day> days() {
        return Collections.unmodifiableList(days);
    }

    public int revision() {
        return revision;
    }

    public boolean barLive(long now) {
        // The bar counts as live for BAR_GONE_MS after its last report.
        return now - barSeenAt <= BAR_GONE_MS;
    }

    /** Stand des Tages {@code date}, oder null, wenn es nicht der aktuelle Tag ist. */
    public Status status(LocalDate date, long now) {
        Day td = today(date);
        if (td == null) return null;
        double perHour = Double.NaN;
        Sample base = null;
        Sample last = samples.peekLast();
        // Ältester Stand innerhalb des Fensters als Basis.
        for (Sample s : samples) {
            if (now - s.at() <= RATE_WINDOW_MS) { base = s; break; }
        }
        // No rate is given until the samples span at least RATE_FROM_MS, so a few early jumps
        // cannot give a wild per-hour figure. Example: 1000 XP as the base and 1600 XP thirty
        // minutes later gives 1200 per hour.
        if (base != null && last != null && last.at() - base.at() >= RATE_FROM_MS) {
            perHour = (last.collected() - base.collected()) / ((last.at() - base.at()) / 3_600_000d);
        }
        long untilFull = -1;
        // This stays -1 when the Day is full or there is no positive rate. Example: max 5000,
        // collected 1600, 1200 per hour gives 3400 / 1200 h, about 2.83 h.
        if (!td.full() && perHour > 0) untilFull = (long) ((td.max - td.collected) / perHour * 3_600_000d);
        return new Status(td, perHour, untilFull, barLive(now), lastGain);
    }

    /** Wertet "Jobitem ...: x von y XP" aus; liefert den Zuwachs seit dem letzten Stand. */
    public int bar(String text, LocalDate date, long now) {
        // Colour codes, private-use glyphs and non-breaking spaces are stripped first; otherwise
        // the pattern would not match the decorated bar text.
        Matcher m = BAR.matcher(clean(text));
        if (!m.find()) return 0;
        String item = m.group(1).trim();
        int collected = number(m.group(2));
        int max = number(m.group(3));
        barSeenAt = now;
        Day before = today;
        Day day = day(date, item, collected);
        // Growth counts only when the same Day is still current and already had a report. After a
        // rollover or the first report the value is a baseline, not a gain. A drop below an estimate
        // from pieces gives no gain; a drop below the last reported count starts a new Day in day().
        int gained = day == before && day.seen ? collected - day.collected : 0;
        day.seen = true;
        if (max > 0) day.max = max;
        // An unchanged count for the same item only refreshes the samples. It does not bump the
        // revision, so repeated bar updates do not mark the file dirty.
        if (gained == 0 && day.collected == collected && day.item().equals(item)) {
            sample(now, collected);
            return 0;
        }
        day.item = item;
        day.collected = collected;
        sample(now, collected);
        changed();
        if (gained > 0) {
            lastGain = now;
            return gained;
        }
        return 0;
    }

    /** Erkennt die Chatmeldung zur Jobwahl. */
    public boolean chat(String text, LocalDate date) {
        Matcher m = CHOSEN.matcher(clean(text));
        if (!m.find()) return false;
        // The item is null and the count is -1, so only a date change starts a new Day here.
        day(date, null, -1).job = m.group(1).trim();
        changed();
        return true;
    }

    /** Ein Slot des Menüs: Name, Lore, Item-ID und ob er leuchtet. */
    public record Slot(String name, List<String> lore, String id, boolean glows) {
        public Slot(String name, List<String> lore, String id) { this(name, lore, id, false); }
    }

    /** Liest das Jobitem-Menü aus; liefert den Zuwachs seit dem letzten Stand. */
    public int menu(List<Slot> slots, LocalDate date, long now) {
        String item = null;
        String itemId = null;
        int perPiece = 0;
        String task = null;
        String taskJob = null;
        String world = null;
        String job = null;
        int collected = -1, max = -1;
        String glowing = null;
        for (Slot s : slots) {
            String name = clean(s.name()).trim();
            Matcher jobSlot = JOB_CHOICE.matcher(name);
            if (jobSlot.find()) {
                if (jobSlot.group(2).equals("ausgewählt")) job = jobSlot.group(1).trim();
                else if (s.glows()) glowing = jobSlot.group(1).trim();
            }
            for (String raw : s.lore()) {
                String line = clean(raw).trim();
                Matcher m;
                if ((m = PROGRESS.matcher(line)).find()) { collected = number(m.group(1)); max = number(m.group(2)); }
                else if ((m = TASK.matcher(line)).find()) { taskJob = m.group(1).trim(); task = m.group(3).trim(); }
                else if ((m = WORLDS.matcher(line)).find()) world = m.group(1).trim();
                else if (line.startsWith("Bringt heute") && (m = PER_PIECE.matcher(line)).find()) {
                    item = name;
                    itemId = s.id();
                    perPiece = Integer.parseInt(m.group(1));
                }
                else if (perPiece == 0 && (m = PER_PIECE.matcher(line)).find()) perPiece = Integer.parseInt(m.group(1));
            }
        }
        // Der leuchtende Job gilt nur, wenn keiner als ausgewählt markiert ist.
        if (job == null) job = glowing;
        // A menu with no item, no progress and no job is taken as some other screen and is
        // ignored.
        if (item == null && collected < 0 && job == null) return 0;
        Day before = today;
        // Passing a null item means a different item name in the menu never starts a new Day. Only
        // the date or a lower count can.
        Day day = day(date, null, collected);
        int gained = 0;
        if (item != null) {
            // Ein schon bekannter Itemname bleibt.
            if (day.item == null) day.item = item;
            day.itemId = itemId;
        }
        if (perPiece > 0) day.perPiece = perPiece;
        if (task != null) { day.task = task; day.taskJob = taskJob; }
        if (world != null) day.world = world;
        if (job != null) day.job = job;
        if (max > 0) day.max = max;
        if (collected >= 0) {
            // The count is clamped at zero, because a count below the estimate from pieces does not
            // start a new Day in day().
            gained = day == before && day.seen ? Math.max(0, collected - day.collected) : 0;
            day.seen = true;
            day.collected = collected;
            sample(now, collected);
            if (gained > 0) lastGain = now;
        }
        changed();
        return gained;
    }

    /** Rechnet aufgesammelte Stücke in XP um, solange kein Bossbalken den Stand meldet. */
    public int pieces(int n, LocalDate date, long now) {
        Day td = today(date);
        // While the bar is live it reports the exact count, so estimating from pieces as well
        // would count the same XP twice.
        if (td == null || n <= 0 || td.perPiece <= 0 || barLive(now) || td.full() || !countable(td)) return 0;
        // The gain is capped at the remaining amount. Example: 3 pieces at 40 XP with 90 left
        // gives 90, not 120.
        int gain = Math.min(n * td.perPiece, td.max - td.collected);
        td.collected += gain;
        estimated += gain;
        sample(now, td.collected);
        lastGain = now;
        changed();
        return gain;
    }

    /** Nur Abbau-Aufgaben mit bekanntem Item lassen sich über das Inventar zählen. */
    public static boolean countable(Day day) {
        String t = day != null && day.task != null ? day.task.toLowerCase(Locale.ROOT) : "";
        return day != null && day.itemId != null
                && (t.equals("abbauen") || t.equals("ernten") || t.equals("fällen") || t.equals("graben") || t.equals("farmen"));
    }

    private static final Set<String> DIGGER = Set.of("ton", "sand", "rotsand", "kies", "erde", "grobe erde",
            "wurzelerde", "lehm", "schlamm", "seelensand", "seelenerde", "myzel", "podsol",
            "schnee", "schneeblock", "schneeball", "grasblock", "matsch");
    private static final Set<String> MINER = Set.of("stein", "bruchstein", "tiefenschiefer", "bruchtiefenschiefer",
            "andesit", "diorit", "granit", "netherrack", "basalt", "schwarzstein", "tuffstein", "kalzit",
            "obsidian", "endstein", "amethystblock");
    private static final Set<String> FARMER = Set.of("weizen", "karotte", "karotten", "kartoffel", "kartoffeln",
            "rote bete", "melone", "kürbis", "zuckerrohr", "kakaobohnen", "netherwarze", "kaktus", "bambus",
            "süßbeeren", "leuchtbeeren");

    /** Job, dem das Item des Tages zugeordnet wird; null, wenn unbekannt. */
    public static String owner(Day day) {
        if (day == null) {
            return null;
        }
        // A job named by the task wins over guessing from the item name.
        if (day.taskJob != null && !day.taskJob.isBlank()) {
            return day.taskJob;
        }
        String s = day.item().trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return null;
        }
        if (DIGGER.contains(s)) {
            return "Gr\u00e4ber";
        }
        // Names ending in "stamm" or "stiel" map to Holzfäller, names ending in "erz" map to
        // Minenarbeiter, and the sets cover the rest.
        if (!s.endsWith("stamm") && !s.endsWith("stiel")) {
            if (!s.endsWith("erz") && !MINER.contains(s)) {
                if (FARMER.contains(s)) {
                    return "Farmer";
                }
                return null;
            }
            return "Minenarbeiter";
        }
        return "Holzf\u00e4ller";
    }

    /** Neue Stapelgröße des gehaltenen Items; Zuwachs kurz nach einem Blockabbau zählt als aufgesammelte Stücke. */
    public int inventory(int count, boolean holding, LocalDate date, long now) {
        int before = heldCount;
        // Ein Rückgang wird erst nach 160 ms übernommen.
        if (before < 0 || count > before || now - heldAt > 160) {
            heldCount = count;
            heldAt = now;
        }
        // Growth counts as picked-up pieces only while nothing is held and within 1500 ms of a
        // block break. The first reading (-1) only sets the baseline.
        if (before < 0 || holding || now - lastBreakAt > 1500) return 0;
        if (count <= before) return 0;
        return pieces(count - before, date, now);
    }

    private int heldCount = -1;
    /** XP aus Stücken seit der letzten Meldung von Balken oder Menü. */
    private int estimated;
    private long heldAt;
    /** Zeitpunkt des letzten Blockabbaus. */
    private long lastBreakAt = Long.MIN_VALUE / 2;

    public void blockBroken(long now) {
        lastBreakAt = now;
    }

    private Day day(LocalDate date, String item, int collected) {
        String key = date.toString();
        // Neuer Tag bei Datumswechsel, anderem Item oder gefallenem Stand.
        boolean rollover = today == null || !key.equals(today.day)
                || item != null && today.item != null && !today.item.equals(item)
                || collected >= 0 && collected < today.collected - estimated;
        if (rollover) {
            Day newDay = new Day();
            newDay.day = key;
            // Der zuletzt gewählte Job wird übernommen.
            newDay.job = today == null ? null : today.job;
            today = newDay;
            days.add(newDay);
            while (days.size() > KEEP_DAYS) days.remove(0);
            // Old samples would mix two counts into one rate.
            samples.clear();
            changed();
        }
        if (rollover || collected >= 0) estimated = 0;
        return today;
    }

    private void sample(long now, int collected) {
        Sample last = samples.peekLast();
        // Only changed values are recorded, so the window keeps its oldest real change.
        if (last != null && last.collected() == collected) return;
        samples.addLast(new Sample(now, collected));
        // Mindestens zwei Stände behalten.
        while (samples.size() > 2 && now - samples.peekFirst().at() > RATE_WINDOW_MS) samples.removeFirst();
    }

    private void changed() {
        revision++;
        dirty = true;
    }

    static int number(String text) {
        try {
            // Dots are thousand separators: "1.033" becomes 1033. Unparseable text gives 0, and
            // callers then keep the previous max.
            return Integer.parseInt(text.replace(".", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String clean(String text) {
        if (text == null) return "";
        // Removes § plus the following character, private-use glyphs, and turns non-breaking
        // spaces into normal ones.
        return text.replaceAll("§.", "").replaceAll("[\\uE000-\\uF8FF]", "").replace('\u00A0', ' ');
    }

    public void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored == null || stored.days == null) return;
            // Entries without a date are dropped. The last stored entry becomes the current Day.
            for (Day day : stored.days) if (day != null && day.day != null) days.add(day);
            if (!days.isEmpty()) today = days.get(days.size() - 1);
        } catch (IOException | JsonParseException e) {
            warn.accept("Jobitem konnte nicht gelesen werden: " + file, e);
        }
    }

    public void saveIfDirty() {
        if (!dirty || file == null) return;
        // The flag is cleared before writing, so after a failed write nothing is saved until the
        // next change.
        dirty = false;
        Stored stored = new Stored();
        stored.days = new ArrayList<>(days);
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and moving it atomically means the target file is
            // either the old or the complete new content.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(stored), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("Jobitem konnte nicht gespeichert werden: " + file, e);
        }
    }
}
