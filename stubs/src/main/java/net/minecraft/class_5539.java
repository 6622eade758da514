// Stand-in for Minecraft 1.21.11's class_5539 (world/HeightLimitView): plain, called members only.
package net.minecraft;

public interface class_5539 {
    /**
     * These bounds are fixed at -64 and 384 here; in the game, every world supplies its own.
     */
    default int method_31607() { return -64; } // getBottomY
    default int height() { return 384; }
    /** The highest block y plus one. */
    default int topYExclusive() { return method_31607() + height(); }
}
