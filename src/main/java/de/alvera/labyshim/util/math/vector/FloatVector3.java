package de.alvera.labyshim.util.math.vector;

/**
 * A point or direction in three float coordinates, e.g. a block position widened to float.
 */
public class FloatVector3 {

    private final float x;
    private final float y;
    private final float z;

    /**
     * Immutable, and without accessors the coordinates are only held.
     */
    public FloatVector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
