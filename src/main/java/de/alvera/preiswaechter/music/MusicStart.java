package de.alvera.preiswaechter.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//Sucht in den Lautstärkeproben den Zeitpunkt, ab dem gleichmäßig Musik zu hören ist
final class MusicStart {

  /** Darunter gilt es als still. */
  static final float SILENT = 0.003F;
  /** Anteil der üblichen Musiklautstärke, den ein Abschnitt mindestens erreichen muss. */
  static final float AS_LOUD = 0.60F;
  /** Unter diesem Anteil der typischen Lautstärke gilt eine Probe als Einbruch... */
  static final float STEADY = 0.40F;
  /** ...und höchstens dieser Anteil der Proben darf einbrechen. */
  static final long STEADY_MS = 4000;
  /** Spätestens dann muss die erste Probe kommen. */
  static final long HEARD_FROM_MS = 3000;
  /** Größte erlaubte Lücke zwischen zwei Proben. */
  static final long GAP_MS = 1500;
  /**
   * Share of samples in the window that may fall below STEADY times the median; the Javadoc above
   * STEADY_MS describes this value.
   */
  static final float DROPS = 0.12F;

  private final List<long[]> heard = new ArrayList<>();
  private final long secondsMs;
  private final float usual;
  private long start = -1;
  private boolean lost;

  MusicStart(long secondsMs, float usual) {
    this.secondsMs = secondsMs;
    this.usual = usual;
  }

  void add(long at, float loudness) {
    if (start >= 0 || lost) return;
    if (heard.isEmpty()) {
      //Die erste Probe muss früh genug kommen
      if (at > HEARD_FROM_MS) { lost = true; return; }
    } else {
      long previous = heard.get(heard.size() - 1)[0];
      //Zu weit zurück oder zu große Lücke: nicht mehr zuzuordnen
      if (at < previous - 500 || at - previous > GAP_MS) { lost = true; return; }
      //Nicht neuere Proben werden übergangen
      if (at <= previous) return;
    }
    // Loudness is kept as its float bits in the second long slot, so each sample fits one long[]
    // pair; look() turns it back with intBitsToFloat.
    heard.add(new long[] {at, Float.floatToIntBits(loudness)});
    look();
    // Once the sample time passes secondsMs with no start found, the search gives up; later add()
    // calls return early.
    if (start < 0 && at > secondsMs) lost = true;
  }

  private float floor() {
    return Math.max(SILENT, usual * AS_LOUD);
  }

  private void look() {
    long now = heard.get(heard.size() - 1)[0];
    // Walks back to the oldest sample still within STEADY_MS of the newest one, e.g. newest 9000
    // gives a window from 5000 on.
    int first = heard.size() - 1;
    while (first > 0 && heard.get(first - 1)[0] >= now - STEADY_MS) first--;
    //Das Fenster muss fast die ganze Dauer abdecken
    if (now - heard.get(first)[0] < STEADY_MS - 300) return;
    float[] loudness = new float[heard.size() - first];
    for (int i = first; i < heard.size(); i++) loudness[i - first] = Float.intBitsToFloat((int) heard.get(i)[1]);
    // The median must reach floor() and the window must be steady; the negated >= also rejects a
    // NaN median.
    if (!(usual(loudness) >= floor() && steady(loudness))) return;
    // skip counts at most a third of the window, so first + skip stays inside heard.
    int skip = afterGaps(loudness);
    //Ohne Lücke ab der allerersten Probe gilt 0 als Beginn
    start = first == 0 && skip == 0 ? 0 : heard.get(first + skip)[0];
  }

  /** Typische Lautstärke: der Median, damit einzelne Ausreißer nicht zählen. */
  static float usual(float[] loudness) {
    float[] sorted = loudness.clone();
    Arrays.sort(sorted);
    // For an even count this takes the upper middle value, e.g. 4 values give index 2.
    return sorted[sorted.length / 2];
  }

  static boolean steady(float[] loudness) {
    float usual = usual(loudness);
    if (usual < SILENT) return false;
    int dropped = 0;
    for (float l : loudness) if (l < usual * STEADY) dropped++;
    // With 10 samples and DROPS 0.12, one drop is allowed and two are not.
    return dropped <= loudness.length * DROPS;
  }

  /** Einbrüche im ersten Drittel werden übersprungen: die Musik beginnt hinter dem letzten davon. */
  static int afterGaps(float[] loudness) {
    float usual = usual(loudness);
    int skip = 0;
    // skip ends one past the last drop in the first third, e.g. a drop at index 2 of 9 gives 3.
    for (int i = 0; i < loudness.length / 3; i++) if (loudness[i] < usual * STEADY) skip = i + 1;
    return skip;
  }

  /** Zeit des ersten Tons, -1 solange unbekannt, 0 heißt: schon ab der ersten Probe. */
  long start() { return start; }

  /** Die Probe konnte nicht entschieden werden. */
  boolean lost() { return lost; }

}
