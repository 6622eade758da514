package de.alvera.preiswaechter.games;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The referees of the mini games: both players replay the same picks to the same result. */
class GameRulesTest {

    @Test
    void duelEndsAtThreeWinsAndStopsAtAnUnknownSign() {
        // T scissors, A rock, B paper: win, draw, loss, win, win; the sixth pick is never read.
        DuelRules.State state = DuelRules.of("AATBTA", "TAAABT");
        // Bravo wins round 1 with rock against scissors.
        assertEquals(1, state.winner());
        assertEquals(3, state.winsA());
        assertEquals(1, state.winsB());
        assertEquals(5, state.round());
        // X is no sign, so the duel stops after one counted round with no winner.
        DuelRules.State cut = DuelRules.of("AXA", "TTT");
        assertEquals(1, cut.round());
        assertEquals(0, cut.winner());
    }

    @Test
    void duelIsATieAfterNineEvenRounds() {
        // Nine drawn rounds end with winner 3, the tie.
        assertEquals(3, DuelRules.of("AAAAAAAAA", "AAAAAAAAA").winner());
    }

    @Test
    void fourFindsADiagonalAndStopsAtAFullColumn() {
        // First player builds the rising diagonal (0,0) (1,1) (2,2) (3,3).
        FourRules.State won = FourRules.of(new int[]{0, 1, 2, 2, 3, 3}, new int[]{1, 2, 3, 3, 6});
        assertEquals(1, won.winner());
        // Column and row pairs of the four winning discs.
        assertArrayEquals(new int[]{0, 0, 1, 1, 2, 2, 3, 3}, won.line());
        // No one moves next once the game is won.
        assertEquals(0, won.next());
        // Seven drops into column 0, which holds six; the seventh is not made, so the first player
        // is still to move.
        FourRules.State full = FourRules.of(new int[]{0, 0, 0, 0}, new int[]{0, 0, 0});
        assertEquals(6, full.moves());
        assertEquals(1, full.next());
        assertEquals(0, full.winner());
    }
}
