package de.alvera.labyshim.util.math.vector;

/**
 * A point or direction in three double coordinates; the accessors keep the get prefix.
 */
public class DoubleVector3 {

    /**
     * Final coordinates, and equals is not overridden, so two vectors compare by identity.
     */
    private final double x;
    private final double y;
    private final double z;

    public DoubleVector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }
}
