/*
 * Decides which block items in inventory slots 0 to 35 are candidates to throw away, combining the
 * remaining demand from SchematicNeeds with the placement gap from PlacementTracker. tick
 * recomputes two cached values, whether all 36 slots are filled and the top-ranked item, which
 * best() and inventoryFull() hand out between ticks. Without a player both are cleared. mark gives
 * the label, judge builds a full Verdict, and rank collects one Verdict per distinct marked item
 * and orders them.
 */
package de.alvera.preiswaechter.v1_21_11.build.platzwart;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.v1_21_11.build.Building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2336;
import net.minecraft.class_2480;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Bewertet Blöcke im Inventar: markiert, was lange nicht gesetzt wurde oder im
 * Schematic nicht mehr gebraucht wird, und merkt sich pro Tick den besten
 * Kandidaten zum Wegwerfen sowie, ob das Inventar voll ist.
 */
public final class Advisor {
    public enum Mark {
        NONE, UNUSED, NOT_NEEDED
    }

    /**
     * needed is -1 when no schematic is active or the item is not in it, otherwise the remaining
     * count; inInventory is the summed stack size over slots 0 to 35.
     */
    public record Verdict(class_1792 item, Mark mark, long since, int needed, int inInventory) {
    }

    private static class_1792 best;
    private static boolean inventoryFull;

    private Advisor() {
    }

    public static void tick(class_310 client) {
        class_746 player = client.field_1724;
        if (player == null) {
            best = null;
            inventoryFull = false;
            return;
        }
        class_1661 inventory = player.method_31548();
        boolean full = true;
        // A single empty stack among the 36 slots clears the flag.
        for (int slot = 0; slot < 36; slot++) {
            full &= !inventory.method_5438(slot).method_7960();
        }
        inventoryFull = full;
        List<Verdict> ranked = rank(player);
        // best remains the cached answer until the next tick; with nothing marked it becomes null,
        // which makes FullInventoryHint.render return early.
        best = ranked.isEmpty() ? null : ranked.getFirst().item();
    }

    /** Bequemlichkeit für Stacks; leere Stacks bekommen keine Markierung. */
    public static Mark mark(class_1799 stack) {
        return stack.method_7960() ? Mark.NONE : mark(stack.method_7909());
    }

    public static Mark mark(class_1792 item) {
        // Only block items get a mark, and the two block kinds matched by isStorage are always
        // exempt.
        if (!(item instanceof class_1747 block) || isStorage(block)) {
            return Mark.NONE;
        }
        // The schematic check comes first: an item in the plan with nothing left to place is
        // NOT_NEEDED even if it was set a moment ago.
        if (SchematicNeeds.isActive() && SchematicNeeds.isPartOf(item) && SchematicNeeds.needed(item) == 0) {
            return Mark.NOT_NEEDED;
        }
        // With the default 300, an item last placed 300 or more counted placements ago is UNUSED;
        // since returns 0 for unknown items, so they stay NONE.
        return PlacementTracker.since(item) >= threshold() ? Mark.UNUSED : Mark.NONE;
    }

    public static int threshold() {
        PreiswaechterConfig config = Building.config();
        // 300 applies while no config is loaded.
        return config == null ? 300 : config.buildThreshold().get();
    }

    private static boolean isStorage(class_1747 block) {
        return block.method_7711() instanceof class_2480 || block.method_7711() instanceof class_2336;
    }

    public static class_1792 best() {
        return best;
    }

    public static boolean inventoryFull() {
        return inventoryFull;
    }

    public static Verdict judge(class_1792 item, class_746 player) {
        Mark mark = mark(item);
        int needed = SchematicNeeds.isActive() && SchematicNeeds.isPartOf(item)
                ? SchematicNeeds.needed(item) : -1;
        // since and the count are read at this moment, so a Verdict does not follow later changes.
        return new Verdict(item, mark, PlacementTracker.since(item), needed, count(player.method_31548(), item));
    }

    public static List<Verdict> rank(class_746 player) {
        class_1661 inventory = player.method_31548();
        List<Verdict> out = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            // Duplicates are skipped by item identity, so three stacks of one block yield a single
            // Verdict whose inInventory already sums all three.
            if (mark(stack) != Mark.NONE && out.stream().noneMatch(verdict -> verdict.item() == stack.method_7909())) {
                out.add(judge(stack.method_7909(), player));
            }
        }
        // Nicht mehr Gebrauchtes zuerst, dann der längste Stillstand.
        out.sort(Comparator.comparing((Verdict verdict) -> verdict.mark() != Mark.NOT_NEEDED)
                .thenComparing(Comparator.comparingLong(Verdict::since).reversed()));
        // false orders before true, which puts NOT_NEEDED first; for example NOT_NEEDED since 10,
        // UNUSED since 900 and UNUSED since 400 come out in that order.
        return out;
    }

    private static int count(class_1661 inventory, class_1792 item) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            // Example: stacks of 64 and 32 of the item give 96.
            if (stack.method_7909() == item) {
                total += stack.method_7947();
            }
        }
        return total;
    }
}
