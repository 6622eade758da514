/*
 * Renders lyric text into an ARGB image of anti-aliased ink with a coloured glow, and records
 * where each word and each row lies in that image. paint breaks the word spans into at most three
 * balanced rows through rows and evenRows. ink then gives every code point the main font, a
 * fallback found by fallback and search, or a pixel glyph drawn by Pixels, and layout turns each
 * row of that set text into a TextLayout. The rows are drawn white on black at SCALE times the
 * size, thinned for script hands, averaged down to fine pixels, then widened, box-blurred and
 * tinted. Installed family names and found fallbacks sit in static volatile fields and concurrent
 * maps shared by all calls, and devFonts sets how ink treats characters the main font lacks.
 */
package de.alvera.preiswaechter.music;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GraphicAttribute;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

/** Malt Liedtext mit einer Schrift des PCs (Handschrift oder klar) als ARGB-Bild mit Glühen. */
public final class LyricInk {

    /** Gemalt wird in dreifacher Größe, danach auf Feinpixel gemittelt. */
    private static final int SCALE = 3;
    /**
     * Lower-cased installed family names, filled lazily by font(). It stays null until that first
     * call and is empty if the environment could not be read, in which case has() asks a Font
     * directly.
     */
    private static volatile Set<String> families;

    /**
     * Each hand carries a label, an upright flag and families that font() tries in order. The flag
     * also picks the CLEAR or SCRIPT fallback lists, the fallback size factor, the shear, and
     * whether paint erodes the ink.
     */
    public enum Hand {
        SCRIPT("Handschrift", false, "Segoe Script", "Ink Free", "Gabriola", "Lucida Handwriting",
                "Bradley Hand", "Noteworthy", "Snell Roundhand"),
        CLEAR("Klar", true, "Segoe UI Light", "Segoe UI Semilight", "Calibri Light", "Segoe UI",
                "Helvetica Neue", "Avenir Next");

        private final String label;
        private final boolean upright;
        private final String[] fonts;

        Hand(String label, boolean upright, String... fonts) {
            this.label = label;
            this.upright = upright;
            this.fonts = fonts;
        }

        public String label() {
            return label;
        }

        /**
         * Matches the constant name case-insensitively; any unmatched name, null included, yields
         * SCRIPT rather than an error.
         */
        public static Hand of(String name) {
            for (Hand hand : values()) {
                if (hand.name().equalsIgnoreCase(name)) {
                    return hand;
                }
            }
            return SCRIPT;
        }
    }

    /**
     * Each tint holds an ink colour for the core and a glow colour, both as 0xRRGGBB; paint
     * unpacks them with shifts and masks.
     */
    public enum Tint {
        MOON("Mondlicht", 0xF7F2FF, 0xB98CFF),
        GOLD("Gold", 0xFFF3D6, 0xFFAE42),
        ROSE("Rosé", 0xFFEAF3, 0xFF6FB0),
        ICE("Eisblau", 0xEDFBFF, 0x5CCBFF),
        MINT("Mint", 0xECFFF6, 0x45D99A),
        EMBER("Glut", 0xFFEEDC, 0xFF5A1F);

        private final String label;
        private final int ink;
        private final int glow;

        Tint(String label, int ink, int glow) {
            this.label = label;
            this.ink = ink;
            this.glow = glow;
        }

        public String label() {
            return label;
        }

        public int ink() {
            return ink;
        }

        public int glow() {
            return glow;
        }

        /**
         * Same lookup as Hand.of; any unmatched name falls back to MOON.
         */
        public static Tint of(String name) {
            for (Tint tint : values()) {
                if (tint.name().equalsIgnoreCase(name)) {
                    return tint;
                }
            }
            return MOON;
        }
    }

    /** Das gemalte Bild in Feinpixeln.
     *  {@code wordFrom}/{@code wordTo}/{@code wordRow} legen jedes Wort auf seine Reihe,
     *  {@code bandTop}/{@code bandBottom} grenzen die Reihen voneinander ab. */
    public record Painted(int width, int height, int[] argb, int em, int[] wordFrom, int[] wordTo,
                          int[] wordRow, int[] bandTop, int[] bandBottom) {

        /** Wie viele Reihen dieses Bild trägt. */
        public int rows() {
            // bandTop has one entry per wrapped row, so this is the row count produced by paint.
            return bandTop.length;
        }
    }

    /**
     * Only static members are used; the class is never instantiated.
     */
    private LyricInk() {
    }

