/*
 * Draws the map preview as a HUD panel each frame, but only when the config enables it, the old
 * spray flow is off, a client option flag is clear and MapPreview reports itself visible. draw
 * first pushes pending pixel changes into the preview texture, then takes its geometry from frame,
 * reports the rectangle to HudSpot and paints the background, the map, a rotated player arrow and
 * a footer with name, percentage and progress bar. editorFrame also goes through frame, so the
 * editor shows the same geometry as the live panel. The arrow texture is loaded lazily on first
 * use.
 */
package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.v1_21_11.build.Building;
import de.alvera.preiswaechter.v1_21_11.build.HudSpot;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.FullInventoryHint;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/**
 * Draws the map preview as its own panel at its own HUD corner. Size and
 * corner come from the config.
 */
public final class MapPreviewHud
{
	private static final class_2960 PLAYER_ARROW = class_2960.method_60655("preiswaechter", "spray/player_arrow");
	private static final String ARROW_FILE = "/assets/preiswaechter/textures/spray_arrow.png";
	private static final int ARROW_TEXTURE = 32;
	private static final int ARROW_SIZE = 10;

	private static final int MARGIN = 6;
	private static final int PAD = 4;
	private static final int FOOTER = 15;

	private static final int PANEL = 0xD8161922;
	private static final int BORDER = 0xFF3C4252;
	private static final int MAP_BACKGROUND = 0xFF0E1016;
	private static final int TEXT = 0xFFE4E7EE;
	private static final int TEXT_DIM = 0xFF8C94A5;
	private static final int BAR_BACK = 0xFF323644;
	private static final int BAR_FILL = 0xFF5AC878;
	private static final int BAR_DONE = 0xFF7BE0A0;

	/**
	 * Three states: null means loading was not tried yet, false means missing or failed, true
	 * means registered, so loading and any warning happen at most once.
	 */
	private static Boolean arrow;

	private MapPreviewHud() {}

	public static void render(class_332 graphics)
	{
		class_310 client = class_310.method_1551();
		PreiswaechterConfig config = Building.config();

		if (config == null || config.sprayPreview().get() == false || Building.oldSprayFlow() ||
			client.field_1690.field_1842 || MapPreview.isVisible() == false)
		{
			return;
		}

		class_746 player = client.field_1724;

		if (player == null)
		{
			return;
		}

		draw(graphics, client.field_1772, config, player.method_23317(), player.method_23321(), player.method_36454());
	}

	/** Draws the panel with the map, the player arrow and the footer. */
	static void draw(class_332 graphics, class_327 font, PreiswaechterConfig config, double px, double pz, float yaw)
	{
		// Uploading before drawing makes this frame show the pixels refresh changed since the last
		// upload.
		MapPreview.uploadIfDirty();

		int width = MapPreview.width();
		int length = MapPreview.length();
		float[] frameValues = frame(config, graphics.method_51421(), graphics.method_51443(), width, length);
		// The first six values are whole numbers carried as floats and cast back; only the scale
		// keeps its fraction.
		int panelX = (int) frameValues[0], panelY = (int) frameValues[1], panelW = (int) frameValues[2], panelH = (int) frameValues[3];
		int mapW = (int) frameValues[4], mapH = (int) frameValues[5];
		float scale = frameValues[6];

		HudSpot.mapShown(panelX, panelY, panelW, panelH);
		FullInventoryHint.panel(graphics, panelX, panelY, panelW, panelH, PANEL, BORDER);

		int mapX = panelX + PAD;
		int mapY = panelY + PAD;
		graphics.method_25294(mapX, mapY, mapX + mapW, mapY + mapH, MAP_BACKGROUND);
		// The whole width×length texture is stretched into mapW×mapH, so one block column covers
		// scale pixels.
		graphics.method_25302(class_10799.field_56883, MapPreview.TEXTURE, mapX, mapY, 0, 0, mapW, mapH, width, length, width, length);

		if (arrowReady())
		{
			// Block offset from the area's minimum corner times pixels per block, clamped to the
			// map so a player standing in the margin outside the area sits on the border; minX
			// 100, px 164.5, scale 2 gives 129.
			float arrowX = class_3532.method_15363((float) (px - MapPreview.minX()) * scale, 0, mapW);
			float arrowY = class_3532.method_15363((float) (pz - MapPreview.minZ()) * scale, 0, mapH);
			graphics.method_51448().pushMatrix();
			graphics.method_51448().translate(mapX + arrowX, mapY + arrowY);
			// Rotates by yaw plus 180 degrees; the -ARROW_SIZE/2 offsets centre the 10-pixel
			// arrow, scaled down from the 32-pixel texture, on the player point.
			graphics.method_51448().rotate((float) Math.toRadians(yaw + 180));
			graphics.method_25302(class_10799.field_56883, PLAYER_ARROW, -ARROW_SIZE / 2, -ARROW_SIZE / 2,
				0, 0, ARROW_SIZE, ARROW_SIZE, ARROW_TEXTURE, ARROW_TEXTURE, ARROW_TEXTURE, ARROW_TEXTURE);
			graphics.method_51448().popMatrix();
		}

		footer(graphics, font, panelX + PAD, mapY + mapH + PAD - 1, mapW);
	}

