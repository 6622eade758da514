package de.alvera.preiswaechter.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Das Probe-Lied: ein ausgedachtes Lied ohne Ton mit eigenem Text, damit Himmel, Liedzeile,
 * Musik-Ecke und alle Stimmungen ohne laufende Musik zu sehen sind.
 * <p>
 * Es läuft mit 133,3 Schlägen je Minute; jede Zeile dauert zwei Takte. Alle acht Zeilen (eine
 * Strophe und der Refrain) wechselt die Stimmung, bis alle sechs gezeigt sind; dann beginnt es
 * von vorn.
 * </p>
 */
public final class Demo {

    public static final String TITLE = "Bis der Morgen kommt";
    public static final String ARTIST = "ChronoKit";
    public static final String ALBUM = "Probe-Lied";

    /** Zwei Takte zu vier Schlägen bei 133,3 Schlägen je Minute. */
    static final long LINE_MS = 3_600;
    /** Ein Abschnitt: eine Strophe und der Refrain, acht Zeilen. */
    static final long SECTION_MS = 8 * LINE_MS;
    /** Alle Stimmungen nacheinander, dazu zwei Zeilen Ausklang. */
    static final long LENGTH_MS = Mood.values().length * SECTION_MS + 2 * LINE_MS;

    private static final String[][] VERSES = {
            {"Die Stadt schläft noch, der Himmel wird hell",
                    "ich lauf durch die Straßen, mein Herz schlägt schnell",
                    "die Lichter gehen an, eins nach dem andern",
                    "heute Nacht will ich nur mit dir wandern"},
            {"Wir zählen die Sterne über dem Dach",
                    "die halbe Welt liegt noch lange wach",
                    "der Bass in der Brust und der Wind im Haar",
                    "so leicht war es lange nicht, so klar"},
            {"Und wenn der Regen auf die Dächer fällt",
                    "dann bleiben wir hier, am Rand der Welt",
                    "ein Lied im Kopf, das nie vergeht",
                    "ein Licht, das immer weiter steht"},
            {"Die Straßenbahn summt durch die leere Stadt",
                    "wir teilen das letzte Stück Schokolade, satt",
                    "die Uhr am Bahnhof bleibt für uns stehen",
                    "wir wollen heute nirgendwo mehr hingehen"},
            {"Auf dem Dach da oben ist der Himmel nah",
                    "und alles, was uns fehlte, ist auf einmal da",
                    "ein Funke springt von deiner Hand zu mir",
                    "und keiner von uns beiden will weg von hier"},
            {"Bald färbt sich der Rand der Welt in Gold",
                    "wir haben nichts geplant und nichts gewollt",
                    "nur diesen einen Takt, der in uns schlägt",
                    "und dieses Lied, das uns nach Hause trägt"},
    };

    private static final String[] CHORUS = {
            "Komm, wir tanzen, bis der Morgen kommt",
            "unter Sternen, die nur für uns leuchten",
            "jeder Schlag ein kleines Feuerwerk",
            "komm, wir tanzen, bis der Morgen kommt"};

    private static volatile String devText;
    private static Lyrics made;
    private static String madeFrom;

    private Demo() {}

    /** Das Probe-Lied so, als liefe es seit {@code startedAt}; nach dem Ende beginnt es von vorn. */
    public static NowPlaying song(long elapsedMs, long startedAt) {
        // Each round starts at position 0, reported at the start of that round.
        long round = Math.max(0, elapsedMs) / LENGTH_MS;
        return new NowPlaying("ChronoKit", TITLE, ARTIST, ALBUM, true, 0, LENGTH_MS,
                startedAt + round * LENGTH_MS);
    }

    /** Der Text des Probe-Lieds mit Zeiten; zum Testen ersetzbar durch {@link #devLines}. */
    public static synchronized Lyrics lyrics() {
        String text = devText;
        if (made == null || !java.util.Objects.equals(madeFrom, text)) {
            madeFrom = text;
            made = Lyrics.parse(text == null ? lrc() : own(text), LENGTH_MS);
        }
        return made;
    }

    /** Die Stimmung an dieser Stelle: jeder Abschnitt zeigt eine andere. */
    public static Mood mood(long elapsedMs) {
        long into = Math.floorMod(elapsedMs, LENGTH_MS);
        Mood[] all = Mood.values();
        return all[(int) Math.min(all.length - 1, into / SECTION_MS)];
    }

    /**
     * Ersetzt den Text des Probe-Lieds zum Testen: LRC mit Zeiten, oder Zeilen ohne Zeiten
     * (getrennt durch Zeilenumbruch oder „|“), die dann im Takt des Lieds verteilt werden.
     * Null oder leer gibt den eigenen Text zurück.
     */
    public static void devLines(String lines) {
        devText = lines == null || lines.isBlank() ? null : lines;
    }

    /** Der eigene Text: je Abschnitt eine Strophe und der Refrain. */
    private static String lrc() {
        List<String> lines = new ArrayList<>();
        for (int section = 0; section < Mood.values().length; section++) {
            for (String line : VERSES[section % VERSES.length]) lines.add(line);
            for (String line : CHORUS) lines.add(line);
        }
        return timed(lines);
    }

    /** Eigene Zeilen: mit Zeitangaben wie gegeben, sonst im Takt verteilt. */
    private static String own(String text) {
        if (text.strip().startsWith("[")) return text;
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n|\\|"))
            if (!line.isBlank()) lines.add(line.strip());
        return timed(lines);
    }

    private static String timed(List<String> lines) {
        StringBuilder lrc = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) lrc.append(stamp(i * LINE_MS)).append(lines.get(i)).append('\n');
        // A blank line ends the last one, so the outro stays empty.
        lrc.append(stamp(lines.size() * LINE_MS)).append('\n');
        return lrc.toString();
    }

    private static String stamp(long ms) {
        return String.format(Locale.ROOT, "[%02d:%02d.%02d]", ms / 60_000, ms / 1000 % 60, ms / 10 % 100);
    }
}
