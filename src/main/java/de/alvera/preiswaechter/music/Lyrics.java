package de.alvera.preiswaechter.music;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zeitgestempelte Songtexte (LRC, auch Enhanced LRC mit Wort-Zeitstempeln), zerlegt in Zeilen und Wörter.
 * <p>
 * Ohne Wort-Zeitstempel wird die Singdauer jedes Wortes nach seiner Länge geschätzt. Japanischer Text ohne
 * Leerzeichen wird zusätzlich in kurze Stücke geteilt.
 */
public final class Lyrics {

    /** Ein angezeigtes Wort mit Zeitspanne und Position im Zeilentext. */
    public record Word(String text, long start, long end, int from, int to) {
        /** Anteil des Wortes, der zum Zeitpunkt schon gesungen ist (0 bis 1). */
        public float progress(long at) {
            // A zero-length word (start equal to end) never divides by zero: at or before start
            // returns 0 and from end on returns 1.
            if (at <= start) return 0f;
            if (at >= end) return 1f;
            return (at - start) / (float) (end - start);
        }
    }

    /** Ende des Gesungenen und Zeilenende getrennt: die Zeile bleibt oft noch etwas stehen. */
    public record Line(long start, long sung, long end, String text, List<Word> words) {
        /** Das Wort, das jetzt gesungen wird, oder -1. */
        public int wordAt(long at) {
            int found = -1;
            // Words are in ascending start order, so the last word already started wins; before
            // the first word the result stays -1.
            for (int k = 0; k < words.size(); k++) if (at >= words.get(k).start()) found = k;
            return found;
        }

        /** Eine reine Musikpause ohne Wörter. */
        public boolean blank() {
            return words.isEmpty();
        }
    }

    private final List<Line> lines;
    private volatile boolean[] chorus;

    private Lyrics(List<Line> lines) {
        this.lines = Collections.unmodifiableList(lines);
    }

    /** Leerer Text ohne Zeilen. */
    public static final Lyrics NONE = new Lyrics(List.of());

    public List<Line> lines() {
        return lines;
    }

    /** Ob die Zeile mindestens zweimal vorkommt (Refrain); kurze Zeilen zählen nicht. */
    public boolean chorus(int index) {
        // The lazily computed table is read into a local once; two threads may both build it, but
        // they build identical results, so the race is harmless.
        boolean[] chorus = this.chorus;
        if (chorus == null) {
            chorus = new boolean[lines.size()];
            var counts = new HashMap<String, Integer>();
            String[] keys = new String[lines.size()];
            for (int k = 0; k < keys.length; k++) {
                // Lines count as the same refrain when only case, spaces or punctuation differ,
                // e.g. "Oh, Baby!" and "oh baby" share the key "ohbaby".
                keys[k] = lines.get(k).text().toLowerCase(Locale.ROOT)
                        .replaceAll("[^\\p{L}\\p{N}]", "");      // Groß/klein, Leerzeichen, Satzzeichen fallen weg
                // Keys under ten letters and digits are never counted, so short fillers such as
                // "oh oh" are never marked as chorus.
                if (keys[k].length() >= 10) counts.merge(keys[k], 1, Integer::sum);
            }
            for (int k = 0; k < keys.length; k++) {
                chorus[k] = keys[k].length() >= 10 && counts.getOrDefault(keys[k], 0) >= 2;
            }
            this.chorus = chorus;
        }
        // An index outside the lines returns false instead of throwing.
        return index >= 0 && index < chorus.length && chorus[index];
    }

    /** Startzeiten aller nicht leeren Zeilen. */
    public List<Long> starts() {
        List<Long> out = new ArrayList<>();
        for (Line line : lines) if (!line.blank()) out.add(line.start());
        return out;
    }

    public boolean any() {
        for (Line line : lines) if (!line.blank()) return true;
        return false;
    }

    /** Die Zeile zum Zeitpunkt oder -1, auch zwischen Zeilenende und nächster Zeile. */
    public int lineAt(long at) {
        int found = -1;
        // Lines are sorted by start, so the scan stops at the first line that starts later.
        for (int k = 0; k < lines.size() && at >= lines.get(k).start(); k++) found = k;
        // Between the end of a line and the start of the next one nothing is shown.
        if (found >= 0 && at >= lines.get(found).end()) return -1;
        return found;
    }