    /** Bricht die Wörter ({@code words}, Zeichenbereiche in {@code text}) in Reihen, malt sie mit
     *  Glühen und merkt sich je Wort seine Lage im Bild.
     *
     *  @param em     Schriftgröße
     *  @param width  Breite, ab der in mehrere Reihen gebrochen wird */
    public static Painted paint(String text, List<int[]> words, Hand hand, Tint tint, int em, int width) {
        // All geometry up to the downsampling step is in these large pixels, for example em 20
        // gives a 60-pixel font.
        int px = em * SCALE;
        Font base = font(hand, px);
        FontRenderContext ctx = new FontRenderContext(null, true, true);
        // An empty text becomes one space and an empty word list becomes one span over the whole
        // text, so rows() and the layouts always have at least one span to work on.
        String t = text.isEmpty() ? " " : text;
        List<int[]> ws = words.isEmpty() ? List.of(new int[] { 0, t.length() }) : words;
        // Each entry is a [firstWord, afterLastWord) pair of indexes into ws, one pair per row.
        int[][] wrap = rows(t, ws, width);
        // Positions in the set text can differ from input positions, because dropped characters
        // vanish and a surrogate pair shrinks to a one-char placeholder; it.at() converts between
        // them.
        Inked it = ink(t, base, hand);

        // With px 60 the padding is 24 horizontally and 18 vertically, baselines are 75 apart, and
        // each later row starts 54 further right, which gives a staircase.
        int padX = Math.round(px * 0.4f);
        int padY = Math.round(px * 0.3f);
        float lead = px * 1.25f;
        float slant = px * 0.9f;

        TextLayout[] lines = new TextLayout[wrap.length];
        int[] begin = new int[wrap.length];
        float[] lineX = new float[wrap.length];
        float[] lineY = new float[wrap.length];
        float[] inkTop = new float[wrap.length];
        float[] inkBot = new float[wrap.length];
        float contentRight = 0;
        float top = Float.MAX_VALUE;
        float bot = -Float.MAX_VALUE;
        for (int line = 0; line < wrap.length; line++) {
            // first and after are set-text positions of the row's first span start and last span
            // end. The max keeps after from preceding first, which would make substring throw in
            // layout.
            int first = it.at(ws.get(wrap[line][0])[0]);
            int after = Math.max(first, it.at(ws.get(wrap[line][1] - 1)[1]));
            begin[line] = first;
            lines[line] = layout(it, first, after, base, ctx);
            // Bounds are relative to the baseline origin, so their y is negative above the
            // baseline.
            var b = lines[line].getBounds();
            // Ink that reaches left of the layout origin has a negative x, and subtracting it
            // keeps that ink inside the left padding.
            lineX[line] = padX + line * slant - (float) Math.min(0, b.getX());
            lineY[line] = line * lead;
            inkTop[line] = lineY[line] + (float) b.getY();
            inkBot[line] = lineY[line] + (float) b.getMaxY();
            // Taking the larger of the ink edge and the advance makes room for both overhanging
            // strokes and trailing spaces.
            contentRight = Math.max(contentRight, lineX[line] + (float) Math.max(b.getMaxX(), lines[line].getAdvance()));
            top = Math.min(top, inkTop[line]);
            bot = Math.max(bot, inkBot[line]);
        }
        // shift moves the highest ink of all rows to padY below the top edge. For example, a first
        // row with bounds y of -50 gives top -50 and shift 68 when padY is 18.
        float shift = padY - top;
        // Rounding width and height up to a multiple of SCALE lets the downsampling below cover
        // whole cells with no remainder.
        int w = up((int) Math.ceil(contentRight + padX));
        int h = up((int) Math.ceil(bot - top + padY * 2));

        // A fresh gray image starts black, so after drawing in white each byte is the ink coverage
        // from 0 to 255.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setColor(Color.WHITE);
        for (int line = 0; line < lines.length; line++) {
            lines[line].draw(g, lineX[line], lineY[line] + shift);
        }
        g.dispose();

        // The mask turns signed bytes into 0..255, read row-major as pixel i of the image.
        byte[] pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        int[] ink = new int[w * h];
        for (int i = 0; i < ink.length; i++) {
            ink[i] = pixels[i] & 0xFF;
        }
        // Handschrift wird vor dem Verkleinern etwas verschlankt.
        if (!hand.upright) {
            // The erosion radius grows with size: px 60 gives 1, px 300 gives 3.
            ink = erode(ink, w, h, Math.max(1, Math.round(px / 100.0f)));
        }

        // Feinpixel = SCALE * SCALE Bildpixel gemittelt.
        int cols = w / SCALE;
        // Exact division, since w and h were rounded to multiples of SCALE.
        int rows = h / SCALE;
        int[] cells = new int[cols * rows];
        for (int ry = 0; ry < rows; ry++) {
            for (int cx = 0; cx < cols; cx++) {
                // Each cell averages SCALE×SCALE coverage values and brightens the average by 5/4,
                // so 128 becomes 160 and 220, which would be 275, is capped at 255.
                int sum = 0;
                for (int yy = 0; yy < SCALE; yy++) {
                    // Index of the first large pixel in the yy-th image row of this cell.
                    int row = (ry * SCALE + yy) * w + cx * SCALE;
                    for (int xx = 0; xx < SCALE; xx++) {
                        sum += ink[row + xx];
                    }
                }
                // Um 5/4 aufgehellt, bei 255 gekappt.
                cells[ry * cols + cx] = Math.min(255, (sum / (SCALE * SCALE)) * 5 / 4);
            }
        }
        // The glow source is the ink widened by one fine pixel, then box-blurred twice with radius
        // em/7, at least 2. For example, em 21 gives radius 3 and a 7-wide window; two box passes
        // fall off more smoothly than one.
        int[] fill = dilate(cells, cols, rows, 1);
        int blur = Math.max(2, em / 7);
        int[] glow = blur(blur(fill, cols, rows, blur), cols, rows, blur);

        // Cells skipped below keep 0 and stay fully transparent.
        int[] argb = new int[cols * rows];
        int ir = tint.ink >> 16 & 0xFF, ig = tint.ink >> 8 & 0xFF, ib = tint.ink & 0xFF;
        int gr = tint.glow >> 16 & 0xFF, gg = tint.glow >> 8 & 0xFF, gb = tint.glow & 0xFF;
        for (int i = 0; i < argb.length; i++) {
            float core = cells[i] / 255f;
            // The glow contributes at 55 percent of its blurred value, capped at full.
            float bloom = Math.min(1f, (glow[i] / 255f) * 0.55f);
            // Core over glow: with core 0.5 and bloom 0.4 the alpha is 0.5 + 0.4 × 0.5 = 0.7.
            float a = core + bloom * (1 - core);
            // Near-zero alpha is left transparent, which also avoids dividing by a tiny a.
            if (a <= 0.003f) {
                continue;
            }
            // The colour is un-premultiplied: the ink and glow weights sum to a, so dividing by a
            // keeps each channel within 0..255. With core 0.5, wGlow 0.2 and a 0.7, ink weighs 5/7
            // and glow 2/7.
            float wGlow = bloom * (1 - core);
            int r = Math.round((ir * core + gr * wGlow) / a);
            int gv = Math.round((ig * core + gg * wGlow) / a);
            int b = Math.round((ib * core + gb * wGlow) / a);
            argb[i] = (Math.round(a * 255) << 24) | (r << 16) | (gv << 8) | b;
        }
        // These arrays are sized by the caller's words, so they are empty for an empty list even
        // though ws held one synthetic span.
        int[] from = new int[words.size()];
        int[] to = new int[words.size()];
        int[] onRow = new int[words.size()];
        for (int line = 0; line < wrap.length; line++) {
            int start = begin[line];
            // tail is the row's character count; clamping s and e into 0..tail with e ≥ s keeps
            // the highlight offsets valid for this layout.
            int tail = lines[line].getCharacterCount();
            for (int index = wrap[line][0]; index < wrap[line][1] && index < words.size(); index++) {
                int s = Math.max(0, Math.min(tail, it.at(words.get(index)[0]) - start));
                int e = Math.max(s, Math.min(tail, it.at(words.get(index)[1]) - start));
                // The logical highlight spans the word's advance. Adding lineX and dividing by
                // SCALE gives fine-pixel columns, for example lineX 24 with a band from 30 to 150
                // gives from 18 and to 58.
                var band = lines[line].getLogicalHighlightShape(s, e).getBounds2D();
                from[index] = Math.round((lineX[line] + (float) band.getMinX()) / (float) SCALE);
                to[index] = Math.round((lineX[line] + (float) band.getMaxX()) / (float) SCALE);
                onRow[index] = line;
            }
        }
        // Die Mitte zwischen zwei Reihen wird Grenze; die äußeren Reihen reichen bis zum Bildrand.
        int[] bandTop = new int[wrap.length];
        int[] bandBottom = new int[wrap.length];
        for (int line = 0; line < wrap.length; line++) {
            // Each cut lies halfway between the previous row's lowest ink and this row's highest
            // ink, moved by shift. For example, 20 and 40 with shift 68 give 98 large pixels,
            // which is fine row 33; the outer cuts use 0 and h.
            float cutTop = line == 0 ? 0 : (inkBot[line - 1] + inkTop[line]) / 2f + shift;
            float cutBot = line == wrap.length - 1 ? h : (inkBot[line] + inkTop[line + 1]) / 2f + shift;
            bandTop[line] = Math.max(0, Math.round(cutTop / SCALE));
            bandBottom[line] = Math.min(rows, Math.round(cutBot / SCALE));
        }
        return new Painted(cols, rows, argb, em, from, to, onRow, bandTop, bandBottom);
    }

