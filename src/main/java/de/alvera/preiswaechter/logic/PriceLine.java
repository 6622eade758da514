package de.alvera.preiswaechter.logic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preiszeile eines Marktschilds.
 *
 * <p>Eine Zeile trägt Ankauf ({@code B…}) oder Verkauf ({@code S…}) oder beides,
 * durch einen Doppelpunkt getrennt: {@code B2:5S}, {@code 4B:6S}, {@code B 2 : 5 S}.
 * Die Stellung des Buchstabens vor oder nach der Zahl und die Leerzeichen bleiben
 * beim Neuschreiben erhalten; {@code free} steht für 0.
 */
public final class PriceLine {

    /** Höchste Zeilenbreite in Pixeln, gemessen mit {@link #textWidth}. */
    public static final int MAX_SIGN_WIDTH = 90;

    private static final String NUMBER = "(\\d+(?:[.,]\\d+)?|free)";
    /** {@code b2}, {@code B 2}, {@code b free}. */
    private static final Pattern LETTER_FIRST = Pattern.compile("^([BbSs])(\\s*)" + NUMBER + "$", Pattern.CASE_INSENSITIVE);
    /** {@code 2b}, {@code 2 b}. */
    private static final Pattern LETTER_LAST = Pattern.compile("^" + NUMBER + "(\\s*)([BbSs])$", Pattern.CASE_INSENSITIVE);

    /** Ankauf ({@code B}) oder Verkauf ({@code S}). */
    public enum Side {
        BUY('B'),
        SELL('S');

        private final char letter;

        Side(char letter) {
            this.letter = letter;
        }

        public char letter() {
            return letter;
        }
    }

    /**
     * Eine Seite der Zeile.
     *
     * @param letterFirst ob der Richtungsbuchstabe vor der Zahl steht
     * @param spaced      ob zwischen Buchstabe und Zahl ein Leerzeichen stand
     */
    public record Part(Side side, double price, boolean letterFirst, boolean spaced) {}

    private final List<Part> parts;
    private final boolean spacedColon;

    private PriceLine(List<Part> parts, boolean spacedColon) {
        this.parts = Collections.unmodifiableList(parts);
        this.spacedColon = spacedColon;
    }

    /**
     * Parst eine Preiszeile; leer, wenn sie keine Preiszeile ist. Erlaubt sind
     * höchstens zwei Seiten, und jede Seite höchstens einmal.
     */
    public static Optional<PriceLine> parse(String line) {
        if (line == null) return Optional.empty();
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return Optional.empty();
        // The -1 limit keeps empty pieces, so "B2:" has an empty second piece that fails to parse
        // instead of being dropped.
        String[] pieces = trimmed.split(":", -1);
        if (pieces.length > 2) return Optional.empty();
        List<Part> parts = new ArrayList<>(2);
        for (String piece : pieces) {
            Part part = parsePart(piece.trim());
            if (part == null) return Optional.empty();
            for (Part existing : parts)
                if (existing.side() == part.side()) return Optional.empty();
            parts.add(part);
        }
        // Spacing is checked on the untrimmed pieces, so "B2 :5S" counts as spaced.
        boolean spacedColon = pieces.length == 2
                && (pieces[0].endsWith(" ") || pieces[1].startsWith(" "));
        return Optional.of(new PriceLine(parts, spacedColon));
    }

    private static Part parsePart(String piece) {
        Matcher m = LETTER_FIRST.matcher(piece);
        if (m.matches()) {
            return new Part(sideOf(m.group(1)), number(m.group(3)), true, !m.group(2)
                    .isEmpty());
        }
        m = LETTER_LAST.matcher(piece);
        if (m.matches()) {
            return new Part(sideOf(m.group(3)), number(m.group(1)), false, !m.group(2)
                    .isEmpty());
        }
        return null;
    }

    private static Side sideOf(String letter) {
        return Character.toUpperCase(letter.charAt(0)) == 'B' ? Side.BUY : Side.SELL;
    }

    private static double number(String token) {
        if (token.equalsIgnoreCase("free")) return 0;
        // A comma decimal such as "2,5" is read as 2.5.
        return Double.parseDouble(token.replace(',', '.'));
    }

    public List<Part> parts() {
        return parts;
    }

    public Optional<Part> part(Side side) {
        for (Part part : parts) if (part.side() == side) return Optional.of(part);
        return Optional.empty();
    }

    /**
     * Zeile mit neuen Zahlen. {@code null} lässt eine Seite wie gelesen.
     *
     * <p>Passt die Zeile nicht in {@link #MAX_SIGN_WIDTH}, fallen erst die
     * Leerzeichen weg, dann die Nachkommastellen.
     */
    public String withPrices(Double buy, Double sell) {
        String compact = render(buy, sell, true, false);
        if (textWidth(compact) <= MAX_SIGN_WIDTH) return compact;
        String bare = render(buy, sell, false, false);
        if (textWidth(bare) <= MAX_SIGN_WIDTH) return bare;
        // Last resort drops both spaces and decimals; the result may still be wider than
        // MAX_SIGN_WIDTH.
        return render(buy, sell, false, true);
    }

    private String render(Double buy, Double sell, boolean words, boolean wholeNumbers) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            // spacedColon only counts while spaces are kept; without them the colon is always
            // written bare.
            if (i > 0) out.append(words && spacedColon ? " : " : ":");
            Double updated = part.side() == Side.BUY ? buy : sell;
            double value = updated != null ? updated : part.price();
            String number = wholeNumbers ? formatNumber(value, 0) : formatSignNumber(value);
            String gap = words && part.spaced() ? " " : "";
            if (part.letterFirst()) out.append(part.side().letter()).append(gap).append(number);
            else out.append(number).append(gap).append(part.side().letter());
        }
        return out.toString();
    }

    /** Ab zehn ganze Zahlen, darunter eine Nachkommastelle. */
    public static String formatSignNumber(double price) {
        // For example, 2.345 becomes "2.3", 12.6 becomes "13" and 3.0 becomes "3".
        return formatNumber(price, Math.abs(price) >= 10 ? 0 : 1);
    }

    /**
     * {@link #formatSignNumber} zurück in eine Zahl — {@code 2.345} wird
     * {@code 2.3}, also der Wert, der auf dem Schild steht.
     */
    public static double signValue(double price) {
        // Parsing always works because formatNumber writes a dot and no exponent.
        return Double.parseDouble(formatSignNumber(price));
    }

    private static String formatNumber(double value, int scale) {
        BigDecimal rounded = BigDecimal.valueOf(value)
                .setScale(scale, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with a negative scale; scale 0 brings back the
        // plain "100".
        if (rounded.scale() < 0) rounded = rounded.setScale(0, RoundingMode.UNNECESSARY);
        return rounded.toPlainString();
    }

    /**
     * Geschätzte Breite in Pixeln: schmale Zeichen zählen weniger, alle
     * übrigen sechs.
     */
    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += switch (text.charAt(i)) {
                case ' ' -> 4;
                // For example, "B2:5S" is 6+6+2+6+6 = 26 pixels.
                case ',', ':', '.', 'i', '!' -> 2;
                case 'f', 'k' -> 5;
                case 'l' -> 3;
                case 't' -> 4;
                default -> 6;
            };
        }
        return width;
    }
}
