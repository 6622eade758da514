package de.alvera.preiswaechter.v1_21_11.build.spray;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Can swaps between an inventory slot and a hotbar slot, tracked until the server has answered. Server slot and
 * contents packets that still show a swap in flight as undone are repaired against it.
 */
public final class CanSwaps {
    /** An empty slot. */
    public static final int EMPTY = -1;

    /** A slot holding something that isn't a spray can. */
    public static final int OTHER = -2;

    /** Swaps that may be in flight at once. */
    private static final int MAX_PENDING = 3;

    /** Repair tracking gives up after this long. */
    private static final int HARD_TIMEOUT_TICKS = 40;

    /**
     * Sized for MAX_PENDING; canSwap keeps new swaps below it, while lock() adds without that
     * check.
     */
    private static final List<PendingSwap> pending = new ArrayList<>(MAX_PENDING);

    /** How often a server packet undoing one of our swaps was repaired. */
    static int repaired;

    private CanSwaps() {}

    /** The kind of a stack: a spray can's colour ordinal, {@link #EMPTY} or {@link #OTHER}. */
    public static int canKind(final class_1799 stack) {
        if (stack.method_7960()) return EMPTY;
        final class_1767 color = SprayCans.colorOf(stack);
        return color == null ? OTHER : color.ordinal();
    }

    /** A new world, the old swaps are irrelevant. */
    public static void reset() {
        pending.clear();
    }

    /** Whether one more swap may be started. */
    public static boolean canSwap() {
        return pending.size() < MAX_PENDING;
    }

    /** Whether a slot is part of a swap still in flight. */
    public static boolean isLocked(final int slot) {
        for (final PendingSwap swap : pending) {
            if (swap.hotbar == slot || swap.main == slot) return true;
        }
        return false;
    }

    /** How many swaps are still tracked. */
    public static int pendingCount() {
        return pending.size();
    }

    /** Once per game tick: drops swaps the server has answered or that timed out. */
    public static void tick(final long tick) {
        if (pending.isEmpty()) return;
        // At least 4 ticks; with a round trip of 3 ticks it is 7.
        final int timeout = Math.max(4, 2 * NetTracker.rttTicks() + 1);
        // done when the click after the swap is acked, or the one before it and the timeout has passed,
        // or at the hard timeout
        pending.removeIf(swap -> NetTracker.isAcked(swap.firstSeqAfter)
                || NetTracker.isAcked(swap.lastSeqBefore) && tick - swap.startTick >= timeout
                || tick - swap.startTick > HARD_TIMEOUT_TICKS);
    }

    /**
     * Swaps inventory slot {@code main} with hotbar slot {@code hotbar} through the inventory menu and tracks the
     * swap until the server has answered. False when the player's own inventory menu isn't the open one.
     */
    public static boolean swap(final class_310 client, final int main, final int hotbar, final long tick,
            final ToIntFunction<class_1799> kinds, final boolean lockOnly) {
        final class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null || client.field_1761 == null
                || player.field_7512 != player.field_7498) {
            return false;
        }
        final class_1661 inv = player.method_31548();
        // Kinds are read before the click, when hotbar still holds the old stack and main the new
        // one.
        final int oldKind = kinds.applyAsInt(inv.method_5438(hotbar));
        final int newKind = kinds.applyAsInt(inv.method_5438(main));

        // the last sequence sent before the swap; the next use gets the one after it
        final int lastSeqBefore = NetTracker.currentSequence(client.field_1687);
        // Swap click type: number-key swap between the menu slot main and hotbar index hotbar.
        client.field_1761.method_2906(player.field_7498.field_7763, main, hotbar,
                class_1713.field_7791, player);
        final int firstSeqAfter = lastSeqBefore + 1;

        pending.add(new PendingSwap(hotbar, main, oldKind, newKind,
                inv.method_5438(main).method_7972(), inv.method_5438(hotbar).method_7972(),
                lastSeqBefore, firstSeqAfter, tick, lockOnly, kinds));
        return true;
    }

    /** Blocks two slots for a click in flight without a swap behind it; nothing to repair. */
    public static void lock(final int hotbar, final int main, final int seq, final long tick) {
        // Empty stacks and a null kinds function are safe only because lockOnly makes both repair
        // methods skip this entry.
        pending.add(new PendingSwap(hotbar, main, EMPTY, EMPTY, class_1799.field_8037, class_1799.field_8037,
                seq, seq + 1, tick, true, null));
    }

    /**
     * A slot packet from the server. If it still shows a swap in flight as undone, the stack is put where the swap
     * moved it and the other slot keeps the swapped content.
     */
    public static void onServerSlot(final class_310 client, final int slot, final class_1799 stack) {
        if (pending.isEmpty()) return;
        final class_746 player = client.field_1724;
        if (player == null) return;
        final class_1661 inv = player.method_31548();
        for (final PendingSwap swap : pending) {
            if (swap.lockOnly) continue;
            final int kind = swap.kinds.applyAsInt(stack);
            // The hotbar getting the old kind back means the server still shows the swap undone;
            // the stack goes to main and hotbar gets the swapped content.
            if (slot == swap.hotbar && kind == swap.oldKind) {
                inv.method_5447(swap.main, stack.method_7972());
                inv.method_5447(swap.hotbar, swap.hotbarAfter.method_7972());
                repaired++;
                // Stops after the first repair, so one packet corrects at most one pending swap.
                return;
            }
            if (slot == swap.main && kind == swap.newKind) {
                inv.method_5447(swap.hotbar, stack.method_7972());
                inv.method_5447(swap.main, swap.mainAfter.method_7972());
                repaired++;
                return;
            }
        }
    }

    /** The server resent the whole inventory: every swap in flight that shows up undone is applied again. */
    public static void onServerContents(final class_310 client) {
        if (pending.isEmpty()) return;
        final class_746 player = client.field_1724;
        if (player == null) return;
        final class_1661 inv = player.method_31548();
        for (final PendingSwap swap : pending) {
            if (swap.lockOnly) continue;
            final class_1799 hotbar = inv.method_5438(swap.hotbar);
            final class_1799 main = inv.method_5438(swap.main);
            // Both slots must show the pre-swap kinds; a partly changed inventory is left as the
            // server sent it.
            if (swap.kinds.applyAsInt(hotbar) == swap.oldKind && swap.kinds.applyAsInt(main) == swap.newKind) {
                // Moves the stacks themselves rather than copies; each ends up in the other slot.
                inv.method_5447(swap.hotbar, main);
                inv.method_5447(swap.main, hotbar);
                repaired++;
            }
        }
    }

    /**
     * @param lockOnly only blocks the slots, nothing to repair
     * @param kinds    how this swap tells stacks apart
     */
    private record PendingSwap(int hotbar, int main, int oldKind, int newKind,
            class_1799 mainAfter, class_1799 hotbarAfter, int lastSeqBefore, int firstSeqAfter, long startTick,
            boolean lockOnly, ToIntFunction<class_1799> kinds) {}
}
