package de.alvera.preiswaechter.kart;

import java.util.Random;

/**
 * What a box gives: the further behind, the stronger the item. The leader gets traps and the
 * shield, the back of the field boosts, pearls, bees and the frost breath.
 */
public final class ItemRoll {

    /** Seconds behind the leader from which a kart counts as far behind. */
    static final double FAR = 6.0;
    /** No frost breath in the first seconds of a race, and none in the last ones. */
    static final long FROST_FROM = 10_000L, FROST_UNTIL = 5_000L;

    /** A rolled item and how often it can be used. */
    public record Pick(KartItem item, int uses) { }

    private ItemRoll() {
    }

    /** How many seconds the kart is behind the leader at the given pace; never negative. */
    public static double gap(double leaderDist, double myDist, double pace) {
        return Math.max(0, leaderDist - myDist) / Math.max(1e-3, pace);
    }

    /**
     * Roll an item for a kart in {@code place} (1 = leading) of {@code field} karts, {@code gap}
     * seconds behind the leader, {@code raceTimeMs} into the race with about {@code msLeft} to go.
     * While the leader is already under attack, no second frost breath is handed out.
     */
    public static Pick roll(Random dice, int place, int field, double gap, long raceTimeMs, long msLeft,
                            boolean leaderUnderAttack) {
        boolean leading = place <= 1 || field <= 1;
        // 0 at the front, 1 far behind: the place and the gap both count.
        double share = field <= 1 ? 0 : (place - 1) / (double) (field - 1);
        double behind = leading ? 0 : Math.min(1, 0.5 * share + 0.5 * Math.min(1, gap / FAR));
        boolean frost = !leading && !leaderUnderAttack && raceTimeMs >= FROST_FROM && msLeft >= FROST_UNTIL;

        double[] weight = new double[KartItem.values().length];
        weight[KartItem.SLIME.ordinal()] = 3.0 - 2.5 * behind;
        weight[KartItem.WEB.ordinal()] = 2.5 - 2.0 * behind;
        weight[KartItem.TOTEM.ordinal()] = 2.0 - 1.5 * behind;
        weight[KartItem.ROCKET.ordinal()] = 2.0 + 0.5 * behind;
        weight[KartItem.SUGAR.ordinal()] = 1.0 + 2.5 * behind;
        weight[KartItem.PEARL.ordinal()] = leading ? 0 : 0.5 + 2.0 * behind;
        // Bees need a kart ahead to chase.
        weight[KartItem.BEES.ordinal()] = leading ? 0 : 1.0 + 1.5 * behind;
        weight[KartItem.FROST.ordinal()] = frost ? 2.0 * behind : 0;

        double total = 0;
        for (double w : weight) total += Math.max(0, w);
        double pick = dice.nextDouble() * total;
        KartItem item = KartItem.SLIME;
        for (KartItem candidate : KartItem.values()) {
            double w = Math.max(0, weight[candidate.ordinal()]);
            if (w <= 0) continue;
            item = candidate;
            if (pick < w) break;
            pick -= w;
        }

        // Far behind, boosts come three at a time and rockets in pairs.
        int uses = 1;
        if (item == KartItem.SUGAR && behind > 0.6) uses = 3;
        else if (item == KartItem.ROCKET && behind > 0.5) uses = 2;
        return new Pick(item, uses);
    }
}
