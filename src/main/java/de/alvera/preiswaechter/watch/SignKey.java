package de.alvera.preiswaechter.watch;

/**
 * Ein Schild, eindeutig über die Welt (Schlüssel aus {@link Worlds#key}) und seine Blockposition.
 * Taugt als Schlüssel in Maps und Mengen.
 */
public record SignKey(String world, int x, int y, int z) {
}
