package de.alvera.labyshim.client.world.object;

import net.minecraft.class_238;

/**
 * Defines the volume used for clipping of a {@link AbstractWorldObject}.
 *
 * @param box The bounding box
 */
public record CullVolume(class_238 box) {

  /**
   * Creates a box culling volume from the given corners.
   */
  public static CullVolume box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    // Arguments are passed straight through, so callers should give min before max on each axis.
    return new CullVolume(new class_238(minX, minY, minZ, maxX, maxY, maxZ));
  }
}
