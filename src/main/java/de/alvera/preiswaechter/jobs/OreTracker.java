/*
 * Turns successive inventory readings into per-item gains credited to mining, and models expected
 * ore drops. Each reading passes through fold, which rewrites storage blocks into base item units,
 * and inventory compares it with a short history kept in recent. blockBroken must be called on
 * every break, since inventory reports gains only within AFTER_BREAK_MS of the latest break, never
 * while a window is open and never on its first call.
 */
package de.alvera.preiswaechter.jobs;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class OreTracker {

    public enum Kind { DROP, BLOCK }

    /**
     * DROP entries have no drop id and zero drops; BLOCK entries name the item they drop and its
     * mean count, and uniform selects the additive fortune rule in drops.
     */
    public record Ore(String id, String label, Kind kind, String drop, double drops, boolean uniform) {}

    /**
     * One storage item equals the given count of its base item, so gold_block counts as 81
     * gold_nugget.
     */
    public static final Map<String, Map.Entry<String, Integer>> STORED = Map.ofEntries(
            Map.entry("diamond_block", Map.entry("diamond", 9)),
            Map.entry("emerald_block", Map.entry("emerald", 9)),
            Map.entry("lapis_block", Map.entry("lapis_lazuli", 9)),
            Map.entry("redstone_block", Map.entry("redstone", 9)),
            Map.entry("coal_block", Map.entry("coal", 9)),
            Map.entry("raw_iron_block", Map.entry("raw_iron", 9)),
            Map.entry("raw_gold_block", Map.entry("raw_gold", 9)),
            Map.entry("raw_copper_block", Map.entry("raw_copper", 9)),
            Map.entry("quartz_block", Map.entry("quartz", 4)),
            Map.entry("amethyst_block", Map.entry("amethyst_shard", 4)),
            Map.entry("gold_ingot", Map.entry("gold_nugget", 9)),
            Map.entry("gold_block", Map.entry("gold_nugget", 81)));

    /**
     * Level 0 gives 1.0, level 1 gives 1 + 2/6 ≈ 1.33, level 3 gives 1 + 12/10 = 2.2.
     */
    static double fortune(int level) {
        return 1.0 + level * (level + 1) / (2.0 * (level + 2));
    }

    static double drops(Ore ore, int fortune) {
        // At level 3, uniform redstone_ore goes from 4.5 to 4.5 + 1.5 = 6.0, while lapis_ore
        // scales from 6.5 to 6.5 × 2.2 = 14.3.
        return ore.uniform() ? ore.drops() + fortune / 2.0 : ore.drops() * fortune(fortune);
    }

    public static double expectedDrops(Ore ore, int fortune) {
        return drops(ore, fortune);
    }

    public static final Map<String, Ore> ORES;

    static {
        Map<String, Ore> ores = new LinkedHashMap<>();
        // Base items are keys of ORES too, so gains in items such as diamond or coal pass the
        // check in inventory.
        for (String[] drop : new String[][] {
                {"diamond", "Diamant"}, {"emerald", "Smaragd"}, {"ancient_debris", "Antiker Schutt"},
                {"quartz", "Quarz"}, {"gold_nugget", "Goldnugget"}, {"raw_gold", "Rohgold"},
                {"raw_iron", "Roheisen"}, {"raw_copper", "Rohkupfer"}, {"lapis_lazuli", "Lapis"},
                {"redstone", "Redstone"}, {"coal", "Kohle"}, {"amethyst_shard", "Amethyst"}}) {
            ores.put(drop[0], new Ore(drop[0], drop[1], Kind.DROP, null, 0, false));
        }
        // Each call adds the stone id and its deepslate_ variant with identical drop values.
        block(ores, "diamond_ore", "Diamanterz", "diamond", 1, false);
        block(ores, "emerald_ore", "Smaragderz", "emerald", 1, false);
        block(ores, "gold_ore", "Golderz", "raw_gold", 1, false);
        block(ores, "iron_ore", "Eisenerz", "raw_iron", 1, false);
        block(ores, "copper_ore", "Kupfererz", "raw_copper", 3.5, false);
        block(ores, "lapis_ore", "Lapiserz", "lapis_lazuli", 6.5, false);
        block(ores, "redstone_ore", "Redstone-Erz", "redstone", 4.5, true);
        block(ores, "coal_ore", "Kohleerz", "coal", 1, false);
        ores.put("nether_quartz_ore", new Ore("nether_quartz_ore", "Netherquarzerz", Kind.BLOCK, "quartz", 1, false));
        ores.put("nether_gold_ore", new Ore("nether_gold_ore", "Nethergolderz", Kind.BLOCK, "gold_nugget", 4, false));
        ORES = Collections.unmodifiableMap(ores);
    }

    private static void block(Map<String, Ore> ores, String id, String label, String drop, double mean, boolean uniform) {
        ores.put(id, new Ore(id, label, Kind.BLOCK, drop, mean, uniform));
        ores.put("deepslate_" + id, new Ore("deepslate_" + id, label, Kind.BLOCK, drop, mean, uniform));
    }

    public static final Set<String> COUNTED;
    static {
        Set<String> counted = new HashSet<>(ORES.keySet());
        counted.addAll(STORED.keySet());
        COUNTED = Collections.unmodifiableSet(counted);
    }

    /**
     * Example: 2 diamond_block and 3 diamond fold to diamond 21, so packing diamonds into a block
     * leaves the folded total unchanged and shows no gain.
     */
    static Map<String, Integer> fold(Map<String, Integer> counts) {
        Map<String, Integer> folded = new HashMap<>();
        counts.forEach((id, count) -> {
            Map.Entry<String, Integer> store = STORED.get(id);
            if (store != null) folded.merge(store.getKey(), count * store.getValue(), Integer::sum);
            else folded.merge(id, count, Integer::sum);
        });
        return folded;
    }

    static final long HOLD_MS = 160;
    static final long AFTER_BREAK_MS = 1500;

    private record Snapshot(long at, Map<String, Integer> counts) {}

    private final Deque<Snapshot> recent = new ArrayDeque<>();
    /**
     * Half of Long.MIN_VALUE keeps now minus it from overflowing while staying far above
     * AFTER_BREAK_MS, so nothing counts before the first break.
     */
    private long lastBreakAt = Long.MIN_VALUE / 2;

    public void blockBroken(long at) {
        this.lastBreakAt = at;
    }

    public Map<String, Integer> inventory(Map<String, Integer> raw, boolean windowOpen, long now) {
        Map<String, Integer> interval = fold(raw);
        Map<String, Integer> baseline = null;
        // The baseline is the previous reading, however old, raised per id to the maximum of
        // readings within HOLD_MS; with diamond 10 at 0 ms, 9 at 100 ms and 10 now at 150 ms it is
        // 10, so a brief dip and recovery gives no gain.
        if (!recent.isEmpty()) {
            baseline = new HashMap<>(recent.peekLast().counts());
            for (Snapshot snapshot : recent) {
                if (now - snapshot.at() <= HOLD_MS) {
                    final Map<String, Integer> floor = baseline;
                    snapshot.counts().forEach((id, count) -> floor.merge(id, count, Math::max));
                }
            }
        }
        // Storing before the early return lets readings taken with a window open or far from a
        // break serve as baseline later; trimming always keeps one entry.
        recent.addLast(new Snapshot(now, interval));
        while (recent.size() > 1 && now - recent.peekFirst().at() > HOLD_MS) recent.removeFirst();

        if (baseline == null || windowOpen || now - lastBreakAt > AFTER_BREAK_MS) return Map.of();
        Map<String, Integer> gained = new HashMap<>();
        for (Map.Entry<String, Integer> entry : interval.entrySet()) {
            int delta = entry.getValue() - baseline.getOrDefault(entry.getKey(), 0);
            if (delta <= 0) continue;
            // Only increases count, and only for ids in ORES.
            if (ORES.containsKey(entry.getKey())) gained.put(entry.getKey(), delta);
        }
        return gained;
    }
}