    /** Bricht eine Liste von Zeichen-Abschnitten in Reihen (höchstens 3), gleichmäßig verteilt.
     *  Breite Zeichen zählen doppelt. Rückgabe {@code [from,to)} als Indizes in {@code spans}. */
    static int[][] rows(List<int[]> spans, int width) {
        // With a null text every character counts as width 1.
        return rows(null, spans, width);
    }

    /** Wie oben, mit den Zeichen von {@code text} für die Breiten. */
    static int[][] rows(String text, List<int[]> spans, int width) {
        // spans must be non-empty and ordered, since the last span's end is taken as the total
        // length.
        int end = spans.get(spans.size() - 1)[1];
        // Each span's ends become cumulative widths, with indexes clamped to the last entry of the
        // table.
        int[] at = widths(text, end);
        List<int[]> scaled = new ArrayList<>(spans.size());
        for (int[] span : spans) {
            scaled.add(new int[] { at[Math.min(span[0], at.length - 1)], at[Math.min(span[1], at.length - 1)] });
        }
        return evenRows(scaled, width);
    }

    /** Aufsummierte Zeichenbreiten bis {@code end}; breite Zeichen zählen doppelt. */
    private static int[] widths(String text, int end) {
        // at[i] is the width of the first i characters, so one narrow char followed by one wide
        // char gives [0, 1, 3].
        int[] at = new int[end + 1];
        for (int i = 0; i < end; i++) {
            boolean wide = text != null && i < text.length() && wide(text.charAt(i));
            at[i + 1] = at[i] + (wide ? 2 : 1);
        }
        return at;
    }

    /**
     * Characters within these ranges count as width 2 in widths().
     */
    static boolean wide(char ch) {
        return ch >= 0x1100 && ch <= 0x11FF || ch >= 0x2E80 && ch <= 0xA4CF
                || ch >= 0xAC00 && ch <= 0xD7AF || ch >= 0xF900 && ch <= 0xFAFF
                || ch >= 0xFF01 && ch <= 0xFF60 || ch >= 0xD840 && ch <= 0xD8BF;
    }

    private static int[][] evenRows(List<int[]> scaled, int width) {
        int total = scaled.get(scaled.size() - 1)[1] - scaled.get(0)[0];
        // Rows: 1 if everything fits the width or there is a single span, 2 if it fits 2.5 widths
        // or there are only two spans, else 3. With width 20, totals 18, 45 and 60 give 1, 2 and 3
        // rows.
        int n = total <= width || scaled.size() < 2 ? 1 : total <= width * 5 / 2 || scaled.size() < 3 ? 2 : 3;
        int[][] wrap = new int[n][];
        int start = 0;
        for (int line = 0; line < n; line++) {
            if (line == n - 1) {
                wrap[line] = new int[] { start, scaled.size() };
                break;
            }
            int left = scaled.get(scaled.size() - 1)[1] - scaled.get(start)[0];
            // target is where an even split would start the next row. For example, a total of 60
            // split into three rows from the start gives 20.
            int target = scaled.get(start)[0] + left / (n - line);
            int split = start + 1;
            int best = Integer.MAX_VALUE;
            // The upper bound leaves at least one span for each remaining row, and the span whose
            // start is nearest the target wins, the earlier one on ties.
            for (int i = start + 1; i <= scaled.size() - (n - line); i++) {
                int offby = Math.abs(scaled.get(i)[0] - target);
                if (offby < best) {
                    best = offby;
                    split = i;
                }
            }
            wrap[line] = new int[] { start, split };
            start = split;
        }
        return wrap;
    }

