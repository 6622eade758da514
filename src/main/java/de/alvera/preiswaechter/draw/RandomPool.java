package de.alvera.preiswaechter.draw;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Parsing, toggling, formatting and drawing from pools of enabled enum
 * entries.
 */
public final class RandomPool {

    private RandomPool() {
    }

    /** parse a comma/semicolon/space separated list of enum names;
     *  empty/absent entries and unknown names are ignored */
    public static <E extends Enum<E>> EnumSet<E> parse(
        Class<E> type, String csv) {
        EnumSet<E> out = EnumSet.noneOf(type);
        if (csv == null) {
            return out;
        }
        // A leading separator yields an empty first part, which the isEmpty check skips.
        for (String part : csv.split("[,; ]+")) {
            // Upper-casing with ROOT lets lower-case input match, independent of the default
            // locale.
            String s = part.trim().toUpperCase(Locale.ROOT);
            if (s.isEmpty()) {
                continue;
            }
            try {
                out.add(Enum.valueOf(type, s));
            }
            catch (IllegalArgumentException ignored) {
                // unknown names are skipped, not fatal
            }
        }
        return out;
    }

    /** comma list of the entries' names */
    public static <E extends Enum<E>> String format(Set<E> pool) {
        StringBuilder sb = new StringBuilder();
        // An EnumSet iterates in declaration order, so the output order is the same however the
        // entries were toggled.
        for (E e : pool) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.name());
        }
        return sb.toString();
    }

    /** flip one entry, returning the new comma list */
    public static <E extends Enum<E>> String toggle(
        Class<E> type, String csv, E entry) {
        // Unknown names in csv are dropped and the order is normalised by the round trip.
        EnumSet<E> pool = parse(type, csv);
        if (!pool.remove(entry)) {
            pool.add(entry);
        }
        return format(pool);
    }

    /** the candidates that are actually on — all of them when none are */
    public static <E> List<E> choices(E[] all, Set<E> enabled) {
        List<E> on = new ArrayList<>();
        for (E e : all) {
            if (enabled.contains(e)) {
                on.add(e);
            }
        }
        // An empty selection falls back to every candidate, so the result is never empty unless
        // all is.
        return on.isEmpty() ? List.of(all) : on;
    }

    /** one uniform draw from the enabled candidates, avoiding repeating
     *  the last pick while there's anything else to pick */
    public static <E> E pick(
        E[] all, Set<E> enabled, E last, Random rng) {
        // The list is copied because the fallback List.of cannot be modified. With an empty all,
        // nextInt(0) throws.
        List<E> on = new ArrayList<>(choices(all, enabled));
        if (on.size() > 1) {
            // remove(Object) does nothing when last is absent or null.
            on.remove(last);
        }
        return on.get(rng.nextInt(on.size()));
    }
}
