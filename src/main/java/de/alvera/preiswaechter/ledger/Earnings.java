package de.alvera.preiswaechter.ledger;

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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Tagesweises Verdienst-Buch: Lohn, Fänge, Tausche und zu Boden gegangene
 * Mengen, gespeichert als JSON über Tempfile und Move.
 */
public final class Earnings {

  public static final String FILE = "verdienst.json";

  /** Wie viele Tage das Buch beim Speichern aufbewahrt. */
  static final int KEEP_DAYS = 400;

  private static final long SAVE_DELAY_MS = 15_000L;
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /** Ein Kalendertag im Buch. */
  public static final class Day {
    String day;
    double wages;
    TreeMap<String, Integer> finds = new TreeMap<>();
    TreeMap<String, Integer> trades = new TreeMap<>();
    TreeMap<String, Integer> grounded = new TreeMap<>();

    public LocalDate date() {
      return LocalDate.parse(day);
    }

    public double wages() {
      return wages;
    }

    public Map<String, Integer> finds() {
      return finds;
    }

    public Map<String, Integer> trades() {
      return trades;
    }

    /** Zu Boden gegangene Mengen, soweit sie die Fänge desselben Materials übersteigen. */
    public Map<String, Integer> left() {
      var out = new TreeMap<String, Integer>();
      grounded.forEach(
          (mat, cnt) -> {
            // Only the amount above that day's finds counts as left; found items that were dropped
            // are not counted twice.
            int rest = cnt - finds.getOrDefault(mat, 0);
            if (rest > 0) out.put(mat, rest);
          });
      return out;
    }

    boolean empty() {
      return wages == 0 && finds.isEmpty() && trades.isEmpty() && grounded.isEmpty();
    }
  }

  /** Bewerteter Tag. */
  public record Totals(double wages, double finds, double trades, double left) {
    /**
     * left is not part of total; it is the value of dropped leftovers, reported separately.
     */
    public double total() {
      return wages + finds + trades;
    }
  }

  /**
   * Die Marktseite der Bewertung. Ein unbekannter Preis ist {@code NaN} und
   * zählt als null.
   */
  public interface Prices {
    /** Wert je gefundenem Stück. */
    double find(String material);
    /** Verkaufswert je Stück für den Rest. */
    double sell(String material);
    /** Wert der Tauschbilanz eines Tages. */
    double trades(Map<String, Integer> offers);
  }

  private static final class Stored {
    int format = 1;
    List<Day> days = new ArrayList<>();
  }

  private final Path file;
  private final BiConsumer<String, Exception> warn;
  private final TreeMap<String, Day> days = new TreeMap<>();
  private boolean dirty;
  private long dirtySince;

  /** Zählt jede Änderung am Buch. */
  private int revision;

  public Earnings(Path file, BiConsumer<String, Exception> warn) {
    this.file = file;
    this.warn = warn;
  }

  /** Steigt bei jeder Änderung am Buch. */
  public int revision() {
    return revision;
  }

  /** Fügt dem Lohn des Tages hinzu; nur positive Beträge zählen. */
  public void wage(double value, LocalDate day, long now) {
    if (value > 0) {
      day(day).wages += value;
      changed(now);
    }
  }

  /** Schreibt gefundene Mengen auf den Tag. */
  public void found(Map<String, Integer> run, LocalDate day, long now) {
    if (run.isEmpty()) return;
    Day today = day(day);
    run.forEach((mat, cnt) -> today.finds.merge(mat, cnt, Integer::sum));
    changed(now);
  }

  /** Schreibt zu Boden gegangene Mengen auf den Tag; nur positive Mengen zählen. */
  public void grounded(String material, int n, LocalDate day, long now) {
    if (n > 0) {
      day(day).grounded.merge(material, n, Integer::sum);
      changed(now);
    }
  }

  /**
   * Bucht einen Tausch: die abgegebenen Mengen negativ, das Erhaltene positiv;
   * ausgeglichene Einträge fallen weg.
   */
  public void traded(
      Map<String, Integer> offers, String degraded, int n, LocalDate day, long now) {
    Day d = day(day);
    // Given-away amounts are subtracted and the received item is added; the same material on both
    // sides nets out.
    offers.forEach((mat, val) -> d.trades.merge(mat, -val, Integer::sum));
    d.trades.merge(degraded, n, Integer::sum);
    // A trade that returns exactly what was given cancels out; zero entries are removed so the day
    // can count as empty.
    d.trades.values().removeIf(v -> v == 0);
    changed(now);
  }

  /** Lohn je Tag — Tage ohne Lohn sind nicht erfasst. */
  public Map<LocalDate, Double> wagesByDay() {
    var out = new TreeMap<LocalDate, Double>();
    days.forEach((k, d) -> {
      if (d.wages > 0) out.put(LocalDate.parse(k), d.wages);
    });
    return out;
  }

