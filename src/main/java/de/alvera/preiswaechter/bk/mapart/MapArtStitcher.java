package de.alvera.preiswaechter.bk.mapart;

/**
 * Setzt die geladenen Karten-Pixel in ein einziges Bild zusammen. Bildquelle und Ziel
 * laufen über kleine Schnittstellen ({@link PixelSource}, {@link PixelTarget}).
 */
public final class MapArtStitcher {

	/**
	 * Edge length of one map in pixels; a full map has 128 * 128 = 16384 pixels.
	 */
	public static final int MAP_SIZE = 128;

	private MapArtStitcher() {
	}

	/**
	 * Schreibt alle in {@code grid} geladenen Frames in {@code target}. Jede Karte landet an
	 * {@code ((right - minRight) * 128, (down - minDown) * 128)}, gedreht nach der
	 * Frame-Rotation.
	 */
	public static void stitch(MapArtGrid grid, PixelSource source, PixelTarget target) {
		MapArtGrid.Bounds bounds = grid.bounds();
		if (bounds == null) {
			return;
		}
		// Frames without map data or with a wrong-sized pixel array are skipped, leaving their
		// area of the target untouched.
		for (MapArtGrid.FrameEntry entry : grid.entries()) {
			if (!entry.hasMapData) {
				continue;
			}
			int[] pixels = source.pixelsFor(entry.worldKey);
			if (pixels == null || pixels.length != MAP_SIZE * MAP_SIZE) {
				continue;
			}
			int originX = (entry.right - bounds.minRight) * MAP_SIZE;
			int originY = (entry.down - bounds.minDown) * MAP_SIZE;
			// Double modulo maps negative rotations into 0..3, e.g. -1 gives 3 and 5 gives 1.
			int rotation = ((entry.rotation % 4) + 4) % 4;
			for (int y = 0; y < MAP_SIZE; y++) {
				for (int x = 0; x < MAP_SIZE; x++) {
					int argb = pixels[y * MAP_SIZE + x];
					int[] rotatedXY = rotate(x, y, rotation);
					target.setPixel(originX + rotatedXY[0], originY + rotatedXY[1], argb);
				}
			}
		}
	}

	/** Ist der gelieferte Byte-Puffer überhaupt mit echten Kartendaten gefüllt? */
	public static boolean hasRealPixelData(byte[] colorData) {
		if (colorData == null) {
			return false;
		}
		for (byte value : colorData) {
			if (value != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rotiert Pixelkoordinaten für Item-Frames. Rotation 1, 2, 3 entspricht 90, 180 und 270
	 * Grad. Rotation 0 und alle anderen Werte sind Identität; {@link #stitch} normalisiert
	 * den Wert vorher auf 0..3.
	 */
	static int[] rotate(int x, int y, int rotation) {
		// Highest pixel index, so mirrored coordinates stay within 0..127.
		int last = MAP_SIZE - 1;
		switch (rotation) {
		case 1:
			// 90 degrees: the top-left pixel (0,0) moves to (127,0).
			return new int[] { last - y, x };
		case 2:
			return new int[] { last - x, last - y };
		case 3:
			return new int[] { y, last - x };
		default:
			return new int[] { x, y };
		}
	}

	/** Liefert die 16384 Pixel (128x128, Zeile für Zeile) einer geladenen Karte, oder null. */
	public interface PixelSource {
		int[] pixelsFor(long worldKey);
	}

	/** Ziel, an das {@link #stitch} je Pixel einen Farbwert schreibt. */
	public interface PixelTarget {
		void setPixel(int x, int y, int color);
	}

}
