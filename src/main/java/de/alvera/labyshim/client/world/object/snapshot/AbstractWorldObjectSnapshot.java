package de.alvera.labyshim.client.world.object.snapshot;

import de.alvera.labyshim.laby3d.renderer.snapshot.Extras;

/**
 * Immutable per-frame state of an {@link de.alvera.labyshim.client.world.object.AbstractWorldObject},
 * taken by its submitter before drawing.
 *
 * <p>The position is relative to the camera: {@code WorldObjectRegistry} subtracts the camera
 * position before the snapshot is created.</p>
 */
public abstract class AbstractWorldObjectSnapshot {

    /**
     * Final fields: a snapshot never changes after it is created.
     */
    private final double x;
    private final double y;
    private final double z;

    /**
     * @param x camera-relative X
     * @param y camera-relative Y
     * @param z camera-relative Z
     * @param lightCoords packed light at the object's position, as sampled by the registry; the
     *        shim's submitters draw full-bright, so it is not kept
     * @param extras extra render data; the shim has none to keep
     */
    protected AbstractWorldObjectSnapshot(double x, double y, double z, int lightCoords, Extras extras) {
        // Adding the camera position back gives the world position. lightCoords and extras are
        // read by nothing here and are dropped.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Camera-relative X. */
    public double x() {
        return this.x;
    }

    /** Camera-relative Y. */
    public double y() {
        return this.y;
    }

    /** Camera-relative Z. */
    public double z() {
        return this.z;
    }
}
