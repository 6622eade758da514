package de.alvera.preiswaechter.guard;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Mengen-Abkürzungen im Chat und ihre Erweiterung in Befehlen. */
public final class Amounts {

    // Zahl mit Kurzsuffix, etwa 32.5k oder 2 mio; Punkt und Komma gelten als Dezimaltrenner.
    private static final Pattern SHORT = Pattern.compile(
            "(\\d+(?:[.,]\\d+)?|[.,]\\d+)\\s*(k{1,3}|tsd|tausend|m|mio|mil|mill|million|millionen|b|bn|mrd|milliarde|milliarden)\\.?",
            Pattern.CASE_INSENSITIVE);

    // Mindestens zwei Tausendergruppen, etwa 1.500.000 oder 1,500,000.
    private static final Pattern GROUPED = Pattern.compile(
            "\\d{1,3}(?:\\.\\d{3}){2,}|\\d{1,3}(?:,\\d{3}){2,}");

    /**
     * Only letters, dots and spaces count as continued typing of a suffix. Digits start a new
     * input.
     */
    private static final Pattern WORD_GOING_ON = Pattern.compile("[\\p{L}. ]+");

    /** /bank-Unterbefehle, deren Betrag erweitert wird. */
    private static final Set<String> BANK = Set.of("abheben", "auszahlen", "einzahlen");

    /** Wortteile, an denen ein Fenster mit Betrags- oder Mengenfeld erkannt wird. */
    private static final String[] AMOUNT_WINDOWS = {
            "preis", "anzahl", "menge", "betrag", "geld", "gebot", "bieten", "sofortkauf", "summe"
    };

    private Amounts() {
    }

    /**
     * 45k, 32.5tsd, 2m, 1.500.000, 1,500,000: aus so etwas wird eine
     * vollständige Zahl. Nachkommastellen werden abgeschnitten.
     *
     * @return die Zahl als Text, oder {@code null}, wenn nichts zu erweitern
     *         ist oder das Ergebnis nicht positiv ist
     */
    public static String expand(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // Groups are checked first. Otherwise "1.500.000" would be read as a decimal number and
        // fail the pattern.
        if (GROUPED.matcher(s).matches()) {
            // Only one kind of separator can be present here, so removing both gives the plain
            // digits.
            return whole(new BigDecimal(s.replace(".", "").replace(",", "")));
        }
        Matcher m = SHORT.matcher(s);
        if (!m.matches()) {
            return null;
        }
        // Example: "32,5tsd" becomes 32.5 × 1000 = 32500. "2 mio" becomes 2000000.
        BigDecimal number = new BigDecimal(m.group(1).replace(',', '.'));
        long factor = switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "k", "tsd", "tausend" -> 1_000L;
            case "m", "mio", "mil", "mill", "million", "millionen" -> 1_000_000L;
            // kk steht für eine Million.
            case "kk" -> 1_000_000L;
            // The rest: b, bn, mrd, milliarde, milliarden and kkk mean a thousand million.
            default -> 1_000_000_000L;
        };
        return whole(number.multiply(BigDecimal.valueOf(factor)));
    }

    private static String whole(BigDecimal value) {
        // DOWN cuts off decimal places, so "1.2345k" gives 1234. A result of 0, such as ".0001k",
        // gives null.
        BigDecimal amount = value.setScale(0, RoundingMode.DOWN);
        return amount.signum() > 0 ? amount.toPlainString() : null;
    }

    /**
     * Erweitert den Betrag am Ende von /pay und /bank abheben|auszahlen|einzahlen.
     *
     * @return der geänderte Befehl, oder {@code null}, wenn nichts zu ändern ist
     */
    public static String command(String text) {
        // Command, target or subcommand, and amount make at least three words. Shorter commands
        // stay unchanged.
        String[] parts = text.trim().split("\\s+");
        if (parts.length < 3) {
            return null;
        }
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        boolean remote = cmd.equals("/pay");
        boolean cash = cmd.equals("/bank") && BANK.contains(parts[1].toLowerCase(Locale.ROOT));
        if (!remote && !cash) {
            return null;
        }
        // Der Betrag steht im letzten Wort oder, mit Leerzeichen vor dem
        // Suffix (32.5 tsd), in den letzten beiden.
        int at = parts.length - 1;
        String amount = expand(parts[at]);
        // The two-word form is only tried if it leaves the command and its second word alone.
        // Example: "/pay name 5 k" has four words and uses positions 2 and 3.
        if (amount == null && parts.length - 2 >= 2) {
            at = parts.length - 2;
            amount = expand(parts[at] + " " + parts[at + 1]);
        }
        if (amount == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // The words before the amount are joined with single spaces. Extra whitespace in the
        // original command is lost.
        for (int i = 0; i < at; i++) {
            result.append(parts[i]).append(' ');
        }
        return result.append(amount).toString();
    }

    /** Ob der Text nach einem Fenster mit Betrags- oder Mengenfeld aussieht. */
    public static boolean amountWindow(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        for (String token : AMOUNT_WINDOWS) {
            if (lower.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Erweitert Kurzformen beim Tippen in einem Eingabefeld. Wird hinter
     * einer schon erweiterten Zahl weitergetippt, rechnet es mit der
     * ursprünglichen Eingabe weiter. Liefert den neuen Feldtext, oder
     * {@code null}, wenn nichts zu ändern ist.
     */
    public static final class Typing {

        private String typed;
        private String shown;

        public String update(String chat) {
            // Calls with the text just set by this method return null. Otherwise the changed field
            // would be expanded again right away.
            if (chat.equals(shown)) {
                return null;
            }
            String source = chat;
            if (shown != null && chat.length() > shown.length()
                    && chat.startsWith(shown)
                    && WORD_GOING_ON.matcher(chat.substring(shown.length())).matches()) {
                // Weitergetippt: an die ursprüngliche Eingabe anhängen.
                source = typed + chat.substring(shown.length());
            }
            // Reset before each new attempt, so continued typing only builds on the last
            // successful expansion.
            typed = null;
            shown = null;
            String amount = expand(source);
            if (amount != null) {
                typed = source;
                shown = amount;
                return amount.equals(chat) ? null : amount;
            }
            // When continued typing produced no amount, the original input with the new letters is
            // put back in the field.
            return source.equals(chat) ? null : source;
        }
    }
}
