package de.alvera.preiswaechter.logic;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Namen-Helfer: Buchcodes, Buchnamen, Grundnamen-Suche.
 *
 * <ul>
 *   <li>Ein Buchcode ist der Teil nach dem {@code #} in einem Namen, sofern der
 *       Name vor dem {@code #} (nur Buchstaben) mit {@code enchant} beginnt und
 *       auf {@code book} endet.
 *   <li>Buchnamen sind {@code "<Zauber> <Stufe>"}. Zwei Namen gelten als
 *       gleich, wenn ihre Grundnamen nah beieinanderliegen ({@link #distance})
 *       und die Stufe, falls beide eine tragen, übereinstimmt.
 * </ul>
 */
public final class Labels {

    private Labels() {}

    /** Buchcode eines Namens (Text nach dem {@code #}), nur bei einem Buchnamen. */
    public static Optional<String> bookCode(String name) {
        if (name == null) return Optional.empty();
        int hash = name.indexOf('#');
        // A '#' as the last character leaves no code, so the result is empty.
        if (hash < 0 || hash == name.length() - 1) return Optional.empty();
        // Removing non-letters before the test lets spacing and punctuation vary, as in "Enchanted
        // Book #x".
        String before = name.substring(0, hash).replaceAll("[^A-Za-z]", "").toLowerCase(Locale.ROOT);
        if (!before.startsWith("enchant") || !before.endsWith("book")) return Optional.empty();
        return Optional.of(name.substring(hash + 1).trim());
    }

    /** Kleinschrift, ß als ss, ohne Akzente, andere Zeichen als Leerzeichen. */
    public static String normalize(String s) {
        // ß is replaced before NFD, which does not decompose it; umlauts then lose their marks, so
        // "Schärfe" becomes "scharfe".
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace("ß", "ss"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /**
     * Gilt der Name als derselbe Zauber? Tippfehler werden je nach Länge des
     * kürzeren Grundnamens geduldet; verschiedene Stufen schließen aus.
     */
    public static boolean sameName(String a, String b) {
        var pa = parse(a);
        var pb = parse(b);
        if (pa.base.isEmpty() || pb.base.isEmpty()) return false;
        // A level of 0 means none was given, so a name without a level matches any level.
        if (pa.level > 0 && pb.level > 0 && pa.level != pb.level) return false;
        if (pa.base.equals(pb.base)) return true;
        int shorter = Math.min(pa.base.length(), pb.base.length());
        // Typo tolerance depends on the shorter base name: 8 or more characters allow 2 edits, 5
        // to 7 allow 1, and shorter names must match exactly.
        int allowed = shorter >= 8 ? 2 : shorter >= 5 ? 1 : 0;
        return distance(pa.base, pb.base) <= allowed;
    }

    /**
     * Ist {@code typed} dasselbe Buch wie {@code target}? Zusätzlich zu
     * {@link #sameName} darf kein anderer bekannter Grundname dem Getippten
     * näher liegen als {@code target}.
     */
    public static boolean sameBook(String typed, String target) {
        if (!sameName(typed, target)) return false;
        String t = parse(target).base;
        String y = parse(typed).base;
        int hit = distance(y, t);
        // An exact base match does not need the scan over the other names.
        if (hit == 0) return true;
        for (String other : ENCHANTMENT_BASES) {
            if (other.equals(t)) continue;
            // Rejects the match when another known base name is strictly closer to the typed text;
            // a tie still counts as the target.
            if (distance(y, other) < hit) return false;
        }
        return true;
    }

    /** Ist das Getippte selbst ein bekannter Grundname? */
    public static boolean isEnchantment(String name) {
        String base = parse(name).base;
        return !base.isEmpty() && ENCHANTMENT_BASES.contains(base);
    }

    /** Levenshtein-Abstand über das volle Wort. */
    static int distance(String a, String b) {
        // Keeps only two rows and swaps them, so memory is O(|b|).
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] tmp = prev;
            prev = curr;
            curr = tmp;
        }
        return prev[b.length()];
    }

    // Römische Stufen I bis X.
    private static final String[] ROMAN =
            {"i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix", "x"};

    /** Bekannte Zaubernamen. */
    static final List<String> ENCHANTMENTS = List.of(
            "Atmung", "Ausfallschritt", "Bann", "Behutsamkeit", "Dichte", "Dornen",
            "Durchbruch", "Durchschuss", "Effizienz", "Eisläufer", "Entladung",
            "Explosionsschutz", "Federfall", "Feuerschutz", "Flamme", "Fluch der Bindung",
            "Fluch des Verschwindens", "Glück", "Glück des Meeres", "Haltbarkeit",
            "Harpune", "Huschen", "Köder", "Mehrfachschuss", "Nemesis der Gliederfüßer",
            "Plünderung", "Reparatur", "Rückstoß", "Schlag", "Schnellladen",
            "Schussschutz", "Schutz", "Schwungkraft", "Schärfe", "Seelenläufer",
            "Sog", "Stärke", "Treue", "Unendlichkeit", "Verbrennung",
            "Wasseraffinität", "Wasserläufer", "Windstoß");

    /**
     * Built after ENCHANTMENTS and ROMAN in declaration order; parse needs ROMAN, which is
     * declared above it.
     */
    private static final List<String> ENCHANTMENT_BASES =
            ENCHANTMENTS.stream().map(n -> parse(n).base).toList();

    /**
     * Wörter des Getippten. Zwei benachbarte Wörter werden zusammengezogen,
     * wenn sie zusammen (mit oder ohne Leerzeichen) einen bekannten Grundnamen
     * ergeben.
     */
    public static List<String> words(String[] parts) {
        var out = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            // Only the next word is tried, so a pair is merged at most once and the loop skips the
            // second word.
            String merged = i + 1 < parts.length ? joined(parts[i], parts[i + 1]) : null;
            if (merged != null) {
                out.add(merged);
                i++;
            } else {
                out.add(parts[i]);
            }
        }
        return out;
    }

    private static String joined(String a, String b) {
        String na = normalize(a);
        String nb = normalize(b);
        if (na.isEmpty() || nb.isEmpty()) return null;
        // Tries the form without a space first, so "feuer schutz" becomes "feuerschutz".
        String[] forms = {na + nb, na + " " + nb};
        for (String form : forms) if (ENCHANTMENT_BASES.contains(parse(form).base)) return form;
        return null;
    }

    /** Ob ein Zaubername zum eingetippten Text passt. */
    public static boolean matchesSearch(String enchant, String typed) {
        String e = normalize(enchant);
        String p = normalize(typed);
        // An empty search would otherwise match every name through contains.
        if (p.isEmpty()) return false;
        return e.contains(p) || sameName(enchant, typed);
    }

    /** Aufgespaltener Buchname: Grundname und Stufe (0 = keine). */
    private record Parsed(String base, int level) {}

    private static Parsed parse(String name) {
        String n = normalize(name);
        int space = n.lastIndexOf(' ');
        // space > 0 keeps a single-word name from being read as a level alone; a non-level last
        // word stays in the base.
        if (space > 0) {
            int level = level(n.substring(space + 1));
            if (level > 0) return new Parsed(n.substring(0, space), level);
        }
        return new Parsed(n, 0);
    }

    private static int level(String token) {
        // Arabic levels 0 to 99 are accepted, but 0 is the same as no level.
        if (token.matches("\\d{1,2}")) return Integer.parseInt(token);
        for (int i = 0; i < ROMAN.length; i++) if (ROMAN[i].equals(token)) return i + 1;
        return 0;
    }
}
