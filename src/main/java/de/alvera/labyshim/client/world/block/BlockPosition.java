package de.alvera.labyshim.client.world.block;

/**
 * Represents the position of a block in the world. This is a 3-dimensional vector.
 */
public record BlockPosition(int getX, int getY, int getZ) {
}
