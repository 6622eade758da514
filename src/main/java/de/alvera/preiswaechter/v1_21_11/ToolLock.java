package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.tools.BreakGuard;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_640;

/**
 * The client half of the tool breakage lock. Holds only the stroke costs per held item and the thin
 * access to the addon's guard and configuration; every ruling is made by {@link BreakGuard}.
 */
public final class ToolLock {
    public static final int MINE = 2;
    public static final int HIT = 2;

    private ToolLock() {
    }

    /** Durability cost of using the held item. */
    public static int useCost(class_1799 held) {
        if (held.method_31574(class_1802.field_8378)) return 5;
        if (held.method_31574(class_1802.field_8184)) return 7;
        if (held.method_31574(class_1802.field_8399)) return 3;
        if (held.method_31574(class_1802.field_8102)
                || held.method_31574(class_1802.field_8547)
                || held.method_31574(class_1802.field_42716)
                || held.method_31574(class_1802.field_23254)
                || held.method_31573(class_3489.field_63257)) return 1;
        return 0;
    }

    /** Durability cost of using the held item on a block. */
    public static int useOnCost(class_1799 held) {
        if (held.method_31573(class_3489.field_42612)
                || held.method_31573(class_3489.field_42615)
                || held.method_31573(class_3489.field_42613)
                || held.method_31574(class_1802.field_8868)
                || held.method_31574(class_1802.field_8884)
                || held.method_31574(class_1802.field_42716)) return 1;
        return 0;
    }

    /** Durability cost of using the held item on an entity. */
    public static int interactCost(class_1799 held) {
        if (held.method_31574(class_1802.field_42716)) return 16;
        if (held.method_31574(class_1802.field_8868)) return 1;
        return 0;
    }

    private static BreakGuard guard(class_1657 player) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        if (addon == null || addon.activeServer() == null
                || !addon.configuration().toolLock().get()
                || player == null || player.method_31549().field_7477) return null;
        return addon.breakGuard();
    }

    /** Per-tool key: the off hand, or the selected main-hand slot. */
    private static String key(class_1657 player, class_1268 hand) {
        // Main-hand keys carry the selected slot number, so each hotbar tool is tracked apart.
        return hand == class_1268.field_5810 ? "off" : "main" + player.method_31548().method_67532();
    }

    private static int ping(class_1657 player) {
        class_640 entry = class_310.method_1551().method_1562() == null
                ? null : class_310.method_1551().method_1562().method_2871(player.method_5667());
        // With no connection or list entry, 100 ms is assumed; negative latencies are clamped to
        // 0.
        return entry == null ? 100 : Math.max(0, entry.method_2959());
    }

    /** True when the guard blocks this stroke; a notice is shown then. */
    public static boolean stops(class_1657 player, class_1268 hand, int cost) {
        BreakGuard guard = guard(player);
        if (guard == null || cost <= 0) return false;
        class_1799 held = player.method_5998(hand);
        // Empty or undamageable items are never blocked.
        if (held.method_7960() || !held.method_7963()) return false;
        // Remaining uses: maximum damage minus damage taken.
        int durability = held.method_7936() - held.method_7919();
        int rest = PreiswaechterAddon.get().configuration().toolLockRest().get();
        if (guard.allows(key(player, hand), durability, cost, rest, ping(player), System.currentTimeMillis())) return false;
        notice(held, durability);
        return true;
    }

    /** Records the stroke with the guard; a no-op without a guard or a damageable tool. */
    public static void sent(class_1657 player, class_1268 hand, int cost, int before, int after) {
        BreakGuard guard = guard(player);
        // The empty stack takes the place of a missing player, so the checks below stay null-free.
        class_1799 held = player == null
                ? class_1799.field_8037 : player.method_5998(hand);
        if (guard == null || cost <= 0 || held.method_7960() || !held.method_7963()) return;
        guard.sent(key(player, hand), cost, before, after, System.currentTimeMillis());
    }

    /** Passes an acknowledgement on to the guard. */
    public static void acked(int before, int after) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // This goes to the addon's guard directly, with no server or config check, unlike guard().
        if (addon != null) addon.breakGuard().acked(before, after, System.currentTimeMillis());
    }

    private static long noticeAt;
    private static long soundAt;

    private static void notice(class_1799 held, int durability) {
        long now = System.currentTimeMillis();
        // The chat notice is limited to once per 400 ms, and the warning sound to once per 2.5 s,
        // so held-down clicks do not spam.
        if (now - noticeAt > 400L) {
            noticeAt = now;
            class_310.method_1551().field_1705.method_1758(
                    class_2561.method_43473()
                            .method_10852(class_2561.method_43470("Bruch-Sperre  ").method_27695(
                                    class_124.field_1061, class_124.field_1067))
                            .method_10852(class_2561.method_43470(
                                    held.method_7964().getString() + " hat nur noch " + durability
                                            + " \u00b7 erst reparieren").method_27692(class_124.field_1068)), false);
        }
        if (now - soundAt > 2_500L) {
            soundAt = now;
            PreiswaechterAddon.get().sounds().warning();
        }
    }
}
