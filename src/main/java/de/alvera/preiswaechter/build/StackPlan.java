package de.alvera.preiswaechter.build;

import java.util.function.IntPredicate;

/** Planung von Stapelbewegungen im Spielerinventar: Nachfüllen und Zusammenlegen. */
public final class StackPlan {

    /** Größe eines vollen Stapels. */
    public static final int MAX_STACK = 64;

    /** Kein Feld gefunden. */
    public static final int NONE = -1;

    /** Anzahl der Felder der Schnellleiste. */
    public static final int HOTBAR = 9;

    /** Anzahl der Inventarfelder einschließlich Schnellleiste. */
    public static final int SLOTS = 36;

    private StackPlan() {
    }

    /**
     * Der vollste nicht gesperrte Stapel der gesuchten Sache im Bereich {@code [first, last)}, ohne {@code excluded}.
     *
     * @param preferred Feld, das bei Gleichstand mit dem bisher vollsten Stapel gewinnt
     * @return der Feldindex, oder {@link #NONE}, wo keiner liegt
     */
    public static int fullest(int[] ids, int[] counts, int id, int first, int last, int excluded,
            int preferred, IntPredicate locked) {
        int found = NONE;
        int heaviest = 0;
        // Only slots in the half-open range [first, last) are scanned, so passing SLOTS as last
        // covers the whole inventory including the hotbar.
        for (int slot = first; slot < last; slot++) {
            if (slot == excluded || ids[slot] != id || locked.test(slot)) {
                continue;
            }
            var count = counts[slot];
            // A slot must beat the current best, so an empty slot never wins and NONE comes back
            // when every match is empty. On a tie, preferred wins only once a slot was already
            // found. Example: slot 2 holds 20, then preferred slot 5 holds 20, so the result is 5.
            if (count > heaviest || (count == heaviest && found != NONE && slot == preferred)) {
                found = slot;
                heaviest = count;
            }
        }
        return found;
    }

    /**
     * Von wo ein Feld nachzufüllen ist, dessen Stapel höchstens {@code minimum} groß ist. Quellen, die selbst
     * höchstens {@code minimum} führen, kommen nur in Frage, wenn das Feld über {@code invested} liegt und die Quelle
     * mehr führt als das Feld.
     *
     * @return der Feldindex des vollsten passenden Stapels, oder {@link #NONE}, wo es nichts nachzufüllen gibt
     */
    public static int refillSource(int[] ids, int[] counts, int slot, int minimum, int invested,
            IntPredicate locked) {
        var count = counts[slot];
        // There is nothing to refill when the slot is above minimum, holds no item (negative id)
        // or is locked.
        if (count > minimum || ids[slot] < 0 || locked.test(slot)) {
            return NONE;
        }
        int found = NONE;
        // Starting at the slot's own count means a source must hold strictly more than the slot
        // being refilled.
        var heaviest = count;
        for (int other = 0; other < SLOTS; other++) {
            if (other == slot || ids[other] != ids[slot] || locked.test(other)) {
                continue;
            }
            var candidate = counts[other];
            // Example with minimum 8 and invested 4: a slot holding 6 is above invested, so every
            // source at 8 or below is skipped. A slot holding 3 may take from a source holding 7,
            // because 7 is more than 3.
            if (candidate <= minimum && (count > invested || candidate <= count)) {
                continue;
            }
            if (candidate > heaviest) {
                found = other;
                heaviest = candidate;
            }
        }
        return found;
    }

    /**
     * Zwei nicht volle Stapel derselben Sache, die zusammengelegt werden sollen.
     *
     * @param from das Feld mit dem kleinsten Stapel, das geleert wird
     * @param to   das Feld mit dem größten Stapel
     * @param fits ob beide zusammen in einen Stapel passen
     */
    public record Merge(int from, int to, boolean fits) {
    }

    /**
     * Sucht die erste gewünschte Sache, die auf mindestens zwei nicht volle, nicht gesperrte Felder verteilt ist.
     *
     * @return der Zusammenzug, oder {@code null}, wo nichts zusammenzulegen ist
     */
    public static Merge merge(int[] ids, int[] counts, int excluded, IntPredicate wanted, IntPredicate locked) {
        for (int source = 0; source < SLOTS; source++) {
            int id = ids[source];
            // mergeable also rejects the excluded slot, negative ids, unwanted items, and slots
            // that are full, empty or locked.
            if (!mergeable(ids, counts, source, id, excluded, wanted, locked)) {
                continue;
            }
            // Der kleinste Stapel wandert auf den größten.
            int target = NONE;
            int fullest = NONE;
            int count = 0;
            for (int other = 0; other < SLOTS; other++) {
                if (ids[other] != id || !mergeable(ids, counts, other, id, excluded, wanted, locked)) {
                    continue;
                }
                count++;
                // With <= the last of equally small stacks becomes the target, while the strict >
                // keeps the first of the fullest. So when all counts are equal, from and to still
                // differ.
                if (target == NONE || counts[other] <= counts[target]) {
                    target = other;
                }
                if (fullest == NONE || counts[other] > counts[fullest]) {
                    fullest = other;
                }
            }
            if (count >= 2) {
                // fits is false when the two do not fit in one stack, e.g. 40 + 30 = 70 > 64, so
                // only part of the smaller stack can move.
                return new Merge(target, fullest, counts[target] + counts[fullest] <= MAX_STACK);
            }
        }
        return null;
    }

    private static boolean mergeable(int[] ids, int[] counts, int slot, int id, int excluded,
            IntPredicate wanted, IntPredicate locked) {
        // The id >= 0 test covers the caller's id, which for the outer loop is the slot's own id.
        return slot != excluded && id >= 0 && ids[slot] == id && wanted.test(id)
                && counts[slot] > 0 && counts[slot] < MAX_STACK && !locked.test(slot);
    }
}
