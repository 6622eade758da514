package de.alvera.preiswaechter.cosmetics;

/**
 * When the wings shed a feather.
 *
 * <p>The decision is a pure function of two samples of the beat cycle: a
 * feather falls when the cycle crosses the {@link #SHED} point between them.
 */
public final class WingBeat {

    /** The point of the cycle (radians) at which a feather is shed. */
    public static final float SHED = 1.0F;

    /** Widest step that still counts; beyond it nothing is shed. */
    public static final float GAP = 0.25F;

    private static final float TURN = (float) (Math.PI * 2.0);

    private WingBeat() {
    }

    /**
     * Whether the wings release a feather on the step between two samples.
     *
     * @param previous the cycle position of the last sample
     * @param current  the cycle position of this sample
     * @param width    the size of the step; nothing is shed when it is &le; 0
     *                 or wider than {@link #GAP}
     */
    public static boolean sheds(float previous, float current, float width) {
        // A step wider than GAP is treated as a jump, not a beat, so a long pause never sheds a
        // feather.
        return width > 0.0F && width <= GAP && passes(previous, current, SHED);
    }

    /**
     * Whether a forward step from {@code previous} to {@code current}, both
     * taken around the full turn, crosses {@code point}.
     */
    public static boolean passes(float previous, float current, float point) {
        // Both differences are brought into [0, 2π), so a step across the wrap point still counts:
        // previous 6.0 and current 1.2 travel about 1.48, reach to 1.0 is about 1.28, so it
        // passes.
        float travelled = wrap(current - previous);
        float reach = wrap(point - previous);
        // reach > 0 means a sample exactly on the point does not count as passing it, so a step
        // starting at SHED never sheds twice.
        return reach > 0.0F && reach <= travelled;
    }

    private static float wrap(float turn) {
        float wrapped = turn % TURN;
        // Java's % keeps the sign of the dividend; adding one turn moves a negative remainder into
        // range, e.g. -1.0 becomes about 5.28.
        return wrapped < 0.0F ? wrapped + TURN : wrapped;
    }
}
