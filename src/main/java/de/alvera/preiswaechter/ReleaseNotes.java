package de.alvera.preiswaechter;

import java.util.ArrayList;
import java.util.List;

/**
 * Aufbereitung der Versionshinweise.
 */
public final class ReleaseNotes {

    /** Wie viele Zeilen das Angebot höchstens zeigt. */
    public static final int OFFER_LINES = 4;

    /** Maximale Länge einer Überschrift. */
    static final int HEADLINE_MAX = 48;

    private ReleaseNotes() {
    }

    /**
     * Der sichtbare Text einer Notiz, oder null, wenn sie einer anderen Gruppe als
     * "Öffentlich" gehört.
     */
    public static String shown(String line) {
        // Only notes in the "Öffentlich" group, or with no group, are visible.
        return shown(line, "\u00d6ffentlich");
    }

    /**
     * Höchstens {@link #OFFER_LINES} Überschriften, dann die Zahl der ausgelassenen Notizen.
     */
    public static List<String> offer(List<String> notices) {
        List<String> text = new ArrayList<>();
        int left = 0;
        for (String notice : notices) {
            String shown = shown(notice);
            if (shown == null || shown.isBlank()) continue;
            // Blank or hidden notes are neither shown nor counted; visible notes beyond
            // OFFER_LINES are only counted in the closing line.
            if (text.size() < OFFER_LINES) text.add(headline(shown));
            else left++;
        }
        if (left > 0) text.add("… und " + left + " weitere");
        return text;
    }

    /** Der Titel der Notiz: alles bis zum ersten Trennzeichen, gekürzt auf {@link #HEADLINE_MAX}. */
    static String headline(String text) {
        String headline = text.trim();
        // Each separator in turn cuts the title further, so the earliest separator wins; a
        // separator at index 0 is ignored so the title is never emptied.
        for (String stop : new String[] {" – ", " - ", " (", ". ", "; "}) {
            int cut = headline.indexOf(stop);
            if (cut > 0) headline = headline.substring(0, cut);
        }
        if (headline.endsWith(".")) headline = headline.substring(0, headline.length() - 1);
        // zu lang? an einer Wortgrenze kürzen, sonst hart abschneiden
        if (headline.length() > HEADLINE_MAX) {
            int space = headline.lastIndexOf(' ', HEADLINE_MAX - 1);
            // The cut is made at a space only past half the limit, otherwise hard at 47; for
            // example a 60-character title with its last space at 30 becomes 30 characters plus
            // "…", at most 48 in all.
            headline = headline.substring(0, space > HEADLINE_MAX / 2 ? space : HEADLINE_MAX - 1) + "…";
        }
        return headline;
    }

    /**
     * Notizen mit "[Gruppe] "-Präfix erscheinen nur, wenn die Gruppe passt; Notizen ohne
     * Präfix immer.
     */
    static String shown(String line, String locale) {
        // A "[" with no "] " after it, or "[] " with an empty group, leaves the line shown
        // unchanged with the bracket included.
        if (line.startsWith("[")) {
            int end = line.indexOf("] ");
            if (end > 0) {
                return line.substring(1, end).equalsIgnoreCase(locale) ? line.substring(end + 2) : null;
            }
        }
        return line;
    }
}