    /** Die nächste zu singende Zeile nach der gezeigten, oder -1. */
    public int next(int after) {
        for (int k = Math.max(0, after + 1); k < lines.size(); k++) if (!lines.get(k).blank()) return k;
        return -1;
    }

    /** Wie lange eine Zeile nach dem Gesungenen höchstens noch stehen bleibt. */
    static final long STAYS_MS = 6_000;

    /** Geschätzte Singdauer: mindestens je Zeile, sonst je Buchstabe. */
    static final long LINE_MIN_MS = 900, LETTER_MS = 80;

    /** Höchstens so viele Zeichen je Stück in langen japanischen Läufen. */
    static final int PIECE = 4;

    /** {@code [mm:ss.xx]} und das vereinfachte {@code [mm:ss]}. */
    private static final Pattern TIME = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    /**
     * Wort-Zeitstempel nach Enhanced LRC: {@code <03:33.22>An<03:33.56>dere<03:34.37>},
     * an den Start jedes Wortes. Das Ende ergibt sich aus dem nächsten Start, fehlt die
     * Angabe, so wird die Zeit der Zeile nach Länge auf die Wörter verteilt.
     */
    private static final Pattern WORD_TIME = Pattern.compile("<(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?>");

    /** Metaangaben wie {@code [offset:-500]}, das alle Zeiten einer Quelle verschiebt. */
    private static final Pattern TAG = Pattern.compile("^\\[([a-zA-Z]+):(.*)]\\s*$");

