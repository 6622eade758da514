package de.alvera.preiswaechter.kart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules under the ghost replay and the item boxes. */
class KartRulesTest {

    @Test
    void theGhostKeepsItsLapThroughTheFileAndReplaysBetweenItsSamples() {
        // Each sample is time, x, y, z and yaw, and 5230 is the lap time.
        Ghost ghost = new Ghost("Ring", 5230, List.of(
                new float[] {0, 10.5f, 64, -3.25f, 170},
                new float[] {50, 11.5f, 64.5f, -3.25f, -170},
                new float[] {100, 12.5f, 65, -1.25f, -90}));
        Ghost read = Ghost.decode("Ring", ghost.encode());
        assertEquals(5230, read.time());
        assertEquals(3, read.size());
        // 75 lies between the samples at 50 and 100, and the encoded and decoded ghosts must agree
        // there.
        assertArrayEquals(ghost.at(75), read.at(75), 0.01f);

        // Halfway between two samples; the turn takes the short way across 180°.
        float[] half = read.at(25);
        // At 25, halfway: x is (10.5 + 11.5) / 2 = 11 and y is 64.25. Yaw from 170 to −170 passes
        // 180, not 0.
        assertArrayEquals(new float[] {11f, 64.25f, -3.25f}, new float[] {half[0], half[1], half[2]}, 0.01f);
        assertEquals(180f, Math.abs(half[3]), 0.01f);
        // Before the first and after the last sample it stands at the ends.
        assertArrayEquals(new float[] {10.5f, 64, -3.25f, 170}, read.at(-5), 0.01f);
        assertArrayEquals(new float[] {12.5f, 65, -1.25f, -90}, read.at(9000), 0.01f);
        // Moved with a copied track, and thinned to every second sample (the last one always kept).
        assertEquals(7.5f, read.movedBy(-3, 0, 0).at(0)[0], 0.01f);
        assertEquals(2, read.thinned(2).size());

        // Text that is not a ghost, a lap without samples and a sample with too few numbers all
        // give null.
        assertNull(Ghost.decode("Ring", "kaputt"));
        assertNull(Ghost.decode("Ring", "0;"));
        assertNull(Ghost.decode("Ring", "5230;50,1,2"));
    }

    @Test
    void theLeaderRollsNoChasingItemsAndTheFrostWaitsForItsTime() {
        // The fixed seed makes the 2000 rolls repeatable.
        Random dice = new Random(7);
        Set<KartItem> leader = EnumSet.noneOf(KartItem.class);
        Set<KartItem> last = EnumSet.noneOf(KartItem.class);
        for (int i = 0; i < 2000; i++) {
            leader.add(ItemRoll.roll(dice, 1, 4, 0, 30_000, 60_000, false).item());
            ItemRoll.Pick far = ItemRoll.roll(dice, 4, 4, 12, 30_000, 60_000, false);
            last.add(far.item());
            // Far behind, boosts come three at a time and rockets in pairs.
            if (far.item() == KartItem.SUGAR) assertEquals(3, far.uses());
            if (far.item() == KartItem.ROCKET) assertEquals(2, far.uses());
            // No frost in the first ten seconds, in the last five, or while the leader is under attack.
            assertTrue(ItemRoll.roll(dice, 4, 4, 12, 9_000, 60_000, false).item() != KartItem.FROST);
            assertTrue(ItemRoll.roll(dice, 4, 4, 12, 30_000, 4_000, false).item() != KartItem.FROST);
            assertTrue(ItemRoll.roll(dice, 4, 4, 12, 30_000, 60_000, true).item() != KartItem.FROST);
        }
        // Over all rolls the leader only ever got these five items, never FROST.
        assertEquals(EnumSet.of(KartItem.SLIME, KartItem.WEB, KartItem.TOTEM, KartItem.ROCKET, KartItem.SUGAR), leader);
        assertEquals(EnumSet.allOf(KartItem.class), last);
        // (40 − 20) / 10 = 2. Reversed, the gap is 0, not negative.
        assertEquals(2.0, ItemRoll.gap(40, 20, 10), 1e-9);
        assertEquals(0.0, ItemRoll.gap(20, 40, 10), 1e-9);
    }
}
