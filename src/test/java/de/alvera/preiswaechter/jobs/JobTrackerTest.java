package de.alvera.preiswaechter.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** How JobTracker reads the action bar's job lines and the server's job messages. */
class JobTrackerTest {

    /**
     * Fifteen minutes, passed as the pause limit to every call.
     */
    private static final long PAUSE = 15 * 60_000;

    private static JobTracker.Session read(String line) {
        // The listener ignores every event, so only the tracker's own state is checked.
        JobTracker tracker = new JobTracker(null, (m, e) -> { });
        // Only a line that onActionBar accepts yields a session. Any other line gives null.
        return tracker.onActionBar(line, 1_000, PAUSE) ? tracker.current() : null;
    }

    @Test
    void actionBarLineGivesMoneyXpLevelAndProgress() {
        // Colour codes, grouped numbers and a decimal comma; the XP is the number no other part took.
        JobTracker.Session s = read("§6Minenarbeiter §7| §a+1.234,50$ §7| §b+2.000 XP §7| Lvl. 12 (45,3%)");
        assertEquals("Minenarbeiter", s.job());
        assertEquals(1234.5, s.money(), 1e-9);
        assertEquals(2000, s.xp(), 1e-9);
        assertEquals(12, s.level());
        assertEquals(45.3, s.percent(), 1e-9);

        // The dollar sign may stand before the amount, and the XP before the money.
        s = read("Holzfäller +7 XP $ 3,5");
        assertEquals(3.5, s.money(), 1e-9);
        assertEquals(7, s.xp(), 1e-9);
        assertEquals(0, s.level());

        // Not a job gain: no dollar sign, no job name, or no XP beside the money.
        assertNull(read("Minenarbeiter +34 XP"));
        assertNull(read("Kontostand: 1.000$ 5"));
        assertNull(read("Minenarbeiter +5$"));
    }

    @Test
    void chatEchoWagesAndTreasureMeter() {
        JobTracker tracker = new JobTracker(null, (m, e) -> { });
        // This line at one second starts the session with 10 $ and 34 XP.
        tracker.onActionBar("Minenarbeiter +10$ +34 XP", 1_000, PAUSE);
        // The same XP by chat within three seconds is an echo, later it counts again.
        tracker.onChat("OPSUCHT » Du hast 34 XP für deinen Job Minenarbeiter erhalten", 2_000, PAUSE);
        assertEquals(34, tracker.current().xp(), 1e-9);
        // Seven seconds after the echo the same message counts again: 34 + 34 = 68.
        tracker.onChat("OPSUCHT » Du hast 34 XP für deinen Job Minenarbeiter erhalten", 9_000, PAUSE);
        assertEquals(68, tracker.current().xp(), 1e-9);
        // Only OPSUCHT's own messages count.
        tracker.onChat("Tom: Du hast 34 XP für deinen Job Minenarbeiter erhalten", 9_500, PAUSE);
        assertEquals(68, tracker.current().xp(), 1e-9);

        // A wage right after work replaces the action-bar money it pays; one long after work does not count.
        tracker.onChat("OPSUCHT » Du hast deinen Lohn von 1.500,25 $ erhalten", 60_000, PAUSE);
        // The wage takes the place of the 10 $ from the action bar instead of adding to it.
        assertEquals(1500.25, tracker.money(), 1e-9);
        assertEquals(1, tracker.wagesCount());
        // Coming long after the last work, this wage leaves money unchanged but still adds to
        // paidTotal: 1500.25 + 100 = 1600.25.
        tracker.onChat("OPSUCHT » Du hast deinen Lohn von 100 $ erhalten", 400_000, PAUSE);
        assertEquals(1500.25, tracker.money(), 1e-9);
        assertEquals(1600.25, tracker.paidTotal(), 1e-9);

        // The treasure meter starts with the first treasure and wraps at 100.000 XP.
        assertFalse(tracker.treasure("Minenarbeiter").known());
        tracker.onActionBar("Minenarbeiter +1$ +1 XP", 500_000, PAUSE);
        tracker.onChat("OPSUCHT » Du hast einen Jobschatz erhalten!", 510_000, PAUSE);
        // After the treasure, 99.000 + 2.500 = 101.500 XP, which wraps past 100.000 to 1.500.
        tracker.onActionBar("Minenarbeiter +1$ +99.000 XP", 520_000, PAUSE);
        tracker.onActionBar("Minenarbeiter +1$ +2.500 XP", 530_000, PAUSE);
        JobTracker.Treasure treasure = tracker.treasure("Minenarbeiter");
        assertTrue(treasure.known());
        assertEquals(1, treasure.found());
        assertEquals(1500, treasure.xp(), 1e-9);
    }

    @Test
    void levelUpIsExtrapolatedFromTheProgressSinceTheLevelWasFirstRead() {
        JobTracker tracker = new JobTracker(null, (m, e) -> { });
        // Level 7 at 40 % at time zero is the anchor for the estimate.
        tracker.onActionBar("Gräber +1$ +5 XP Level 7 40%", 0, PAUSE);
        tracker.onActionBar("Gräber +1$ +5 XP Level 7 50%", 10 * 60_000, PAUSE);
        // 10 % in ten active minutes: the remaining 50 % take fifty.
        assertEquals(50 * 60_000, tracker.untilLevelUp(tracker.current(), 10 * 60_000, PAUSE));
        // A new level sets a new anchor: no estimate until there is progress on it.
        tracker.onActionBar("Gräber +1$ +5 XP Level 8 1%", 11 * 60_000, PAUSE);
        // -1 means there is no estimate yet.
        assertEquals(-1, tracker.untilLevelUp(tracker.current(), 11 * 60_000, PAUSE));
    }
}