	/**
	 * Panel frame at the configured corner: the map shrinks if necessary (down
	 * to a fifth of the configured size) so that it fits the room at that
	 * corner and half the screen width.
	 *
	 * @return the panel frame as x, y, width, height, map width, map height,
	 * scale (px/block)
	 */
	public static float[] frame(PreiswaechterConfig config, int screenW, int screenH, int mapWidth, int mapHeight)
	{
		// Configured size spans the longer side: size 128 on a 128×64 area gives scale 1, a 128×64
		// map.
		float scale = (float) config.sprayPreviewSize().get() / Math.max(mapWidth, mapHeight);
		int w = Math.max(1, Math.round(mapWidth * scale));
		int h = Math.max(1, Math.round(mapHeight * scale));
		HudCorner corner = config.sprayPreviewCorner().get();
		// The smaller of the height ratio (room minus padding and footer, over h) and the
		// half-screen-width ratio, capped at 1 so the map never grows; room 100 gives 1.2, screen
		// width 200 gives 86/128, so fit is 0.671875.
		float fit = Math.min(1,
			Math.min((float) (HudSpot.room(screenW, screenH, w + 2 * PAD, corner.right(), corner.bottom(), MARGIN) - 2 * PAD - FOOTER) / h,
			(screenW / 2f - MARGIN - 2 * PAD) / w));

		if (fit < 1)
		{
			// Never below a fifth of the configured scale, even if the map then exceeds the room;
			// with fit 0.671875 the example becomes 86×43.
			scale *= Math.max(0.2f, fit);
			w = Math.max(1, Math.round(mapWidth * scale));
			h = Math.max(1, Math.round(mapHeight * scale));
		}

		int frameW = w + 2 * PAD;
		int frameH = h + 2 * PAD + FOOTER;
		int[] pos = HudSpot.place(screenW, screenH, frameW, frameH, corner.right(), corner.bottom(), MARGIN);

		return new float[]{pos[0], pos[1], frameW, frameH, w, h, scale};
	}

	/**
	 * Frame in the editor: the live geometry whenever the preview has an area,
	 * otherwise a neutral square.
	 */
	public static float[] editorFrame(PreiswaechterConfig config, int screenW, int screenH)
	{
		// Width 0 means no area has been opened, so a 128-block square stands in for the geometry.
		return frame(config, screenW, screenH, MapPreview.width() > 0 ? MapPreview.width() : 128,
			MapPreview.length() > 0 ? MapPreview.length() : 128);
	}

	/**
	 * Static sample of the panel: background, stripes, name, percentage and
	 * bar in the panel's colours.
	 */
	public static void examplePanel(class_332 graphics, class_327 font, int x, int y, int w, int h)
	{
		FullInventoryHint.panel(graphics, x, y, w, h, PANEL, BORDER);

		int innerX = x + PAD;
		int innerY = y + PAD;
		int innerR = x + w - PAD;
		int innerB = y + h - PAD - FOOTER;
		graphics.method_25294(innerX, innerY, innerR, innerB, MAP_BACKGROUND);

		// Translucent green stripes, 4 pixels wide every 8 pixels, over the lower three fifths of
		// the map area.
		for (int px = innerX; px < innerR; px += 8)
		{
			graphics.method_25294(px, innerY + (innerB - innerY) * 2 / 5, Math.min(innerR, px + 4), innerB, 0x305AC878);
		}

		int barWidth = w - 2 * PAD;
		int barY = y + h - FOOTER + 3 - PAD;
		String sample = "42 %";
		graphics.method_51433(font, font.method_27523("Map-Art", Math.max(0, barWidth - font.method_1727(sample) - 6)), innerX, barY, TEXT, false);
		graphics.method_51433(font, sample, innerX + barWidth - font.method_1727(sample), barY, TEXT_DIM, false);
		graphics.method_25294(innerX, barY + 10, innerX + barWidth, barY + 12, BAR_BACK);
		graphics.method_25294(innerX, barY + 10, innerX + Math.round(barWidth * 0.42f), barY + 12, BAR_FILL);
	}

	/**
	 * Loads the player arrow texture once; false if it is missing or
	 * unreadable.
	 */
	private static boolean arrowReady()
	{
		if (arrow == null)
		{
			arrow = false;

			try (InputStream in = MapPreviewHud.class.getResourceAsStream(ARROW_FILE))
			{
				if (in != null)
				{
					// Catching RuntimeException too means an undecodable image only logs a warning
					// and leaves arrow false rather than breaking HUD rendering.
					class_1043 texture = new class_1043(() -> "ChronoKit map arrow", class_1011.method_4309(in));
					class_310.method_1551().method_1531().method_4616(PLAYER_ARROW, texture);
					arrow = true;
				}
			}
			catch (IOException | RuntimeException e)
			{
				Building.warn("Pfeil der Karten-Vorschau nicht lesbar", e);
			}
		}

		return arrow;
	}

	private static void footer(class_332 graphics, class_327 font, int x, int y, int w)
	{
		int done = MapPreview.done();
		int total = done + MapPreview.open();
		// Only DONE and OPEN cells count, not EMPTY or unread ones; flooring keeps 999 of 1000 at
		// 99 rather than rounding up to 100.
		int percent = total == 0 ? 0 : (int) Math.floor(done * 100.0 / total);
		// Finished only with no open cell and every cell read at least once; otherwise the "~"
		// prefix marks a figure based on a partial scan.
		boolean complete = total > 0 && MapPreview.open() == 0 && MapPreview.complete();
		String label = complete ? "fertig \u2714" : (MapPreview.complete() ? "" : "~") + percent + " %";
		int labelWidth = font.method_1727(label);
		graphics.method_51433(font, font.method_27523(MapPreview.name(), Math.max(0, w - labelWidth - 6)), x, y, TEXT, false);
		graphics.method_51433(font, label, x + w - labelWidth, y, complete ? BAR_DONE : TEXT_DIM, false);

		int barY = y + 10;
		graphics.method_25294(x, barY, x + w, barY + 2, BAR_BACK);
		// An empty total draws no fill instead of dividing by zero.
		graphics.method_25294(x, barY, x + (total == 0 ? 0 : Math.round(w * (float) done / total)), barY + 2, complete ? BAR_DONE : BAR_FILL);
	}
}