    /** Auf ein Vielfaches von {@link #SCALE} aufgerundet. */
    private static int up(int value) {
        // With SCALE 3: 7 becomes 9, 9 stays 9 and 0 stays 0.
        return ((value + SCALE - 1) / SCALE) * SCALE;
    }

    /**
     * preferred() combines these lists, ordered by the code point's script and by hand.
     */
    private static final String[] EAST_SCRIPT = { "UD Digi Kyokasho N-B", "Yu Gothic Medium",
            "Yu Gothic UI Semibold", "Yu Gothic", "Meiryo", "MS PGothic", "Microsoft YaHei",
            "Microsoft JhengHei", "SimSun", "Hiragino Sans", "Hiragino Kaku Gothic ProN", "PingFang SC" };
    private static final String[] EAST_CLEAR = { "Yu Gothic UI Light", "Yu Gothic UI Semilight",
            "Yu Gothic Light", "Yu Gothic UI", "Meiryo UI", "Microsoft YaHei UI Light",
            "Microsoft YaHei", "Microsoft JhengHei", "MS PGothic", "SimSun", "Hiragino Sans",
            "Hiragino Kaku Gothic ProN", "PingFang SC" };
    private static final String[] KOREAN_SCRIPT = { "Malgun Gothic", "Gulim", "Batang", "Apple SD Gothic Neo",
            "AppleGothic" };
    private static final String[] KOREAN_CLEAR = { "Malgun Gothic Semilight", "Malgun Gothic", "Gulim",
            "Apple SD Gothic Neo", "AppleGothic" };
    /**
     * Upright-hand fallbacks are sized at 0.84 of the size, script ones at 0.9. The shear moves
     * points above the baseline rightwards, leaning script fallbacks and slanted pixel glyphs.
     */
    static final float EAST_SIZE = 0.84f;
    static final double EAST_LEAN = -0.13;

    /** Ersatzschriften je Familie, Hand und Größe. */
    private static final Map<String, Font> FALLBACKS = new ConcurrentHashMap<>();
    /** Emoji- und Zeichenschriften. */
    private static final String[] SIGNS = { "Segoe UI Emoji", "Segoe UI Symbol", "Segoe UI", "Arial Unicode MS",
            "Apple Symbols" };
    /**
     * Families tried for scripts other than Han, kana, bopomofo and Hangul, placed before or after
     * SIGNS depending on whether the character is a symbol.
     */
    private static final String[] OTHER_SCRIPT = { "Segoe Print", "Gabriola", "Segoe UI", "Nirmala UI",
            "Leelawadee UI", "Ebrima", "Gadugi", "Myanmar Text", "Sylfaen", "Segoe UI Historic",
            "Segoe UI Symbol", "Arial Unicode MS", "Arial", "Tahoma", "Helvetica Neue", "Geeza Pro",
            "Arial Hebrew", "Thonburi", "Kohinoor Devanagari" };
    private static final String[] OTHER_CLEAR = { "Segoe UI Light", "Segoe UI Semilight", "Segoe UI",
            "Nirmala UI", "Leelawadee UI", "Ebrima", "Gadugi", "Myanmar Text", "Sylfaen", "Segoe UI Historic",
            "Segoe UI Symbol", "Arial Unicode MS", "Arial", "Tahoma", "Helvetica Neue", "Geeza Pro",
            "Arial Hebrew", "Thonburi", "Kohinoor Devanagari" };
    /** Bildschriften (Wingdings/Webdings …) werden bei der Suche übergangen. */
    private static final Pattern PICTURE_FONTS = Pattern.compile(
            "(?i).*(wingdings|webdings|marlett|mdl2|fluent icons|holomdl|mt extra|dings).*|symbol");
    /** Welche Schrift je Unicode-Block gefunden wurde, damit nicht für jedes Zeichen neu gesucht wird. */
    private static final Map<Character.UnicodeBlock, String> FOUND = new ConcurrentHashMap<>();
    /** Zeichen, die keine Schrift dieses PCs kann, werden nicht wieder gesucht. */
    private static final Set<Integer> NOWHERE = ConcurrentHashMap.newKeySet();
    /** Je Schlüssel nur eine Zeile ins Log. */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();
    /**
     * Every family name, sorted case-insensitively; read once by allFamilies() for the last-resort
     * search.
     */
    private static volatile String[] allFamilies;
    /** 0: Ersatzschriften suchen, 1: fehlende Zeichen ohne Ersatzschrift, 2: keine Ersatzschriften. */
    private static volatile int devFonts;

    /** Der gesetzte Text: Stelle je Eingabezeichen, Schrift oder Bild je gesetztem Zeichen. */
    record Inked(String text, int[] from, Font[] fonts, GraphicAttribute[] pictures) {
        /**
         * Clamps out-of-range indexes to the first or last entry. from has text.length()+1
         * entries, so at(text.length()) gives the set text's length.
         */
        int at(int index) {
            return from[Math.max(0, Math.min(index, from.length - 1))];
        }
    }

