package de.alvera.labyshim.client.world.object;

import de.alvera.labyshim.util.math.vector.DoubleVector3;

/**
 * An object in Minecrafts 3D world space.
 * This could be a text display, an outline, etc.
 * Render this object by registering a submitter for it in {@link WorldObjectDispatcher}.
 */
public abstract class AbstractWorldObject {
  private final DoubleVector3 position;

  protected AbstractWorldObject(DoubleVector3 position) {
    this.position = position;
  }

  /**
   * The current position of this object in the world
   */
  public DoubleVector3 position() {
    return this.position;
  }

  /**
   * The previous position of this object in the world
   */
  public DoubleVector3 previousPosition() {
    // By default this equals the current position, so interpolation between the two does nothing
    // unless a subclass overrides it.
    return this.position();
  }

  /**
   * The culling volume of this object.
   * If all parts of this volume are outside of the camera's clipping plane, it will not be rendered.
   */
  public abstract CullVolume cullVolume();

  /**
   * Should return true if this object is flagged for removal.
   * When it is flagged, it will be removed by the object registry on submission.
   */
  public abstract boolean shouldRemove();
}
