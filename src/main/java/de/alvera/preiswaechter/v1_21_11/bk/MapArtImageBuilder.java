/*
 * Renders scanned map-art into a class_1011 image, using map colour bytes the client already
 * holds. build sizes the image from the grid bounds at 128 pixels per map and hands MapArtStitcher
 * a source that looks up each cell's map through WallScanner. It also hands over a target that
 * writes into the image. Colours arrive as ARGB and are swapped to ABGR before each method_4305
 * write. buildSingleMap does the same for one map, and toPngBytes serializes either result.
 */
package de.alvera.preiswaechter.v1_21_11.bk;

import de.alvera.preiswaechter.bk.mapart.MapArtGrid;
import de.alvera.preiswaechter.bk.mapart.MapArtStitcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_22;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_9209;

/**
 * Baut aus dem Scan-Ergebnis ({@link MapArtGrid}) ein Bild — entweder das
 * zusammengesetzte Wandbild, oder ein einzelnes Map-Item (128x128).
 * Alles lokal aus den Kartendaten des Clients.
 */
public final class MapArtImageBuilder {

    private MapArtImageBuilder() {
    }

    /**
     * Baut das ganze Wandbild. Wirft eine Ausnahme, wenn kein Scan-Ergebnis vorliegt.
     */
    public static class_1011 build(WallScanner scanner, class_310 client) {
        MapArtGrid grid = scanner.grid();
        MapArtGrid.Bounds bounds = grid.bounds();
        if (bounds == null) {
            throw new IllegalStateException("Kein MapArt-Scan-Ergebnis vorhanden.");
        }

        // Each map covers 128x128 pixels, so a wall 3 maps wide and 2 high gives a 384x256 image.
        int widthPx = bounds.width() * 128;
        int heightPx = bounds.height() * 128;
        class_1011 out = new class_1011(class_1011.class_1012.field_4997, widthPx, heightPx, true);

        // The stitcher pulls pixels per world key through pixelsFor and pushes them through
        // wrapTarget, which handles the colour swap.
        MapArtStitcher.stitch(grid, worldKey -> pixelsFor(scanner, client, worldKey), wrapTarget(out));
        return out;
    }

    /**
     * Baut ein Bild nur für ein einzelnes Map-Item (128x128).
     */
    public static class_1011 buildSingleMap(class_22 map) {
        class_1011 out = new class_1011(class_1011.class_1012.field_4997, 128, 128, true);
        // Colour bytes are row-major, so pixel (x, y) sits at y*128 + x. The & 0xFF turns each
        // signed byte into an index from 0 to 255.
        byte[] colors = map.field_122;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                out.method_4305(x, y, argbToAbgr(class_3620.method_38480(colors[y * 128 + x] & 0xFF)));
            }
        }
        return out;
    }

    /**
     * PNG-Bytes eines Bildes, über eine temporäre Datei erzeugt.
     */
    public static byte[] toPngBytes(class_1011 image) throws IOException {
        // The image is written to a temporary file and read back. The file is removed in finally,
        // and any IOException goes to the caller.
        Path temp = Files.createTempFile("bkmp-mapart-", ".png");
        try {
            image.method_4314(temp);
            return Files.readAllBytes(temp);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Returns null when the key has no known map ID, the client's field_1687 is null, the map is
     * missing, or MapArtStitcher.hasRealPixelData rejects its bytes. Otherwise it returns 16384
     * ARGB values in the same row-major order as the colour bytes.
     */
    private static int[] pixelsFor(WallScanner scanner, class_310 client, long worldKey) {
        class_9209 mapId = scanner.mapIdFor(worldKey);
        if (mapId == null || client.field_1687 == null) {
            return null;
        }
        class_22 map = client.field_1687.method_17891(mapId);
        if (map == null || !MapArtStitcher.hasRealPixelData(map.field_122)) {
            return null;
        }
        int[] out = new int[128 * 128];
        for (int i = 0; i < out.length; i++) {
            out[i] = class_3620.method_38480(map.field_122[i] & 0xFF);
        }
        return out;
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green. 0xFF112233 becomes 0xFF332211.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    private static MapArtStitcher.PixelTarget wrapTarget(class_1011 image) {
        return (x, y, argb) -> image.method_4305(x, y, argbToAbgr(argb));
    }
}
