package de.alvera.preiswaechter.build;

import java.util.List;
import java.util.Locale;

/**
 * Die Liste der Spraydosen-Farben — Namen, IDs und Suchwörter an einer Stelle.
 *
 * <p>Ohne Minecraft-Klassen.</p>
 */
public final class SprayPaint {
    public static final int COLORS = 16;

    private static final String[] IDS = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue",
            "brown", "green", "red", "black"
    };

    private static final String[] NAMES = {
            "Weiß", "Orange", "Magenta", "Hellblau", "Gelb", "Hellgrün",
            "Rosa", "Grau", "Hellgrau", "Türkis", "Violett", "Blau",
            "Braun", "Grün", "Rot", "Schwarz"
    };

    /** Suchwörter — alles in Kleinschrift, Umlaute ausgeschrieben. */
    private static final String[] WORDS = {
            "weiss", "orange", "magenta", "hellblau", "gelb", "hellgruen",
            "rosa", "grau", "hellgrau", "tuerkis", "violett", "blau",
            "braun", "gruen", "rot", "schwarz"
    };

    private SprayPaint() { }

    /** Klemmt einen Index in die Liste — außerhalb gilt Weiß (0). */
    public static int clamp(int index) { return index < 0 || index >= COLORS ? 0 : index; }

    /** Rückt einen Index vor oder zurück und wickelt an den Enden um. */
    public static int step(int index, int delta) {
        // floorMod wraps both ways: step(0, -1) gives 15, step(15, 1) gives 0.
        return Math.floorMod(clamp(index) + delta, COLORS);
    }

    public static String name(int index) { return NAMES[clamp(index)]; }
    public static String id(int index) { return IDS[clamp(index)]; }

    /** Alle Suchwörter, in der Reihe der Farben. */
    public static List<String> words() { return List.of(WORDS); }

    /**
     * Deutet einen hingeschriebenen Farbnamen.
     *
     * @return der Index oder {@code -1}, wenn kein Wort der Reihe stimmt
     */
    public static int parse(String text) {
        if (text == null) return -1;
        // Umlauts are spelled out, spaces and dashes removed, so "Hell-Grün" becomes "hellgruen".
        String word = text.trim().toLowerCase(Locale.ROOT)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replace(" ", "").replace("-", "");
        if (word.isEmpty()) return -1;
        for (int i = 0; i < COLORS; i++) {
            // Underscores are ignored on both sides, so "light_blue" and "lightblue" both give 3.
            if (WORDS[i].equals(word) || IDS[i].replace("_", "").equals(word.replace("_", ""))) {
                return i;
            }
        }
        // Ein paar Freihand-Wörter, die keine kanonische Farbe tragen.
        return switch (word) {
            case "lila"    -> 10;   // violett
            case "weis"    -> 0;    // weiss mit Tippfehler
            case "limette" -> 5;    // hellgruen
            default        -> -1;
        };
    }
}
