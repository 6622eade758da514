package de.alvera.preiswaechter.games;

import java.util.ArrayList;
import java.util.List;

/** The round rules and referee of a Schere-Stein-Papier duel, one pick per round: first
 * to {@link #WINS} wins takes the duel. */
public final class DuelRules {
    private DuelRules() {
    }

    /** A rock-paper-scissors sign with its one-letter code. */
    public enum Move {
        SCISSORS('T', "Schere", "Schl\u00e4gt Papier"),
        ROCK('A', "Stein", "Schl\u00e4gt Schere"),
        PAPER('B', "Papier", "Schl\u00e4gt Stein");

        private final char code;
        private final String label;
        private final String hint;

        Move(char code, String label, String hint) {
            this.code = code;
            this.label = label;
            this.hint = hint;
        }

        public char code() {
            return code;
        }

        public String label() {
            return label;
        }

        public String hint() {
            return hint;
        }

        /** True if this sign beats the other (scissors cut paper, paper covers rock, rock blunts scissors). */
        public boolean beats(Move other) {
            return (this == ROCK && other == SCISSORS)
                || (this == SCISSORS && other == PAPER)
                || (this == PAPER && other == ROCK);
        }

        /** The move behind the letter, or null for anything unknown. */
        public static Move of(char code) {
            for (Move move : values()) {
                if (move.code == code) return move;
            }
            return null;
        }
    }

    /** Wins the duel needs. */
    public static final int WINS = 3;
    /** Rounds after which the duel ends even without {@link #WINS} wins. */
    public static final int MAX_ROUNDS = 9;

    /** One resolved round for the score line: winner 1 = side a, 2 = side b, 0 = draw. */
    public record Round(Move a, Move b, int winner) {
    }

    /** Everything the banners and the board need, derived from both picks. */
    public record State(List<Round> rounds, int winsA, int winsB, int round, int winner) {
        public boolean over() {
            return winner != 0;
        }
    }

    /**
     * Replays the duel from both full pick strings: round n uses char n of each side. It
     * stops at {@link #WINS} wins, at {@link #MAX_ROUNDS}, or at the first missing or
     * unknown char, so a partial or corrupt side value just yields a short replay. winner
     * is 1 or 2, 3 for a tie after {@link #MAX_ROUNDS}, or 0 while the duel is still
     * undecided; {@code round} is the number of rounds played.
     */
    public static State of(String mineA, String mineB) {
        List<Round> rounds = new ArrayList<>();
        int wA = 0;
        int wB = 0;
        int winner = 0;
        // Only rounds both sides have picked are replayed; with "TAB" against "AB" just two rounds
        // run.
        int n = Math.min(mineA.length(), mineB.length());
        // The loop stops as soon as a winner is set, so rounds after a decided duel are never read
        // even when both strings are longer.
        for (int i = 0; i < n && winner == 0; i++) {
            Move a = Move.of(mineA.charAt(i));
            Move b = Move.of(mineB.charAt(i));
            // One unknown letter on either side ends the replay here; later valid letters are
            // ignored rather than skipped to.
            if (a == null || b == null) break;
            // Equal signs beat neither way, so the result is 0 and neither win count moves.
            int result = a.beats(b) ? 1 : b.beats(a) ? 2 : 0;
            rounds.add(new Round(a, b, result));
            wA += result == 1 ? 1 : 0;
            wB += result == 2 ? 1 : 0;
            // Reaching WINS settles the duel before the MAX_ROUNDS check, so a third win in round
            // 9 counts as a win, not a tie.
            if (wA == WINS || wB == WINS) winner = wA == WINS ? 1 : 2;
            else if (rounds.size() == MAX_ROUNDS) winner = wA > wB ? 1 : wB > wA ? 2 : 3;
        }
        return new State(rounds, wA, wB, rounds.size(), winner);
    }
}
