package de.alvera.preiswaechter.mapart;

import java.util.regex.Pattern;

/**
 * Erkennt anhand von Groesse und Name, ob eine Schematic eine Map-Art ist.
 *
 * <p>Ohne Stueck-Suffix im Namen gilt nur ein Raster aus {@code 1..2 × 1..2} Karten, bei dem
 * hoechstens eine Achse eine Zusatzreihe hat; ohne Zusatzreihe muss die Schematic flach sein.</p>
 */
public final class MapArtShape {

    private static final int MAX_MAPS = 2;
    private static final int FLAT = 2;
    // Stueck-Suffix wie "_0_1" oder " 1-2" am Namensende.
    private static final Pattern PIECE = Pattern.compile("(_\\d+_\\d+| \\d+-\\d+)$");

    private MapArtShape() {}

    /**
     * @param name Name der Schematic, darf null sein.
     * @param sizeX Ausdehnung in X.
     * @param sizeY Ausdehnung in Y.
     * @param sizeZ Ausdehnung in Z.
     * @return true, wenn Groesse und Name zu einer Map-Art passen.
     */
    public static boolean isMapArt(final String name, final int sizeX, final int sizeY, final int sizeZ) {
        // rest() gives the single leftover row of 0 or 1, or -1 if the size is not 1..2 maps wide.
        final int restX = rest(sizeX);
        final int restZ = rest(sizeZ);

        // A name ending with a piece suffix allows any height and both leftover rows. It only
        // needs one axis to fit the grid and both axes to stay at most 257.
        if (name != null && PIECE.matcher(name.trim()).find() && (restX >= 0 || restZ >= 0)) {
            return sizeX <= MAX_MAPS * 128 + 1 && sizeZ <= MAX_MAPS * 128 + 1;
        }

        if (restX < 0 || restZ < 0 || restX + restZ > 1) {
            return false;
        }

        // Genau eine Achse mit Zusatzreihe, sonst muss die Schematic flach sein.
        return restX + restZ == 1 || sizeY <= FLAT;
    }

    private static int rest(final int size) {
        final int maps = size / 128;
        final int extra = size % 128;

        // Example: 129 gives 1 map plus 1 row, so the result is 1. 256 gives 0. 127 and 384 give
        // -1.
        return maps >= 1 && maps <= MAX_MAPS && extra <= 1 ? extra : -1;
    }

    /** Erkennt eine Map-Art-Draufsicht mit hoechstens 25 Prozent unbekannter Bloecke. */
    public static boolean topLooksLikeMapArt(final int mapArt, final int unknown) {
        final int total = mapArt + unknown;

        // With no classified blocks at all, the top view counts as map art. Otherwise at most a
        // quarter of the blocks may be unknown, for example 1 of 4.
        return total == 0 || unknown * 4 <= total;
    }
}