    /** Stellt ein, wie mit fehlenden Zeichen umgegangen wird: "ohne" sucht keine Ersatzschrift,
     *  "alt" lässt alles der Hauptschrift. */
    public static void devFonts(String value) {
        // Any other value, an empty one included, selects mode 0.
        devFonts = switch (value.strip().toLowerCase(Locale.ROOT)) {
            case "ohne" -> 1;
            case "alt" -> 2;
            default -> 0;
        };
    }

    /**
     * Current mode as set by devFonts(String), 0 until then.
     */
    public static int devFonts() {
        return devFonts;
    }

    /** Setzt den Text: jedes Zeichen, das die Hauptschrift nicht kann, bekommt eine Ersatzschrift,
     *  sonst ein Unifont-Bild; ohne beides wird es weggelassen. */
    static Inked ink(String text, Font base, Hand hand) {
        // In paint this is the size already multiplied by SCALE.
        int px = base.getSize();
        // The volatile mode is read once, so one call uses one mode throughout.
        int dev = devFonts;
        Font[] fonts = new Font[text.length()];
        // Marks the first index of a code point that keeps the base font; only first indexes are
        // set or read.
        boolean[] block = new boolean[text.length()];
        TreeSet<Integer> missing = new TreeSet<>();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            // Whitespace, characters the base font can display, and every character in mode 2 stay
            // with the base font.
            if (Character.isWhitespace(cp) || base.canDisplay(cp) || dev == 2) {
                block[i] = true;
            } else {
                // Mode 1 skips the font search, so every non-displayable character goes straight
                // to the pixel-glyph lookup.
                fonts[i] = dev == 1 ? null : fallback(cp, hand, px);
                if (fonts[i] == null) {
                    missing.add(cp);
                }
            }
            i += Character.charCount(cp);
        }
        // UnifontGlyphs.find is called once with all missing code points, in ascending order, and
        // not at all when none are missing.
        Map<Integer, UnifontGlyphs.Glyph> pixel = missing.isEmpty()
                ? Map.of() : UnifontGlyphs.find(missing);

