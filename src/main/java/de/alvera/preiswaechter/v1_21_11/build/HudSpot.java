package de.alvera.preiswaechter.v1_21_11.build;

/**
 * Bestimmt, wo eine Bau-HUD-Box liegt, ohne die Schnellleiste unten in der Mitte zu überdecken, und merkt
 * sich, wo die Map-Art-Vorschau zuletzt gezeichnet wurde.
 */
public final class HudSpot
{

	/** Halbe Breite des Bereichs der Schnellleiste. */
	private static final int HOTBAR_HALF = 93;

	/** Höhe des Bereichs der Schnellleiste am unteren Rand. */
	private static final int HOTBAR_HIGH = 50;

	private static final int GAP = 3;

	private static int[] mapPanel;
	private static long mapPanelAt;

	private HudSpot()
	{
	}

	private static boolean overHotbar(int screenWidth, int x, int width)
	{
		// Tests horizontal overlap with a span of 93 pixels on each side of the centre. For
		// example, with a width of 400 the span is 107..293.
		return x < screenWidth / 2 + HOTBAR_HALF && x + width > screenWidth / 2 - HOTBAR_HALF;
	}

	/**
	 * Verfügbare Höhe für eine Box der Breite {@code width}; liegt sie unten über der Schnellleiste, bleibt
	 * deren Bereich frei.
	 */
	public static int room(int screenWidth, int screenHeight, int width, boolean avoiding, boolean above, int margin)
	{
		// avoiding selects the right edge; otherwise the left edge is used.
		if (above && overHotbar(screenWidth, avoiding ? screenWidth - margin - width : margin, width))
		{
			return screenHeight - HOTBAR_HIGH - GAP - margin;
		}
		return screenHeight - 2 * margin;
	}

	/**
	 * Position {x, y} einer Box in der gewählten Ecke, über die Schnellleiste geschoben, wenn nötig, und auf
	 * den Bildschirm geklemmt.
	 */
	public static int[] place(int screenWidth, int screenHeight, int width, int height, boolean right, boolean below,
		int margin)
	{
		int x = right ? screenWidth - margin - width : margin;
		int y = below ? screenHeight - margin - height : margin;

		if (below && overHotbar(screenWidth, x, width))
		{
			// min keeps a box that already sits higher where it is.
			y = Math.min(y, screenHeight - HOTBAR_HIGH - GAP - height);
		}

		// Clamping runs last, so a box wider than the screen starts at x = 0.
		return new int[] { Math.max(0, Math.min(screenWidth - width, x)),
			Math.max(0, Math.min(screenHeight - height, y)) };
	}

	/** Merkt sich die gerade gezeichnete Map-Art-Vorschau. */
	public static void mapShown(int x, int y, int width, int height)
	{
		mapPanel = new int[] { x, y, x + width, y + height };
		mapPanelAt = System.currentTimeMillis();
	}

	/** Rahmen der Map-Art-Vorschau als {x1, y1, x2, y2}; {@code null}, wenn sie seit 250 ms nicht gezeichnet wurde. */
	public static int[] mapPanel()
	{
		int[] panel = mapPanel;
		// Returns a copy, so callers cannot alter the stored frame. A frame older than 250 ms
		// counts as gone.
		return panel == null || System.currentTimeMillis() - mapPanelAt > 250 ? null : panel.clone();
	}

	/**
	 * Schiebt eine Box, die die Map-Art-Vorschau überdeckt, über oder unter sie, sofern dort Platz ist.
	 */
	public static int[] besideMap(int[] spot, int width, int height, int screenHeight)
	{
		int[] panel = mapPanel;
		if (panel == null || System.currentTimeMillis() - mapPanelAt > 250)
		{
			return spot;
		}
		// If the rectangles do not overlap, the spot is returned unchanged.
		if (spot[0] >= panel[2] || spot[0] + width <= panel[0]
			|| spot[1] >= panel[3] || spot[1] + height <= panel[1])
		{
			return spot;
		}

		// Above the map is tried first, below it second. If neither fits, the overlap stays.
		if (panel[1] - GAP - height >= 0)
		{
			return new int[] { spot[0], panel[1] - GAP - height };
		}
		if (panel[3] + GAP + height <= screenHeight)
		{
			return new int[] { spot[0], panel[3] + GAP };
		}
		return spot;
	}
}
