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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Das Jobkonto: je Tag der Lohn und die Erfahrung der jeweiligen Berufe.
 *
 * <p>Erfahrung wird sofort verbucht. Gemeldetes Geld bleibt je Beruf offen, bis ein Lohn eingeht;
 * dieser wird dann anteilig auf die offenen Berufe verteilt. Ohne offene Anteile landet er
 * unter {@link #UNASSIGNED}.
 *
 * <p>{@code Summary.shared} nennt den Lohn, der auf mehr als einen Beruf verteilt wurde.
 */
public final class JobBook {

    /** Alle Berufe, in der Anzeigereihenfolge. */
    public static final List<String> JOBS = JobTracker.JOBS;
    public static final String UNASSIGNED = "ohne Zuordnung";

    /** Tage, die behalten werden. */
    static final int KEEP_DAYS = 400;
    /** Höchstalter offener Anteile, die beim Laden übernommen werden. */
    static final long PENDING_MS = 5 * 60_000L;
    private static final long SAVE_DELAY_MS = 15_000;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final BiConsumer<String, Exception> warn;

    /** Ein Tag im Jobkonto, so wie er gespeichert wird. */
    static final class Day {
        String day;
        boolean seen;
        TreeMap<String, Double> money = new TreeMap<>();
        TreeMap<String, Double> xp = new TreeMap<>();
        double shared;
        double checkedWages;
        double checkedBar;
    }

    /**
     * @param checkedWages Lohn, der auf offene Anteile verteilt wurde
     * @param checkedBar   Summe der offenen Anteile, auf die dieser Lohn verteilt wurde
     */
    public record Summary(LocalDate from, LocalDate to, Map<String, Double> money, Map<String, Double> xp,
                          double shared, double checkedWages, double checkedBar, int recorded, int days) {

        public double totalMoney() { return money.values().stream().mapToDouble(Double::doubleValue).sum(); }

        public double totalXp() { return xp.values().stream().mapToDouble(Double::doubleValue).sum(); }

        public boolean anyRecorded() { return recorded > 0; }
    }

    private static final class Stored {
        int format = 1;
        List<Day> days = new ArrayList<>();
        Map<String, Double> pending = new LinkedHashMap<>();
        long pendingAt;
    }

    private final TreeMap<String, Day> days = new TreeMap<>();
    private final Map<String, Double> pending = new LinkedHashMap<>();
    private long pendingAt;
    private boolean dirty;
    private long dirtySince;
    /** Steigt bei jeder Änderung. */
    private int revision;

    public JobBook(Path file, BiConsumer<String, Exception> warn) {
        this.file = file;
        this.warn = warn;
    }

    public int revision() { return revision; }

    /** Markiert den Tag als gesehen: er zählt in der Übersicht, auch ohne Eintrag. */
    public void seen(LocalDate day, long now) {
        Day current = day(day);
        if (!current.seen) {
            current.seen = true;
            changed(now);
        }
    }

    /** Verbucht einen Gewinn: Erfahrung direkt, Geld als offenen Anteil bis zum Lohn. */
    public void gain(String category, double money, double xp, LocalDate today, long now) {
        if (category == null) return;
        Day day = day(today);
        day.seen = true;
        if (xp > 0) day.xp.merge(category, xp, Double::sum);
        if (money > 0) {
            pending.merge(category, money, Double::sum);
            pendingAt = now;
        }
        changed(now);
    }

    /** Verbucht einen Lohn: er wird anteilig auf die offenen Berufe verteilt. */
    public void wage(double amount, LocalDate today, long now) {
        // Written as !(amount > 0) so that NaN is rejected along with zero and negative amounts.
        if (!(amount > 0)) return;
        Day day = day(today);
        day.seen = true;
        double sum = pending.values().stream().mapToDouble(Double::doubleValue).sum();
        if (sum <= 0) {
            day.money.merge(UNASSIGNED, amount, Double::sum);
        } else {
            // Example: a wage of 100 with pending A = 30 and B = 10 books A 75 and B 25, adds 100
            // to shared and adds 40 to checkedBar.
            pending.forEach((category, share) -> day.money.merge(category, amount * share / sum, Double::sum));
            if (pending.size() > 1) day.shared += amount;
            day.checkedWages += amount;
            day.checkedBar += sum;
        }
        // Every wage closes all pending shares, even when it was booked as unassigned.
        pending.clear();
        changed(now);
    }

    public Summary range(LocalDate from, LocalDate to) {
        Map<String, Double> money = new LinkedHashMap<>();
        Map<String, Double> xp = new LinkedHashMap<>();
        double shared = 0;
        double checkedWages = 0;
        double checkedBar = 0;
        int recorded = 0;
        int count = 0;
        // Both ends are inclusive. days counts every calendar day; recorded counts only days with
        // an entry or the seen flag.
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            count++;
            Day entry = days.get(day.toString());
            if (entry == null) continue;
            if (entry.seen || !entry.money.isEmpty() || !entry.xp.isEmpty()) recorded++;
            entry.money.forEach((job, amount) -> money.merge(job, amount, Double::sum));
            entry.xp.forEach((job, amount) -> xp.merge(job, amount, Double::sum));
            shared += entry.shared;
            checkedWages += entry.checkedWages;
            checkedBar += entry.checkedBar;
        }
        return new Summary(from, to, money, xp, shared, checkedWages, checkedBar, recorded, count);
    }

    /** Ältester Tag mit Eintrag, sonst null. */
    public LocalDate firstDay() {
        // Days are keyed by ISO date strings, so the tree order is chronological and the first
        // match is the oldest day.
        for (Day day : days.values()) {
            if (day.seen || !day.money.isEmpty() || !day.xp.isEmpty()) return LocalDate.parse(day.day);
        }
        return null;
    }

    /**
     * Verteilt 100 Punkte nach größtem Rest: die Prozentzahlen stehen immer auf 100, egal wie
     * krumm die Anteile sind — außer die Summe ist null, dann hat jeder Anteil null.
     */
    public static int[] percents(double[] amounts) {
        int[] result = new int[amounts.length];
        double total = 0;
        for (double a : amounts) total += Math.max(0, a);
        if (total <= 0) return result;
        double[] rest = new double[amounts.length];
        int floors = 0;
        for (int i = 0; i < amounts.length; i++) {
            double exact = Math.max(0, amounts[i]) * 100 / total;
            result[i] = (int) Math.floor(exact);
            rest[i] = exact - result[i];
            floors += result[i];
        }
        // Each missing point goes to the largest remainder among positive amounts. Ties go to the
        // lower index, and setting the remainder to -1 gives each index at most one extra point.
        // Example: [1,1,1] gives 33+33+33 = 99, so the first index gets 34. Since total > 0, a
        // positive amount always exists.
        for (; floors < 100; floors++) {
            int best = -1;
            for (int i = 0; i < amounts.length; i++) {
                if (amounts[i] > 0 && (best < 0 || rest[i] > rest[best])) best = i;
            }
            result[best]++;
            rest[best] = -1;
        }
        return result;
    }

    /** Übernimmt Tagessummen als nicht zugeordneten Lohn, solange noch keine Tage vorliegen. */
    public void takeOver(Map<LocalDate, Double> totals, long now) {
        // Only applies to an empty book. Once any day exists, the totals are ignored.
        if (!days.isEmpty()) return;
        totals.forEach((date, amount) -> {
            if (amount == null || !(amount > 0)) return;
            Day day = day(date);
            day.seen = true;
            day.money.merge(UNASSIGNED, amount, Double::sum);
        });
        if (!days.isEmpty()) changed(now);
    }

    private Day day(LocalDate date) {
        return days.computeIfAbsent(date.toString(), key -> {
            Day entry = new Day();
            entry.day = key;
            return entry;
        });
    }

    private void changed(long now) {
        revision++;
        // dirtySince keeps the time of the first unsaved change, so the save happens 15 s after
        // that change, however many changes follow.
        if (!dirty) {
            dirty = true;
            dirtySince = now;
        }
    }

    public void saveIfDue(long now) {
        if (dirty && now - dirtySince >= SAVE_DELAY_MS) save();
    }

    public void load(long now) {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            Stored stored = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Stored.class);
            if (stored == null) return;
            if (stored.days != null) {
                for (Day day : stored.days) {
                    if (day == null || day.day == null) continue;
                    day.money = day.money == null ? new TreeMap<>() : day.money;
                    day.xp = day.xp == null ? new TreeMap<>() : day.xp;
                    days.put(day.day, day);
                }
            }
            // Pending shares older than PENDING_MS at load time are dropped, so a later wage is
            // not split by stale shares.
            if (stored.pending != null && now - stored.pendingAt <= PENDING_MS) {
                pending.putAll(stored.pending);
                pendingAt = stored.pendingAt;
            }
        } catch (IOException | JsonParseException e) {
            warn.accept("Jobstatistik konnte nicht gelesen werden: " + file, e);
        }
    }

    public void save() {
        if (!dirty || file == null) return;
        dirty = false;
        // Uses the current date rather than a caller-supplied time. Days before today minus 399
        // are removed, which keeps 400 days including today.
        days.headMap(LocalDate.now().minusDays(KEEP_DAYS - 1L).toString()).clear();
        Stored stored = new Stored();
        stored.days = new ArrayList<>(days.values());
        stored.pending = new LinkedHashMap<>(pending);
        stored.pendingAt = pendingAt;
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            warn.accept("Jobstatistik konnte nicht gespeichert werden: " + file, e);
        }
    }
}
