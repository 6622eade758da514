/*
 * Immutable double x, y, z position whose accessors are getX, getY and getZ.
 */
package de.alvera.labyshim.util.math.position;

public record Position(double getX, double getY, double getZ) {
}
