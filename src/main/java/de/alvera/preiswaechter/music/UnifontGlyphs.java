package de.alvera.preiswaechter.music;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//Liest einzelne Zeichen aus der Unifont-Schrift und merkt sie sich
public final class UnifontGlyphs {

  public record Glyph(int width, int[] rows) {

    /** Ob der Punkt in Spalte x, Zeile y gesetzt ist. */
    public boolean at(int x, int y) {
      // Bit width-1-x is column x, so column 0 is the highest bit of the row.
      return (rows[y] >>> (width - 1 - x) & 1) != 0;
    }

  }

  /** Merkt sich, dass es ein Zeichen nicht gibt. */
  private static final Glyph NONE = new Glyph(0, new int[0]);
  /**
   * NONE entries are cached so that missing code points do not trigger another read.
   */
  private static final Map<Integer, Glyph> KNOWN = new ConcurrentHashMap<>();
  private static volatile Supplier<InputStream> source;

  private UnifontGlyphs() { }

  /** Setzt die Quelle des Schrift-Archivs. */
  public static void source(Supplier<InputStream> source) {
    //Eine neue Schrift verwirft die gemerkten Zeichen
    if (source != UnifontGlyphs.source) KNOWN.clear();
    UnifontGlyphs.source = source;
  }

  public static boolean available() {
    return source != null;
  }

  /**
   * Findet die Zeichen zu den Codepunkten. Fehlt die Schrift oder das Zeichen, bleibt es weg;
   * Fehler beim Lesen werden nicht geworfen.
   */
  public static Map<Integer, Glyph> find(Collection<Integer> codePoints) {
    Map<Integer, Glyph> found = new HashMap<>();
    TreeSet<Integer> missing = new TreeSet<>();
    for (int codePoint : codePoints) {
      Glyph known = KNOWN.get(codePoint);
      if (known == null) missing.add(codePoint);
      else if (known != NONE) found.put(codePoint, known);
    }
    Supplier<InputStream> source = UnifontGlyphs.source;
    // Reading stops early when nothing is missing or no source is set.
    if (missing.isEmpty() || source == null) return found;
    //Nur ein Lesevorgang gleichzeitig
    synchronized (UnifontGlyphs.class) {
      try (InputStream in = source.get()) {
        if (in != null) read(in, missing, found);
      } catch (Exception | LinkageError unreadable) {
        //Nichts merken, damit es beim nächsten Mal erneut versucht wird
        return found;
      }
    }
    //Gefundenes und Fehlendes merken
    for (int codePoint : missing) KNOWN.putIfAbsent(codePoint, found.getOrDefault(codePoint, NONE));
    return found;
  }

  /** Die .hex-Dateien sind nach Codepunkt aufsteigend geordnet: nach dem größten gesuchten ist Schluss. */
  static void read(InputStream in, TreeSet<Integer> missing, Map<Integer, Glyph> found) throws IOException {
    ZipInputStream zip = new ZipInputStream(in);
    int last = missing.last();
    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
      if (!entry.getName().endsWith(".hex")) continue;
      // The reader wraps the zip stream and is not closed, so the zip stays open for the next
      // entry.
      BufferedReader lines = new BufferedReader(new InputStreamReader(zip, StandardCharsets.US_ASCII));
      for (String line = lines.readLine(); line != null; line = lines.readLine()) {
        int colon = line.indexOf(':');
        if (colon <= 0) continue;
        // The hex code point before the colon; a malformed one throws and is caught in find().
        int codePoint = Integer.parseInt(line, 0, colon, 16);
        if (missing.contains(codePoint)) {
          Glyph glyph = parse(line.substring(colon + 1).strip());
          if (glyph != null) found.put(codePoint, glyph);
        }
        // Stops at the first code point at or past the largest one sought, because the files are
        // ascending.
        if (codePoint >= last) return;
      }
    }
  }

  /** Jede der 16 Zeilen hat gleich viele Hex-Ziffern, jede Ziffer steht für vier Spalten. */
  static Glyph parse(String hex) {
    // Each row takes a sixteenth of the hex string, e.g. 32 digits give 2 digits per row and width
    // 8.
    int bytes = hex.length() / 16;
    // Allowed widths are 8 to 32 columns, so each row fits in an int.
    if (bytes < 2 || bytes > 8 || hex.length() != bytes * 16) return null;
    int[] rows = new int[16];
    for (int row = 0; row < 16; row++) rows[row] = (int) Long.parseLong(hex, row * bytes, (row + 1) * bytes, 16);
    return new Glyph(bytes * 4, rows);
  }

}
