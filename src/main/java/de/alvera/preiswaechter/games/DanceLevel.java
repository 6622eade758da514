package de.alvera.preiswaechter.games;

/**
 * The difficulty levels of the dance: tempo, step spacing, holds, jumps and
 * scroll speed.
 */
public enum DanceLevel {

    /**
     * Per level: label, ARGB colour, tempo, gap, grid, hold, jumps and speed, in constructor
     * order.
     */
    LEICHT("Leicht", 0xFF3DDC84, 0.85, 560, 1, Long.MAX_VALUE, 0, 0.10f),
    MITTEL("Mittel", 0xFF6FD8FF, 1.00, 300, 2, 1000, 0, 0.13f),
    SCHWER("Schwer", 0xFFFFC83D, 1.12, 175, 4, 760, 8, 0.16f),
    /**
     * EXPERTE has grid 0; the only jump counts here are 8 and 4, and these become every 4th and
     * every 2nd line in DanceLive.
     */
    EXPERTE("Experte", 0xFFFF5C7A, 1.25, 105, 0, 600, 4, 0.20f);

    private final String label;
    private final int colour;
    /** How much faster the song runs at this level. */
    private final double tempo;
    /** The shortest time between two steps, in ms. */
    private final long gap;
    /** The note grid used when charting. */
    private final int grid;
    /**
     * The shortest word, in ms, that becomes a held step; {@code MAX_VALUE}
     * means no holds.
     */
    private final long hold;
    /** Controls how often a line opens with a jump pair; 0 means no jumps. */
    private final int jumps;
    /** How fast the arrows scroll. */
    private final float speed;

    DanceLevel(String label, int colour, double tempo, long gap, int grid, long hold, int jumps, float speed) {
        this.label = label;
        this.colour = colour;
        this.tempo = tempo;
        this.gap = gap;
        this.grid = grid;
        this.hold = hold;
        this.jumps = jumps;
        this.speed = speed;
    }

    public String label() {
        return label;
    }

    public int colour() {
        return colour;
    }

    public double tempo() {
        return tempo;
    }

    public long gap() {
        return gap;
    }

    public int grid() {
        return grid;
    }

    public long hold() {
        return hold;
    }

    public int jumps() {
        return jumps;
    }

    public float speed() {
        return speed;
    }

    public static DanceLevel of(int index) {
        // Any index out of range, including a negative one, falls back to MITTEL.
        return index >= 0 && index < values().length ? values()[index] : MITTEL;
    }
}