    public static Lyrics parse(String lrc, long lengthMs) {
        if (lrc == null || lrc.isBlank()) return NONE;
        long offset = 0;
        List<long[]> stamps = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String row : lrc.split("\\r?\\n")) {
            var s = row.strip();
            var tag = TAG.matcher(s);
            // A tag such as "[ar:Name]" matches TAG too, but a time stamp like "[01:02]" would
            // also match, so lines that begin with a time are excluded here.
            if (tag.matches() && !TIME.matcher(s).lookingAt()) {        // Metaangabe, keine Zeitangabe
                if (tag.group(1).equalsIgnoreCase("offset")) try {
                    // A leading plus sign is removed before parsing; an unparsable offset falls
                    // back to 0 instead of failing the whole text.
                    offset = Long.parseLong(tag.group(2).trim().replace("+", ""));
                } catch (NumberFormatException ignored) {
                    offset = 0;
                }
                continue;
            }
            var m = TIME.matcher(s);
            List<Long> times = new ArrayList<>();
            int cut = 0;
            // Mehrere Stempel direkt hintereinander am Zeilenanfang teilen sich denselben Text.
            while (m.find() && m.start() == cut) {
                times.add(millis(m.group(1), m.group(2), m.group(3)));
                cut = m.end();
            }
            if (times.isEmpty()) continue;      // ohne Zeitstempel keine Zeile
            String text = LyricText.clean(s.substring(cut)).strip();
            for (long time : times) {
                // The stamp stores its index into texts, so after sorting by time each line still
                // finds its own text.
                stamps.add(new long[]{time, texts.size()});
                texts.add(text);
            }
        }
        if (stamps.isEmpty()) return NONE;
        // The sort is stable, so lines with equal times keep their order in the file.
        stamps.sort((a, b) -> Long.compare(a[0], b[0]));
        List<Line> result = new ArrayList<>();
        for (int i = 0; i < stamps.size(); i++) {
            // The offset is subtracted, so a positive offset moves lines earlier; times are
            // clamped at 0.
            long start = Math.max(0, stamps.get(i)[0] - offset);
            long end = i + 1 < stamps.size() ? Math.max(0, stamps.get(i + 1)[0] - offset)
                    : lengthMs > start ? lengthMs : start + STAYS_MS;
            result.add(line(start, end, texts.get((int) stamps.get(i)[1]), offset));
        }
        return new Lyrics(result);
    }

    /**
     * Baut eine Zeile; Wortzeiten aus Enhanced LRC, sonst nach Wortlänge geschätzt.
     */
    static Line line(long start, long end, String text, long offset) {
        // At least 1 ms, so the 92 percent cap below never becomes zero or negative.
        long hold = Math.max(1, end - start);
        List<Long> stamps = new ArrayList<>();
        StringBuilder clean = new StringBuilder();       // Text ohne Wort-Zeitstempel
        List<Integer> marks = new ArrayList<>();         // Position jedes Stempels im Text
        Matcher wt = WORD_TIME.matcher(text);
        int at = 0;
        while (wt.find()) {
            clean.append(text, at, wt.start());
            marks.add(clean.length());
            stamps.add(Math.max(0, millis(wt.group(1), wt.group(2), wt.group(3)) - offset));
            at = wt.end();
        }
        clean.append(text.substring(at));
        String line = clean.toString().replaceAll("\\s+", " ").strip();
        // With word stamps the unnormalised text is kept so the positions in marks stay valid;
        // edges are stripped afterwards.
        if (!stamps.isEmpty()) line = clean.toString();
        List<int[]> pieces = spans(line);
        if (pieces.isEmpty()) return new Line(start, start, end, "", List.of());
        int total = 0;
        for (int[] piece : pieces) total += weight(line, piece);
        // Example: 3 words with 4 letters each weigh 3 * 6 = 18, so 1440 ms, at most 92 percent of
        // the line's time.
        long sung = Math.min(Math.max(LINE_MIN_MS, total * LETTER_MS), hold * 92 / 100);
        List<Word> words = new ArrayList<>();
        long cursor = start;
        for (int k = 0; k < pieces.size(); k++) {
            int[] piece = pieces.get(k);
            long clock = cursor;
            // Each word gets its share of the sung time by weight; integer division may leave a
            // few ms unused at the end.
            long len = sung * weight(line, piece) / total;
            // With stamps a word starts at the last stamp at or before its position; words without
            // one follow the previous word.
            if (!stamps.isEmpty()) clock = markBefore(marks, stamps, piece[0], clock);
            words.add(new Word(line.substring(piece[0], piece[1]), clock, clock + len, piece[0], piece[1]));
            cursor = clock + len;
        }
        if (!stamps.isEmpty()) for (int k = 0; k + 1 < words.size(); k++) {
            Word w = words.get(k);               // Wort endet, wo das nächste beginnt
            // Every word ends at least 1 ms after its start, even if the next stamp is equal or
            // earlier.
            long stretch = Math.max(w.start() + 1, words.get(k + 1).start());
            words.set(k, new Word(w.text(), w.start(), stretch, w.from(), w.to()));
        }
        if (!stamps.isEmpty()) {
            String withoutEdges = line.strip();
            // Leading whitespace is removed, so all word positions are shifted by the same amount
            // to match the stripped text.
            int edge = line.indexOf(withoutEdges);
            if (edge > 0 || withoutEdges.length() != line.length()) {
                List<Word> shifted = new ArrayList<>();
                for (Word w : words) shifted.add(new Word(w.text(), w.start(), w.end(), w.from() - edge, w.to() - edge));
                words = shifted;
                line = withoutEdges;
            }
        }
        // pieces is not empty here, so there is always a last word.
        long sang = words.get(words.size() - 1).end();
        // The line stays up at most STAYS_MS after singing but never past the next line's start,
        // though never ending before the sung part.
        long ended = Math.min(end, sang + STAYS_MS);
        return new Line(start, sang, Math.max(ended, sang), line, words);
    }

    /** Zeit des letzten Stempels bis zu dieser Position, sonst der Ersatzwert. */
    private static long markBefore(List<Integer> marks, List<Long> stamps, int from, long fallback) {
        long clock = fallback;
        for (int m = 0; m < marks.size(); m++) if (marks.get(m) <= from) clock = stamps.get(m);
        return clock;
    }

    /**
     * Zerlegt die Zeile in angezeigte Wörter: an Leerzeichen, japanischer Text zusätzlich in Stücke.
     */
    static List<int[]> spans(String line) {
        var words = new ArrayList<int[]>();
        for (int i = 0; i < line.length(); ) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            int from = i;
            while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
            if (i > from) pieces(line, from, i, words);
        }
        return words;
    }

    /** Zerlegt ein Wort mit japanischen Zeichen an Schriftwechseln und Satzzeichen, lange Läufe nach PIECE Zeichen. */
    private static void pieces(String line, int from, int to, List<int[]> out) {
        boolean echt = false;
        // Words of two characters or fewer, or without Japanese characters, stay whole.
        for (int k = from; k < to; k++) echt |= Ink.spaceless(line.charAt(k));
        if (!echt || to - from <= 2) {
            out.add(new int[]{from, to});               // Latein, Zahlen: ein Wort
            return;
        }
        int start = from;
        int run = 0;     // Zeichen seit dem letzten Schnitt, ohne Satzzeichen und Surrogat-Hälften
        for (int k = from; k < to; k++) {
            char c = line.charAt(k);
            boolean stands = Ink.pause(c);
            // A cut never lands before punctuation or inside a surrogate pair.
            if (k > start && !stands && !Character.isLowSurrogate(c)) {
                char before = line.charAt(k - 1);
                boolean break_ = (Ink.kanji(c) || Ink.katakana(c) && c != 'ー') && Ink.hiragana(before) // Kanji/Katakana nach Hiragana
                        || Ink.spaceless(c) != Ink.spaceless(before)    // Wechsel zwischen Japanisch und Latein
                        || Ink.pause(before)                            // nach einem Satzzeichen
                        || c == '「' || c == '『';                       // vor einer öffnenden Klammer
                // Long runs are cut after PIECE characters, but never before a small kana or
                // long-vowel mark, which belong to the sign before them.
                if (break_ || run >= PIECE && Ink.spaceless(c) && !Ink.holds(c)) {
                    out.add(new int[]{start, k});
                    start = k;
                    run = 0;
                }
            }
            if (!Character.isLowSurrogate(c) && !stands) run++;
        }
        if (to > start) out.add(new int[]{start, to});
    }

    /** Schriftsystem-Klassen per Unicode-Block. */
    static final class Ink {
        private Ink() {}

        static boolean hiragana(char c) {
            return c >= '\u3040' && c <= '\u309f';
        }

        static boolean katakana(char c) {
            return c >= '\u30a0' && c <= '\u30ff' || c >= '\u31f0' && c <= '\u31ff' || c >= '\uFF66' && c <= '\uFF9f';
        }

        static boolean kanji(char c) {
            return c >= '\u4e00' && c <= '\u9fff' || c >= '\u3400' && c <= '\u4dbf'
                    || c == '\u3005' || c >= '\ud840' && c <= '\ud8bf' || Character.isLowSurrogate(c);
        }

        /** Kleine Kana und Langvokalstrich: davor wird ein langer Lauf nicht geschnitten. */
        static boolean holds(char c) {
            return c == 'ー' || "ぁぃぅぇぉっゃゅょゎァィゥェォッャュョヮヵヶ".indexOf(c) >= 0;
        }

        /** Japanische Satzzeichen und schließende Klammern. */
        static boolean pause(char c) {
            return c == '、' || c == '。' || c == '！' || c == '？' || c == '，' || c == '…' || c == '」' || c == '』';
        }

        static boolean spaceless(char c) {
            return hiragana(c) || katakana(c) || kanji(c)
                    || c >= '\u3000' && c <= '\u303f' || c >= '\uFF01' && c <= '\uFF60';
        }
    }

    private static int weight(String line, int[] bereich) {
        int letters = 0;
        for (int k = bereich[0]; k < bereich[1]; k++) if (Character.isLetterOrDigit(line.charAt(k))) letters++;
        // The constant 2 gives every word a base weight, so punctuation-only pieces still get time
        // and total is never zero.
        return letters + 2;
    }

    private static long millis(String min, String sec, String frac) {
        long m = Long.parseLong(min) * 60_000L + Long.parseLong(sec) * 1_000L;
        if (frac == null) return m;
        // Fractions are read as thousandths: ".5" becomes 500 ms, ".05" 50 ms and ".123" 123 ms.
        return m + Long.parseLong((frac + "00").substring(0, 3));
    }
}