        StringBuilder out = new StringBuilder(text.length());
        int[] from = new int[text.length() + 1];
        List<Font> outFonts = new ArrayList<>();
        List<GraphicAttribute> outPixels = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            from[i] = out.length();
            UnifontGlyphs.Glyph pic = pixel.get(cp);
            // The character has neither the base font nor a fallback, so it becomes a pixel
            // picture or is dropped.
            if (!block[i] && fonts[i] == null) {
                if (pic != null) {
                    // Platzhalterzeichen, an dessen Stelle das Pixelbild gemalt wird.
                    out.append('￼');
                    // The single placeholder char gets a null font and a picture entry, keeping
                    // both lists parallel to out.
                    outFonts.add(null);
                    outPixels.add(new Pixels(pic, px, !hand.upright));
                } else {
                    // A dropped character emits nothing, so its from entry equals the next one;
                    // the log line appears once per code point.
                    tell("ohne" + cp, "Liedtext: kein Bild für U+"
                            + Integer.toHexString(cp).toUpperCase(Locale.ROOT) + " ("
                            + Character.UnicodeBlock.of(cp) + "), weggelassen");
                }
            } else {
                out.appendCodePoint(cp);
                // One font entry per UTF-16 unit, so both halves of a surrogate pair carry the
                // same font.
                for (int k = 0; k < Character.charCount(cp); k++) {
                    outFonts.add(fonts[i]);
                    outPixels.add(null);
                }
            }
            // The second unit of a pair maps to the position after the emitted text. For example,
            // a pair at input 4 copied to out 4 gives from[5] = 6, or 5 when it became a
            // placeholder.
            for (int k = 1; k < next - i; k++) {
                from[i + k] = out.length();
            }
            i = next;
        }
        from[text.length()] = out.length();
        // The log names only the first key the map yields, and the key includes its block, so
        // later calls with a picture from the same block stay quiet.
        if (!pixel.isEmpty()) {
            tell("bild" + Character.UnicodeBlock.of(pixel.keySet().iterator().next()),
                    "Liedtext: Zeichen wie U+" + Integer.toHexString(
                            pixel.keySet().iterator().next()).toUpperCase(Locale.ROOT)
                    + " mit Minecrafts Schrift gemalt, keine Schrift dieses PCs hat sie");
        }
        // text, fonts and pictures are index-parallel over the set text.
        return new Inked(out.toString(), from, outFonts.toArray(new Font[0]),
                outPixels.toArray(new GraphicAttribute[0]));
    }

    /** Legt eine Reihe {@code [from,to)} des gesetzten Texts. Leerzeichen ohne eigene Schrift
     *  erben die ihrer Nachbarn, wenn beide Seiten dieselbe haben. */
    static TextLayout layout(Inked inked, int from, int to, Font base, FontRenderContext ctx) {
        // from and to are set-text positions, as computed by Inked.at.
        String slice = inked.text().substring(from, to);
        if (slice.isEmpty()) {
            // Eine leere Reihe bekommt ein Leerzeichen, damit sie Höhe hat.
            AttributedString empty = new AttributedString(" ");
            // Using the base font gives the empty row that font's ascent and descent.
            empty.addAttribute(TextAttribute.FONT, base);
            return new TextLayout(empty.getIterator(), ctx);
        }
        AttributedString run = new AttributedString(slice);
        // The base font covers the whole run first; per-character attributes below override it.
        run.addAttribute(TextAttribute.FONT, base);
        Font[] fonts = inked.fonts();
        for (int j = from; j < to; j++) {
            // Das Bild ersetzt sein Platzhalterzeichen.
            if (inked.pictures()[j] != null) {
                // Attribute offsets are relative to the slice, hence j - from.
                run.addAttribute(TextAttribute.CHAR_REPLACEMENT, inked.pictures()[j], j - from, j - from + 1);
                continue;
            }
            Font own = fonts[j];
            // A space without its own font takes the font shared by both nearest non-space
            // neighbours in the row, for example the fallback font between two fallback-font
            // words, and otherwise keeps the base font.
            if (own == null && Character.isWhitespace(inked.text().charAt(j))) {
                Font before = near(inked, j, from, -1);
                Font after = near(inked, j, to, 1);
                own = before != null && before.equals(after) ? before : null;
            }
            if (own != null) {
                run.addAttribute(TextAttribute.FONT, own, j - from, j - from + 1);
            }
        }
        return new TextLayout(run.getIterator(), ctx);
    }

    /** Schrift des nächsten Nicht-Leerzeichens in Richtung {@code step}, {@code null} bei einem Bild. */
    private static Font near(Inked inked, int at, int limit, int step) {
        // The walk stays within the row: back down to from inclusive, or forward up to to
        // exclusive.
        for (int k = at + step; step < 0 ? k >= limit : k < limit; k += step) {
            if (!Character.isWhitespace(inked.text().charAt(k))) {
                // Null for a picture and also for a base-font character, since its fonts entry is
                // null.
                return inked.pictures()[k] != null ? null : inked.fonts()[k];
            }
        }
        return null;
    }

    /** Sucht eine Schrift des PCs für {@code cp}, sonst {@code null}: erst die bevorzugten,
     *  dann alle übrigen, zuletzt Dialog. */
    static Font fallback(int cp, Hand hand, int size) {
        // The call loads the installed family set that has() consults; its returned font is
        // discarded.
        font(hand, size);
        // The order is the preferred families for the script, then every installed family, then
        // Dialog; each hit is logged once per script.
        for (String family : preferred(cp, hand)) {
            if (!has(family)) {
                continue;
            }
            Font candidate = sized(family, hand, size);
            if (candidate.canDisplay(cp)) {
                return told(cp, candidate);
            }
        }
        Font found = search(cp, hand, size);
        if (found != null) {
            return told(cp, found);
        }
        // Dialog is sized and sheared like every other fallback, through the same cache.
        Font dialog = sized(Font.DIALOG, hand, size);
        return dialog.canDisplay(cp) ? told(cp, dialog) : null;
    }

    /** Meldet je Schriftsystem einmal, welche Schrift es trägt. */
    private static Font told(int cp, Font font) {
        // UnicodeScript.of throws IllegalArgumentException for invalid code points, which is
        // caught so logging cannot fail the lookup.
        try {
            tell("schrift" + Character.UnicodeScript.of(cp),
                    "Liedtext: " + Character.UnicodeScript.of(cp) + " mit " + font.getFamily(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Ungültiger Codepunkt: nichts zu melden.
        }
        return font;
    }

    private static void tell(String key, String message) {
        // Set.add returns false for a key already present, so each key is logged at most once per
        // process. A LinkageError from a missing logging binding is swallowed.
        if (TOLD.add(key)) {
            try {
                LoggerFactory.getLogger("ChronoKit").info(message);
            } catch (LinkageError ignored) {
                // Ohne Logger bleibt es still.
            }
        }
    }

    /** Bevorzugte Schriften für das Schriftsystem von {@code cp}. */
    static String[] preferred(int cp, Hand hand) {
        // Upright hands use the CLEAR lists, script hands the SCRIPT lists.
        String[] east = hand.upright ? EAST_CLEAR : EAST_SCRIPT;
        String[] korean = hand.upright ? KOREAN_CLEAR : KOREAN_SCRIPT;
        String[] other = hand.upright ? OTHER_CLEAR : OTHER_SCRIPT;
        Character.UnicodeScript script;
        try {
            script = Character.UnicodeScript.of(cp);
        } catch (IllegalArgumentException unassigned) {
            return new String[0];
        }
        // Hangul tries the Korean list before the East list. Han, kana, bopomofo and the two
        // listed ranges try the East list first.
        if (script == Character.UnicodeScript.HANGUL) {
            return concat(korean, east);
        }
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.BOPOMOFO
                || cp >= 0x3000 && cp <= 0x303F || cp >= 0xFF00 && cp <= 0xFFEF) {
            return concat(east, korean);
        }
        // Symbole zuerst in den Emoji- und Zeichenschriften suchen.
        int type = Character.getType(cp);
        // Code points from 0x1F000 up, the listed range, and other-symbol or math-symbol
        // characters count as symbols and try SIGNS first.
        boolean symbol = cp >= 0x1F000 || cp >= 0x2190 && cp <= 0x2BFF
                || type == Character.OTHER_SYMBOL || type == Character.MATH_SYMBOL;
        return symbol ? concat(SIGNS, other) : concat(other, SIGNS);
    }

    private static String[] concat(String[] a, String[] b) {
        // Builds a new array with a's entries followed by b's; neither input is changed.
        String[] mixed = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, mixed, a.length, b.length);
        return mixed;
    }

    /**
     * The lookup is case-insensitive through the lower-cased set. Without a set, a Font is built
     * and its resolved family name is compared with the requested one, since an unknown name
     * resolves to another family.
     */
    private static boolean has(String family) {
        Set<String> lowered = families;
        if (lowered != null && !lowered.isEmpty()) {
            return lowered.contains(family.toLowerCase(Locale.ROOT));
        }
        // Ohne Liste wird die Schrift direkt gefragt.
        return new Font(family, Font.PLAIN, 12).getFamily(Locale.ROOT).equalsIgnoreCase(family);
    }

    /** Geht alle Schriften des PCs durch; der Treffer wird je Block gemerkt, Fehlschläge je Zeichen. */
    private static Font search(int cp, Hand hand, int size) {
        // Code points that failed before return at once, whatever hand and size they were asked
        // for.
        if (NOWHERE.contains(cp)) {
            return null;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
        // A cached family for the block must still pass canDisplay, because a font covering some
        // of a block may lack other characters in it.
        String known = block == null ? null : FOUND.get(block);
        if (known != null) {
            Font candidate = sized(known, hand, size);
            if (candidate.canDisplay(cp)) {
                return candidate;
            }
        }
        for (String family : allFamilies()) {
            // Picture fonts matched by PICTURE_FONTS are skipped, so no symbol font answers for
            // ordinary characters.
            if (PICTURE_FONTS.matcher(family).matches()) {
                continue;
            }
            Font candidate = sized(family, hand, size);
            // The family check rejects fonts that resolved to a different family than the one
            // named.
            if (candidate.canDisplay(cp) && candidate.getFamily(Locale.ROOT).equalsIgnoreCase(family)) {
                if (block != null) {
                    FOUND.put(block, family);
                }
                return candidate;
            }
        }
        // The miss is remembered per code point for all later calls.
        NOWHERE.add(cp);
        return null;
    }

    private static String[] allFamilies() {
        // The volatile field is read once into a local, and the list is built only when nothing is
        // cached.
        String[] all = allFamilies;
        if (all == null) {
            TreeSet<String> families = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            try {
                for (Font font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()) {
                    families.add(font.getFamily(Locale.ROOT));
                }
            } catch (RuntimeException | Error broken) {
                tell("liste", "Liedtext: Schriften dieses PCs nicht lesbar: " + broken);
            }
            all = families.toArray(new String[0]);
            allFamilies = all;
        }
        return all;
    }

    private static Font sized(String family, Hand hand, int size) {
        // The key combines family, hand and size, so each combination builds its Font once and
        // later calls reuse it.
        return FALLBACKS.computeIfAbsent(family + "|" + hand + "|" + size, key -> {
            // Upright hands scale by 0.84, script hands by 0.9, and the size is at least 1.
            Font font = new Font(family, Font.PLAIN,
                    Math.max(1, Math.round(size * (hand.upright ? EAST_SIZE : 0.9f))));
            // Bei Handschrift wird die Ersatzschrift geneigt.
            return hand.upright ? font : font.deriveFont(AffineTransform.getShearInstance(EAST_LEAN, 0));
        });
    }

    /** Ein Unifont-Zeichen als Bild: die gesetzten Pixel werden als verbundene, runde Striche
     *  gezeichnet, auf Wunsch geneigt. */
    static final class Pixels extends GraphicAttribute {
        /**
         * A 16-row glyph spans 0.86 of the font size, so size 60 gives 3.225 per glyph pixel.
         */
        static final float HEIGHT = 0.86f;
        private final Shape ink;
        private final float advance;
        private final Rectangle2D bounds;

        Pixels(UnifontGlyphs.Glyph glyph, int size, boolean slanted) {
            super(GraphicAttribute.ROMAN_BASELINE);
            float px = size * HEIGHT / 16f;
            // min starts at the width and max at -1, so an empty glyph leaves max below min, which
            // the advance calculation checks.
            int min = glyph.width();
            int max = -1;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < glyph.width(); x++) {
                    if (glyph.at(x, y)) {
                        min = Math.min(min, x);
                        max = Math.max(max, x);
                    }
                }
            }
            // Jeder Pixel wird mit seinem rechten und unteren Nachbarn verbunden,
            // diagonal nur dort, wo keine Gerade verbindet.
            Path2D.Float drawn = new Path2D.Float();
            // A margin of 0.9 glyph pixels on the left, repeated on the right through the advance.
            float left = px * 0.9f;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < glyph.width(); x++) {
                    if (!glyph.at(x, y)) {
                        continue;
                    }
                    float cx = left + (x - min + 0.5f) * px;
                    // Rows 0 to 13 lie above the baseline and rows 14 and 15 below it: row 13 is
                    // centred at -0.5 px and row 14 at +0.5 px.
                    float cy = (y + 0.5f - 14) * px;
                    boolean right = x + 1 < glyph.width() && glyph.at(x + 1, y);
                    boolean down = y + 1 < 16 && glyph.at(x, y + 1);
                    // lone starts true only when no orthogonal neighbour is set, right, below,
                    // left or above.
                    boolean lone = !right && !down && (x <= 0 || !glyph.at(x - 1, y))
                            && (y <= 0 || !glyph.at(x, y - 1));
                    if (right) {
                        line(drawn, cx, cy, cx + px, cy);
                    }
                    if (down) {
                        line(drawn, cx, cy, cx, cy + px);
                    }
                    // The down-right diagonal is drawn only when neither a right nor a down stroke
                    // already joins this pixel.
                    if (y + 1 < 16 && x + 1 < glyph.width() && glyph.at(x + 1, y + 1)
                            && !right && !down) {
                        line(drawn, cx, cy, cx + px, cy + px);
                        lone = false;
                    }
                    // The down-left diagonal is drawn only when the left pixel is clear and there
                    // is no down stroke, so it never doubles an existing L-shaped join.
                    if (y + 1 < 16 && x > 0 && glyph.at(x - 1, y + 1) && !glyph.at(x - 1, y)
                            && !down) {
                        line(drawn, cx, cy, cx - px, cy + px);
                        lone = false;
                    }
                    // Ein einzelner Pixel bekommt einen winzigen Strich, damit er als Punkt gemalt wird.
                    if (lone && !(y > 0 && x > 0 && glyph.at(x - 1, y - 1)) && !(y > 0
                            && x + 1 < glyph.width() && glyph.at(x + 1, y - 1))) {
                        // The extra checks skip the dot when an upper diagonal neighbour has
                        // already drawn a stroke ending at this pixel.
                        line(drawn, cx, cy, cx + px * 0.01f, cy);
                    }
                }
            }
            // Round caps and joins turn the centre lines into rounded strokes, 1.05 glyph pixels
            // wide when slanted and 0.9 otherwise; the stroked outline becomes the filled shape.
            Shape outline = new BasicStroke(px * (slanted ? 1.05f : 0.9f), BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND).createStrokedShape(drawn);
            if (slanted) {
                outline = AffineTransform.getShearInstance(EAST_LEAN, 0).createTransformedShape(outline);
            }
            ink = outline;
            bounds = ink.getBounds2D();
            // An empty glyph advances 8 glyph pixels. Otherwise the advance is the ink width plus
            // both margins, so columns 2 to 9 give 8 + 1.8 = 9.8 glyph pixels.
            advance = max < min ? px * 8f : (max - min + 1) * px + left * 2;
        }

        private static void line(Path2D.Float path, float x1, float y1, float x2, float y2) {
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }

        @Override
        public float getAscent() {
            // Ascent is the outline's extent above the baseline, never negative.
            return (float) Math.max(0, -bounds.getMinY());
        }

        @Override
        public float getDescent() {
            // Descent is the outline's extent below the baseline, never negative.
            return (float) Math.max(0, bounds.getMaxY());
        }

        @Override
        public float getAdvance() {
            return advance;
        }

        @Override
        public Rectangle2D getBounds() {
            // A copy is returned, so callers cannot alter the stored bounds.
            return (Rectangle2D) bounds.clone();
        }

        @Override
        public void draw(Graphics2D g, float x, float y) {
            // The outline is built at the origin and moved to the drawing position on every draw.
            g.fill(AffineTransform.getTranslateInstance(x, y).createTransformedShape(ink));
        }
    }

    /** Die erste installierte Schrift der Hand, sonst eine logische Schrift. */
    static Font font(Hand hand, int size) {
        // The family set is built once and shared. If the environment fails it stays empty, and
        // every hand then falls through to a logical font.
        Set<String> lowered = families;
        if (lowered == null) {
            HashSet<String> found = new HashSet<>();
            try {
                for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAvailableFontFamilyNames(Locale.ROOT)) {
                    found.add(family.toLowerCase(Locale.ROOT));
                }
            } catch (RuntimeException | Error noEnvironment) {
                // Ohne Schriftenliste bleibt die Menge leer.
            }
            lowered = found;
            families = lowered;
        }
        for (String name : hand.fonts) {
            if (lowered.contains(name.toLowerCase(Locale.ROOT))) {
                return new Font(name, Font.PLAIN, size);
            }
        }
        // Upright hands get plain sans-serif, script hands italic serif.
        return new Font(hand.upright ? Font.SANS_SERIF : Font.SERIF, hand.upright ? Font.PLAIN : Font.ITALIC, size);
    }

    /** Verschlankt die Tinte um den Radius (je Achse). */
    static int[] erode(int[] ink, int width, int height, int radius) {
        // A horizontal then a vertical minimum pass equals a square minimum filter of the radius.
        // Because outside pixels count as 0, ink touching the edge is thinned too.
        return around(around(ink, width, height, radius, true, false), width, height, radius, false, false);
    }

    /** Verbreitert die Tinte um den Radius (je Achse). */
    static int[] dilate(int[] ink, int width, int height, int radius) {
        // The same two passes with maximum, so a radius of 1 grows each stroke by one pixel on
        // every side.
        return around(around(ink, width, height, radius, true, true), width, height, radius, false, true);
    }

    /** Ein Durchgang entlang einer Achse: Maximum (verbreitern) oder Minimum (verschlanken) im Radius. */
    private static int[] around(int[] ink, int width, int height, int radius, boolean horizontal, boolean usual) {
        // usual selects the maximum with a neutral start of 0, or the minimum with a neutral start
        // of 255.
        int[] out = new int[ink.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int held = usual ? 0 : 255;
                for (int d = -radius; d <= radius; d++) {
                    int nx = horizontal ? x + d : x;
                    int ny = horizontal ? y : y + d;
                    // Außerhalb des Bildes zählt als leer.
                    int seen = nx < 0 || ny < 0 || nx >= width || ny >= height ? 0 : ink[ny * width + nx];
                    held = usual ? Math.max(held, seen) : Math.min(held, seen);
                }
                out[y * width + x] = held;
            }
        }
        return out;
    }

    /** Kastenweichzeichner, erst waagrecht, dann senkrecht. */
    static int[] blur(int[] ink, int width, int height, int radius) {
        int[] mid = new int[ink.length];
        // The divisor is always the full window, and outside samples count as 0, so values fade
        // near the edges. Radius 2 gives a window of 5.
        int window = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int sum = 0;
            // Seeds the running sum with the window centred on x = 0.
            for (int x = -radius; x <= radius; x++) {
                sum += x < 0 || x >= width ? 0 : ink[y * width + x];
            }
            for (int x = 0; x < width; x++) {
                mid[y * width + x] = sum / window;
                int left = x - radius;
                int right = x + radius + 1;
                // Slides the window one step: the entering sample is added and the leaving one
                // subtracted, so each row costs linear time.
                sum += (right >= width ? 0 : ink[y * width + right]) - (left < 0 ? 0 : ink[y * width + left]);
            }
        }
        int[] out = new int[ink.length];
        // The vertical pass runs on the horizontal result, column by column, with the same sliding
        // sum.
        for (int x = 0; x < width; x++) {
            int sum = 0;
            for (int y = -radius; y <= radius; y++) {
                sum += y < 0 || y >= height ? 0 : mid[y * width + x];
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = sum / window;
                int top = y - radius;
                int bottom = y + radius + 1;
                sum += (bottom >= height ? 0 : mid[bottom * width + x]) - (top < 0 ? 0 : mid[top * width + x]);
            }
        }
        return out;
    }

}
