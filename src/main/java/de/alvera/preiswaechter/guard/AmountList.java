package de.alvera.preiswaechter.guard;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Zahlenliste aus der Einstellungszeile. Alles, was keine Ziffer ist,
 * trennt die Einträge. Gültig sind 1 bis 2304, höchstens neun Einträge.
 */
public final class AmountList {

    /** Vorgabe für die Liste. */
    public static final String DEFAULTS = "1, 10, 16, 32, 64";

    /** Höchstens so viele Einträge werden gelesen. */
    public static final int MOST_BUTTONS = 9;

    /**
     * Upper limit for a single entry.
     */
    public static final int MOST = 2304;

    private AmountList() {
    }

    /** Die brauchbaren Einträge, in der Reihenfolge des Tippens, ohne Doppelte. */
    public static List<Integer> parse(String text) {
        // Null or empty input gives an empty, changeable list, never null.
        List<Integer> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        // Text starting with a separator produces an empty first part, which is skipped.
        for (String part : text.split("[^0-9]+")) {
            // Mehr als sechs Ziffern liegen sicher über MOST und könnten
            // parseInt überlaufen lassen.
            if (part.isEmpty() || part.length() > 6 || result.size() >= MOST_BUTTONS) {
                continue;
            }
            int amount = Integer.parseInt(part);
            // 0 and duplicates are dropped. "5, 5, 0" gives [5].
            if (amount >= 1 && amount <= MOST && !result.contains(amount)) {
                result.add(amount);
            }
        }
        return result;
    }

    /** Kommagetrennt zurückgeschrieben, wie die Vorgabe. */
    public static String format(List<Integer> amounts) {
        StringBuilder text = new StringBuilder();
        for (int amount : amounts) {
            if (!text.isEmpty()) {
                text.append(", ");
            }
            text.append(amount);
        }
        return text.toString();
    }
}
