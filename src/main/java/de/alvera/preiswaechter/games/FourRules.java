package de.alvera.preiswaechter.games;

/** The board, rules, and referee of Vier-in-einer-Reihe, ending on the first four in a row. */
public final class FourRules {
    private FourRules() {
    }

    public static final int COLUMNS = 7;
    public static final int ROWS = 6;

    /**
     * The game reconstructed from both pick lists: an invalid pick (out of range or a full
     * column) ends the replay right there, and the board stays whatever the last valid drop
     * made. winner is 1 or 2 once someone holds a line, 3 for a full board, 0 otherwise.
     * cells[column][row], 1 or 2 per player, bottom row first; line is
     * {@code [column,row,...]} four in a row when won; last is the column that was chosen
     * last, or -1 for an empty board.
     */
    public record State(int[][] cells, int moves, int next, int winner, int[] line, int last) {
        public boolean over() {
            return winner != 0;
        }

        public boolean open(int column) {
            return column >= 0 && column < COLUMNS && cells[column][ROWS - 1] == 0;
        }

        /** The row a drop in this column would land in, or -1 if the column is full. */
        public int landing(int column) {
            for (int row = 0; row < ROWS; row++) {
                if (cells[column][row] == 0) return row;
            }
            return -1;
        }
    }

    /**
     * Replays both pick lists in strict alternation as far as they are valid: turn k takes
     * the next pick of player {@code k % 2 + 1}, and the first missing pick or invalid drop
     * ends the replay. Replaying ends the moment a line is held, so the board never runs on
     * past a win.
     */
    public static State of(int[] first, int[] second) {
        int[][] cells = new int[COLUMNS][ROWS];
        int moves = 0;
        int winner = 0;
        int[] line = new int[0];
        int last = -1;
        for (int turn = 0; winner == 0; turn++) {
            int[] picks = turn % 2 == 0 ? first : second;
            int pick = turn / 2;
            if (pick >= picks.length) break;
            int column = picks[pick];
            // The top row being filled means the column is full, so only that one cell needs
            // checking before the drop.
            if (column < 0 || column >= COLUMNS || cells[column][ROWS - 1] != 0) break;
            int team = turn % 2 + 1;
            int row = 0;
            while (cells[column][row] != 0) row++;
            cells[column][row] = team;
            moves++;
            last = column;
            // Only lines through the new disc are checked, since any earlier line would already
            // have ended the replay.
            line = four(cells, column, row, team);
            if (line.length > 0) winner = team;
            else if (moves == COLUMNS * ROWS) winner = 3;
        }
        // next is 0 once the game is over; otherwise an even move count means player 1 is to drop.
        int next = winner != 0 ? 0 : moves % 2 + 1;
        return new State(cells, moves, next, winner, line, last);
    }

    /** The four cells of the first line through the drop, or empty if it holds none yet. */
    private static int[] four(int[][] cells, int any, int row, int team) {
        // Horizontal, vertical, rising and falling diagonals; the first direction that holds four
        // wins the lookup.
        for (int[] delta : new int[][]{{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
            int down = 0;
            while (has(cells, any - (down + 1) * delta[0], row - (down + 1) * delta[1], team)) down++;
            int up = 0;
            while (has(cells, any + (up + 1) * delta[0], row + (up + 1) * delta[1], team)) up++;
            // Five or more in a row still reports only four cells, starting from the far end on
            // the down side.
            if (down + up + 1 >= 4) {
                int[] line = new int[8];
                for (int i = 0; i < 4; i++) {
                    // offset runs from -down, so the first reported cell is the farthest one
                    // behind the drop.
                    int offset = i - down;
                    line[i * 2] = any + offset * delta[0];
                    line[i * 2 + 1] = row + offset * delta[1];
                }
                return line;
            }
        }
        return new int[0];
    }

    private static boolean has(int[][] cells, int x, int y, int team) {
        return x >= 0 && x < COLUMNS && y >= 0 && y < ROWS && cells[x][y] == team;
    }
}
