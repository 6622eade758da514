package de.alvera.preiswaechter.draw;

/**
 * How a shown weapon sits in the hand: an offset, a roll, how free the hand is,
 * and how much of the grip is shown.
 */
public record HandGrip(float dx, float dy, float dz, float roll, float free, float shown) {

    /** Nothing shown. */
    public static final HandGrip HIDDEN = new HandGrip(0f, 0f, 0f, 0f, 0f, 0f);

    /**
     * The plain holding grip, fully shown.
     */
    public static final HandGrip HOLD = new HandGrip(0f, -0.01f, 0.02f, 0f, 0f, 1f);

    public HandGrip moved(float addX, float addY, float addZ) {
        return new HandGrip(dx + addX, dy + addY, dz + addZ, roll, free, shown);
    }

    public HandGrip rolled(float degrees) {
        return new HandGrip(dx, dy, dz, roll + degrees, free, shown);
    }

    public HandGrip freed(float progress) {
        // Replaces free rather than adding to it, unlike moved and rolled.
        return new HandGrip(dx, dy, dz, roll, progress, shown);
    }

    public HandGrip shown(float factor) {
        // Scales the offset, the roll and the shown amount together, so factor 0 gives a hidden
        // grip while free is kept.
        return new HandGrip(dx * factor, dy * factor, dz * factor, roll * factor, free, shown * factor);
    }
}
