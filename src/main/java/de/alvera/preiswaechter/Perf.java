package de.alvera.preiswaechter;

import de.alvera.preiswaechter.ui.Look;

import java.util.ArrayList;
import java.util.List;

/**
 * Was kostet das Addon — Anzahl, Durchschnitt, Maximum und Zeitanteil je Aufgabe.
 */
public final class Perf {

  /** Was hier gemessen wird, mit dem Label für den Bericht. */
  public enum Task {
    SCAN("Schilder-Scan"),
    EVALUATE("Bewertung aller Schilder"),
    MARKERS("Lampen zeichnen"),
    HIGHLIGHT("Villager-Suche"),
    HUD("HUD"),
    TRADE("Handelsfenster"),
    TRADE_OPEN("Handelsfenster öffnen");

    private final String label;

    Task(String label) {
      this.label = label;
    }
  }

  /**
   * One slot for each Task, indexed by ordinal, so adding a task sizes the arrays automatically.
   */
  private static final int TASKS = Task.values().length;

  private static final long[] COUNT = new long[TASKS];
  private static final long[] TOTAL = new long[TASKS];
  private static final long[] MAX = new long[TASKS];
  /**
   * The measured period starts when the class is loaded, until reset() is called.
   */
  private static long since = System.nanoTime();

  private Perf() {

  }

  /** Startzeit für {@link #end(Task, long)}. */
  public static long start() {
    return System.nanoTime();
  }

  /**
   * Not synchronized; the counters expect calls from a single thread.
   */
  public static void end(Task task, long startedAt) {
    long took = System.nanoTime() - startedAt;
    int slot = task.ordinal();
    COUNT[slot]++;
    TOTAL[slot] += took;
    if (took > MAX[slot]) {
      MAX[slot] = took;
    }
  }

  /** Setzt alle Messwerte zurück und beginnt den Zeitraum neu. */
  public static void reset() {
    for (int slot = 0; slot < TASKS; slot++) {
      COUNT[slot] = 0L;
      TOTAL[slot] = 0L;
      MAX[slot] = 0L;
    }
    since = System.nanoTime();
  }

  /** Eine Zeile pro Task, fertig formatiert fürs Menü. */
  public static List<String> report() {
    // Kept at 1e-9 s or more, so that the share calculation never divides by zero.
    double seconds = Math.max(1e-9, (System.nanoTime() - since) / 1e9);
    List<String> lines = new ArrayList<>();
    lines.add("Gemessen über " + Look.money(seconds) + " s:");

    for (Task task : Task.values()) {
      int slot = task.ordinal();
      if (COUNT[slot] == 0L) {
        lines.add(task.label + ": nicht gelaufen");
        continue;
      }
      // The average in ms, for example a total of 30,000,000 ns over 10 runs gives 3 ms.
      double avg = TOTAL[slot] / 1e6 / COUNT[slot];
      // The share of the measured time, for example 0.5 s of work over 10 s gives 5 %.
      double share = TOTAL[slot] / 1e9 / seconds * 100.0;
      lines.add(task.label + ": " + COUNT[slot] + "× · Ø " + Look.money(avg) + " ms · max "
              + Look.money(MAX[slot] / 1e6) + " ms · " + Look.money(share) + " % der Zeit");
    }
    return lines;
  }
}
