package de.alvera.preiswaechter.build;

import java.util.HashMap;
import java.util.Map;

/**
 * Entscheidet beim schnellen Sprühen, was je Fleck zu tun ist. Reine
 * Rechnung ohne Minecraft-Klassen.
 */
public final class QuickSpray {
    /** Leerer Inventarplatz. */
    public static final int EMPTY = -1;
    /** Ein Gegenstand, der keine Farbe ist. */
    public static final int OTHER = -2;
    /** Keine Farbe bzw. kein Platz. */
    public static final int NONE = -1;
    /** Anzahl der Plätze in der Schnellleiste. */
    public static final int HOTBAR = 9;
    /** Anzahl der betrachteten Inventarplätze, Schnellleiste eingerechnet. */
    public static final int SLOTS = 36;
    public static final int COLORS = 16;

    /** Was als Nächstes zu tun ist. */
    public enum Action { NOTHING, RESTING, WAIT, MISSING, SPRAY, SWAP }

    /**
     * @param slot  Leistenplatz, mit dem gesprüht bzw. in den getauscht wird
     * @param from  Inventarplatz, aus dem getauscht wird
     * @param again ob der Fleck schon einmal mit dieser Farbe besprüht wurde
     */
    public record Step(Action action, int slot, int from, boolean again) {
        static final Step NOTHING = new Step(Action.NOTHING, NONE, NONE, false);
        static final Step RESTING = new Step(Action.RESTING, NONE, NONE, false);
        static final Step WAIT = new Step(Action.WAIT, NONE, NONE, false);
        static final Step MISSING = new Step(Action.MISSING, NONE, NONE, false);

        public boolean sprays() { return action == Action.SPRAY || action == Action.SWAP; }
    }

    /** Mit welcher Farbe ein Fleck zuletzt besprüht wurde und bis wann er als frisch gilt. */
    private record Sprayed(int color, long until) { }

    private final Map<Long, Sprayed> sprayed = new HashMap<>();
    private final long[] lastUsed = new long[COLORS];
    private int again;

    /**
     * Wartezeit in Ticks für eine Dauer in Millisekunden: aufgerundete Ticks
     * plus {@link #WAIT_BUFFER_TICKS}, mindestens {@link #MIN_WAIT_TICKS}.
     */
    public static int waitTicks(double millis) {
        // For example 120 ms gives ceil(2.4) = 3 ticks plus 2 buffer = 5; 0 ms gives 2, raised to
        // the minimum 3.
        return Math.max(MIN_WAIT_TICKS,
                (int) Math.ceil(Math.max(0, millis) / 50.0) + WAIT_BUFFER_TICKS);
    }

    /** Kürzeste Wartezeit in Ticks. */
    public static final int MIN_WAIT_TICKS = 3;

    /** Puffer in Ticks, der auf die gerechnete Wartezeit kommt. */
    public static final int WAIT_BUFFER_TICKS = 2;

    /** Wie lang ein Fleckeintrag nach Ablauf seiner Frist noch gemerkt wird. */
    private static final int KEEP_TICKS = 200;   // zehn Sekunden

    public Step decide(long spot, int inHand, int wanted, int[] slots, int selected,
                       java.util.function.IntPredicate locked, boolean hasSwapRune, long now) {
        // Only acts when something is in hand, the wanted color is valid, and it differs from the
        // held one.
        if (inHand != NONE && wanted >= 0 && wanted < COLORS && inHand != wanted) {
            Sprayed last = sprayed.get(spot);
            boolean again = last != null && last.color == wanted;
            // A spot sprayed with this color recently is left to rest until its deadline instead
            // of being sprayed again.
            if (again && now < last.until) return Step.RESTING;   // noch frisch genug

            int slot = hotbarSlot(slots, wanted, selected);
            if (slot >= 0) return new Step(Action.SPRAY, slot, NONE, again);

            int from = inventorySlot(slots, wanted, locked);
            if (from < 0) {
                // Nur gesperrt vorhanden? Dann warten — sonst fehlt die Farbe ganz.
                return inventorySlot(slots, wanted, i -> false) < 0 ? Step.MISSING : Step.WAIT;
            }
            if (!hasSwapRune) return Step.WAIT;
            int out = victim(slots, selected, locked, now);
            // Without a free hotbar slot to give up the swap cannot happen, so it waits.
            return out < 0 ? Step.WAIT : new Step(Action.SWAP, out, from, again);
        }
        // Once the spot shows the wanted color its memory is dropped.
        if (inHand == wanted) sprayed.remove(spot);
        return Step.NOTHING;
    }

    /** Merkt sich eine Besprühung und die benutzte Farbe. */
    public void sprayed(long spot, int color, Step step, long now, int waitTicks) {
        sprayed.put(spot, new Sprayed(color, now + waitTicks));
        if (color >= 0 && color < COLORS) lastUsed[color] = now;
        if (step.again()) again++;
    }

    /** Bis wann der Fleck als frisch besprüht gilt, sonst 0. */
    public long restsUntil(long spot) {
        Sprayed last = sprayed.get(spot);
        return last == null ? 0 : last.until;
    }

    public int again() { return again; }
    public int remembered() { return sprayed.size(); }

    /** Vergisst Flecken, deren Frist seit mindestens {@link #KEEP_TICKS} abgelaufen ist. */
    public void prune(long now) {
        var it = sprayed.values().iterator();
        while (it.hasNext()) {
            // Entries are kept KEEP_TICKS beyond their deadline, so a repeat spray with the same
            // color is still recognised as again.
            if (it.next().until + KEEP_TICKS <= now) it.remove();
        }
    }

    public void clear() { sprayed.clear(); }

    // ---- Plätze ---------------------------------------------------------

    static int hotbarSlot(int[] slots, int wanted, int selected) {
        // The selected slot is preferred, so holding the right color needs no switch.
        if (selected >= 0 && selected < HOTBAR && slots[selected] == wanted) return selected;
        for (int i = 0; i < HOTBAR; i++) if (slots[i] == wanted) return i;
        return NONE;
    }

    static int inventorySlot(int[] slots, int wanted, java.util.function.IntPredicate locked) {
        // Only inventory slots past the hotbar, up to SLOTS, are searched.
        for (int i = HOTBAR; i < Math.min(slots.length, SLOTS); i++) {
            if (slots[i] == wanted && !locked.test(i)) return i;
        }
        return NONE;
    }

    /**
     * Welcher Leistenplatz für den Tausch weichen soll: ein leerer zuerst,
     * sonst die am längsten nicht benutzte Farbe.
     */
    int victim(int[] slots, int selected, java.util.function.IntPredicate locked, long now) {
        int best = NONE;
        long bestAge = Long.MIN_VALUE;
        for (int i = 0; i < HOTBAR; i++) {
            int color = slots[i];
            // Locked slots and non-paint items are never chosen as the slot to give up.
            if (locked.test(i) || (color != EMPTY && (color < 0 || color >= COLORS))) continue;
            // Leere Plätze: ewig alt. Farben: so alt wie seit ihrem letzten
            // Einsatz. Der gewählte Platz gilt als gerade benutzt.
            long age = color == EMPTY ? Long.MAX_VALUE
                    : -(i == selected ? now : lastUsed[color]);
            if (age > bestAge) { bestAge = age; best = i; }
        }
        return best;
    }
}