  /** Der Tag aus dem Buch, oder ein leerer, der nicht eingetragen wird. */
  public Day on(LocalDate day) {
    // The day made on a miss is not stored, so reading never adds entries to the book.
    Day d = days.get(day.toString());
    if (d == null) {
      d = new Day();
      d.day = day.toString();
    }
    return d;
  }

  /** Summierte Fänge von {@code from} bis {@code to}, beide eingeschlossen. */
  public Map<String, Integer> finds(LocalDate from, LocalDate to) {
    var out = new TreeMap<String, Integer>();
    // An empty map results if from is after to.
    for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
      Day day = days.get(d.toString());
      if (day != null) day.finds.forEach((mat, n) -> out.merge(mat, n, Integer::sum));
    }
    return out;
  }

  /** Die {@code n} Tage bis {@code day} (eingeschlossen), ältester zuerst. */
  public List<Day> last(int n, LocalDate day) {
    var out = new ArrayList<Day>();
    // Walks from the oldest day to day itself; n <= 0 gives an empty list.
    for (int i = n - 1; i >= 0; i--) out.add(on(day.minusDays(i)));
    return out;
  }

  /** Bewertet einen Tag zu Marktpreisen; unbekannte Preise zählen null. */
  public static Totals value(Day day, Prices prices) {
    double finds = 0;
    for (var e : day.finds.entrySet()) {
      double p = prices.find(e.getKey());
      finds += Double.isNaN(p) ? 0 : p * e.getValue();
    }
    double left = 0;
    for (var e : day.left().entrySet()) {
      double p = prices.sell(e.getKey());
      left += Double.isNaN(p) ? 0 : p * e.getValue();
    }
    // Prices.trades is called only when there are trade entries, and a NaN result counts as zero.
    double trades = day.trades.isEmpty() ? 0 : prices.trades(day.trades);
    return new Totals(
        day.wages,
        finds,
        Double.isNaN(trades) ? 0 : trades,
        left);
  }

  private Day day(LocalDate date) {
    return days.computeIfAbsent(
        date.toString(),
        k -> {
          var d = new Day();
          d.day = k;
          return d;
        });
  }

  private void changed(long now) {
    revision++;
    // dirtySince is kept from the first change, so later changes do not push the save back.
    if (!dirty) {
      dirty = true;
      dirtySince = now;
    }
  }

  /** Speichert, sobald die erste ungespeicherte Änderung {@link #SAVE_DELAY_MS} alt ist. */
  public void saveIfDue(long now) {
    // The delay counts from the first unsaved change, not the last, so steady changes still get
    // saved every SAVE_DELAY_MS or so.
    if (dirty && now - dirtySince >= SAVE_DELAY_MS) save();
  }

  public void load() {
    if (file == null || !Files.isRegularFile(file)) return;
    try {
      var text = Files.readString(file, StandardCharsets.UTF_8);
      var stored = GSON.fromJson(text, Stored.class);
      if (stored == null || stored.days == null) return;
      for (var d : stored.days) {
        // Entries without a date are skipped because the date is their key.
        if (d == null || d.day == null) continue;
        // fehlende Karten in der Datei durch leere ersetzen
        d.finds = d.finds == null ? new TreeMap<>() : d.finds;
        d.trades = d.trades == null ? new TreeMap<>() : d.trades;
        d.grounded = d.grounded == null ? new TreeMap<>() : d.grounded;
        // Loading adds to the days already in memory; a day with the same date replaces the
        // in-memory one.
        days.put(d.day, d);
      }
    } catch (IOException | JsonParseException e) {
      warn.accept("Verdienst konnte nicht gelesen werden: " + file, e);
    }
  }

  public void save() {
    if (!dirty || file == null) return;
    // Cleared before writing, so a failed write is only warned about and is not retried until the
    // next change marks the book dirty again.
    dirty = false;
    // nur die letzten KEEP_DAYS Tage bleiben, leere Tage fallen weg
    String cutoff = LocalDate.now().minusDays(KEEP_DAYS - 1).toString();
    // Day keys are ISO dates ("2024-01-31"), so string order equals date order and headMap(cutoff)
    // drops exactly the days before the cutoff, keeping KEEP_DAYS days including today.
    days.headMap(cutoff).clear();
    // Dropping empty days keeps entries created by on() lookups or cancelled trades out of the
    // file.
    days.values().removeIf(Day::empty);
    var stored = new Stored();
    stored.days = new ArrayList<>(days.values());
    try {
      // getParent() is null for a bare file name, and createDirectories would then throw a
      // NullPointerException, which is not caught here.
      Files.createDirectories(file.getParent());
      // Writing to a sibling tmp file and then moving it atomically means a reader never sees a
      // half-written file; ATOMIC_MOVE can throw if the file system does not support it, and that
      // lands in the warning below.
      var tmp = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(tmp, GSON.toJson(stored), StandardCharsets.UTF_8);
      Files.move(
          tmp,
          file,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      warn.accept("Verdienst konnte nicht gespeichert werden: " + file, e);
    }
  }
}
