package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.class_1792;

/**
 * Bedarf des aktiven Schematics pro Block: die Gesamtzahl im Plan und die
 * Anzahl, die davon schon steht.
 */
public final class SchematicNeeds {
    static final Object2IntOpenHashMap<class_1792> total = new Object2IntOpenHashMap<>();
    static final Object2IntOpenHashMap<class_1792> standing = new Object2IntOpenHashMap<>();
    static boolean available = true;
    static boolean counting;

    private SchematicNeeds() {
    }

    public static boolean isActive() {
        // Inactive while counting, so half-filled totals are never used; an empty plan counts as
        // no schematic.
        return available && !counting && !total.isEmpty();
    }

    /** Steht der Block im Plan? */
    public static boolean isPartOf(class_1792 item) {
        return total.getInt(item) > 0;
    }

    public static int needed(class_1792 item) {
        // Clamped at 0, so more standing than planned, for example 12 of 10, still gives 0 needed.
        return Math.max(0, total.getInt(item) - standing.getInt(item));
    }
}
