package de.alvera.preiswaechter.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of the drop lock and the accounting of the tool lock. */
class ToolRulesTest {

    /**
     * The value limit is in thousands: 25 blocks a value of 25 000.
     */
    private static final DropGuard.Rules ALL = new DropGuard.Rules(true, true, 25);

    @Test
    void dropGuardReasonsInOrderWithValueLimitAndUnknownValue() {
        // Own before enchanted before value; contents count only under the own rule.
        assertEquals(DropGuard.Reason.OWN, DropGuard.reason(new DropGuard.Item(true, true, true, 1e9), ALL));
        // With the first flag off, the second wins over the third.
        assertEquals(DropGuard.Reason.INSIDE, DropGuard.reason(new DropGuard.Item(false, true, true, 1e9), ALL));
        assertEquals(DropGuard.Reason.GEAR, DropGuard.reason(new DropGuard.Item(false, false, true, 1e9), ALL));
        // With both rules off nothing blocks, and a value of 0 stays under the limit.
        assertNull(DropGuard.reason(new DropGuard.Item(false, true, true, 0), new DropGuard.Rules(false, false, 25)));
        // The limit itself blocks, a cent below does not; an unknown value or a limit of 0 never blocks.
        assertEquals(DropGuard.Reason.VALUE, DropGuard.reason(new DropGuard.Item(false, false, false, 25_000), ALL));
        assertNull(DropGuard.reason(new DropGuard.Item(false, false, false, 24_999.99), ALL));
        assertNull(DropGuard.reason(new DropGuard.Item(false, false, false, Double.NaN), ALL));
        // A limit of 0 turns the value rule off even at 1e9.
        assertNull(DropGuard.reason(new DropGuard.Item(false, false, false, 1e9), new DropGuard.Rules(true, true, 0)));
    }

    @Test
    void dropGuardNoticeNamesTheWayThroughAndFindsRoomForItsLine() {
        assertEquals("Spitzhacke ist verzaubert · Shift+Q wirft doch",
                DropGuard.notice("Spitzhacke", DropGuard.Reason.GEAR, DropGuard.Way.SLOT, "Q"));
        // Outside the slots the way through is Shift+Klick, whatever key is passed.
        assertEquals("Kiste enthält ein OP-Item · Shift+Klick wirft doch",
                DropGuard.notice("Kiste", DropGuard.Reason.INSIDE, DropGuard.Way.OUTSIDE, "Q"));
        // The box needs 23 px: below the window when they are there, else above it, else at the top.
        assertEquals(457 + 7, DropGuard.noticeY(480, 100, 457));
        // 457 leaves 480 − 457 = 23 px below, just enough; 458 leaves 22, so the line goes above.
        assertEquals(100 - 16, DropGuard.noticeY(480, 100, 458));
        // With the window 22 px from the top there is no room above either.
        assertEquals(7, DropGuard.noticeY(480, 22, 470));
    }

    @Test
    void breakGuardCountsStrokesUntilTheirAcknowledgementHasSettled() {
        BreakGuard guard = new BreakGuard();
        long t = 1_000_000;
        // 14 − 2 = 12 still keeps the 10.
        assertTrue(guard.allows("main0", 14, 2, 10, 100, t));
        guard.sent("main0", 2, 1, 5, t);
        // Two strokes costing 2 each, in world 1, with sequences 5 and 6.
        guard.sent("main0", 2, 1, 6, t);
        // 14 shown, 4 in flight: one more stroke would leave 8.
        assertFalse(guard.allows("main0", 14, 2, 10, 100, t + 10));
        // Another hotbar slot is another tool.
        assertTrue(guard.allows("main1", 14, 2, 10, 100, t + 10));
        // An acknowledgement from another world or for earlier numbers settles nothing.
        guard.acked(2, 6, t + 20);
        // World 2 is not the strokes' world, and 4 is below both sequences.
        guard.acked(1, 4, t + 20);
        // Nearly a second later nothing has settled.
        assertFalse(guard.allows("main0", 14, 2, 10, 100, t + 1_000));
        // Acknowledged up to 6: both count another 150 ms, then the shown durability holds them.
        guard.acked(1, 6, t + 1_000);
        assertFalse(guard.allows("main0", 14, 2, 10, 100, t + 1_150));
        // 1 000 + 150 = 1 150 is the last millisecond they still count.
        assertTrue(guard.allows("main0", 14, 2, 10, 100, t + 1_151));
    }

    @Test
    void breakGuardLetsUnacknowledgedStrokesGo() {
        BreakGuard guard = new BreakGuard();
        long t = 1_000_000;
        // A block stroke whose acknowledgement is lost counts 5 s.
        guard.sent("main0", 2, 1, 5, t);
        // With 12 shown and 2 in flight, one more stroke would leave 8; at exactly 5 s it still
        // counts.
        assertFalse(guard.allows("main0", 12, 2, 10, 100, t + 5_000));
        assertTrue(guard.allows("main0", 12, 2, 10, 100, t + 5_001));
        // An attack (no sequence) counts two round trips and 250 ms: 450 ms at a ping of 100.
        guard.sent("off", 2, 1, -1, t);
        // 2 × 100 + 250 = 450.
        assertFalse(guard.allows("off", 12, 2, 10, 100, t + 450));
        assertTrue(guard.allows("off", 12, 2, 10, 100, t + 451));
        // A clock that moved back drops the stroke; a stroke that costs nothing is not kept.
        guard.sent("main2", 2, 1, -1, t);
        guard.sent("main2", 0, 1, -1, t);
        // Only the first stroke was kept and the clock is before it, so 12 − 2 = 10 meets the
        // keep.
        assertTrue(guard.allows("main2", 12, 2, 10, 100, t - 1));
    }
}
