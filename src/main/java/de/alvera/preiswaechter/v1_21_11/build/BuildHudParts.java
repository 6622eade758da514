/*
 * Registers up to three HUD boxes with the layout editor's registry: the map-art preview, the 3D
 * plan and the carpet need. Each box reads and writes its on/off flag, corner and size as
 * properties of the addon config from Building.config(), and save() persists them through the
 * addon. Only available() checks that config for null, so the other methods need the addon to be
 * present and enabled. The carpet box has no position of its own; its frame is worked out from the
 * map preview's frame each time it is asked for.
 */
package de.alvera.preiswaechter.v1_21_11.build;

import de.alvera.labyshim.client.gui.hud.HudExtra;
import de.alvera.labyshim.client.gui.hud.HudWidgetRegistry;
import de.alvera.labyshim.configuration.loader.property.ConfigProperty;
import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.build.HudCorner;
import de.alvera.preiswaechter.v1_21_11.build.plan3d.PlanHud;
import de.alvera.preiswaechter.v1_21_11.build.platzwart.FullInventoryHint;
import de.alvera.preiswaechter.v1_21_11.build.spray.MapPreviewHud;
import de.alvera.preiswaechter.v1_21_11.build.spray.SprayPart;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Die drei Bauansicht-Boxen als {@link HudExtra}n: Map-Art-Vorschau, Bauplan 3D und Teppich-Bedarf.
 *
 * <p>Ort, Größe und An/Aus liegen in {@link PreiswaechterConfig}; der Layout-Editor liest und schreibt
 * genau diese Felder.
 *
 * <p>Der Teppich-Bedarf sitzt über der Map-Art-Vorschau oder, ohne sie, unten rechts. Daher
 * {@code movable()} = false.
 */
public final class BuildHudParts
{

	/** Größenschritt je Druck auf +/- in Pixeln. */
	private static final int SIZE_STEP = 16;

	private BuildHudParts()
	{
	}

	/** Meldet die Boxen an; den Teppich-Bedarf nur, wenn es den Spray-Teil gibt. */
	public static void register(HudWidgetRegistry registry)
	{
		registry.addExtra(new MapPart());
		registry.addExtra(new PlanPart());
		// The carpet box is added only when the spray part exists; the other two boxes are always
		// registered.
		if (SprayPart.PART != null)
		{
			registry.addExtra(new CarpetPart());
		}
	}

	private static PreiswaechterConfig config()
	{
		return Building.config();
	}

	private static HudCorner corner(boolean right, boolean bottom)
	{
		// Returns the first constant whose right() and bottom() flags both match; if none matches,
		// it falls back to BOTTOM_RIGHT.
		for (HudCorner corner : HudCorner.values())
		{
			if (corner.right() == right && corner.bottom() == bottom)
			{
				return corner;
			}
		}
		return HudCorner.BOTTOM_RIGHT;
	}

	/** Ändert die Größe um {@code steps} Schritte innerhalb {@code min}..{@code max}; {@code false}, wenn sich nichts ändert. */
	private static boolean step(ConfigProperty<Integer> value, int steps, int min, int max)
	{
		int size = value.get().intValue();
		// Example: size 128 with steps 2 gives 128 + 32 = 160, which lies inside 64..256. At 256
		// with steps 1, the raw value 272 is clamped back to 256, so next equals size and nothing
		// is written.
		int next = Math.max(min, Math.min(max, size + steps * SIZE_STEP));
		if (next == size)
		{
			return false;
		}
		value.set(Integer.valueOf(next));
		return true;
	}

	private static void saveSettings()
	{
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		// Without a running addon there is nowhere to save, so the call is skipped.
		if (addon != null)
		{
			addon.saveSettings();
		}
	}

	/** Die Map-Art-Vorschau. */
	private static final class MapPart implements HudExtra
	{

		/**
		 * Reference size in pixels: size() reports 1.0 at this value, and reset() restores it.
		 */
		private static final int NORMAL = 128;

		@Override
		public String id()
		{
			return "map_vorschau";
		}

		@Override
		public String label()
		{
			return "Map-Art-Vorschau";
		}

		@Override
		public boolean available()
		{
			PreiswaechterConfig config = BuildHudParts.config();
			// Requires the config, Litematica and the absence of the old SprayFlow addon.
			return config != null && Building.litematica() && !Building.oldSprayFlow();
		}

		@Override
		public boolean shown()
		{
			return BuildHudParts.config().sprayPreview().get().booleanValue();
		}

		@Override
		public void toggle()
		{
			BuildHudParts.config().sprayPreview().set(Boolean.valueOf(!shown()));
		}

		@Override
		public int[] frame(int screenWidth, int screenHeight)
		{
			float[] box = MapPreviewHud.editorFrame(BuildHudParts.config(), screenWidth, screenHeight);
			// The preview frame comes as floats {x, y, width, height} and is truncated to whole
			// pixels.
			return new int[] { (int) box[0], (int) box[1], (int) box[2], (int) box[3] };
		}

		@Override
		public void drawExample(class_332 guiGraphics, int x, int y, int width, int height)
		{
			MapPreviewHud.examplePanel(guiGraphics, class_310.method_1551().field_1772, x, y, width, height);
		}

		@Override
		public boolean movable()
		{
			return true;
		}

		@Override
		public void corner(boolean right, boolean bottom)
		{
			BuildHudParts.config().sprayPreviewCorner().set(BuildHudParts.corner(right, bottom));
		}

		@Override
		public boolean resize(int steps)
		{
			return BuildHudParts.step(BuildHudParts.config().sprayPreviewSize(), steps, 64, 256);
		}

		@Override
		public float size()
		{
			// Ratio to NORMAL, e.g. 192 / 128 = 1.5.
			return BuildHudParts.config().sprayPreviewSize().get().intValue() / (float) NORMAL;
		}

		@Override
		public void reset()
		{
			BuildHudParts.config().sprayPreview().set(Boolean.valueOf(true));
			BuildHudParts.config().sprayPreviewSize().set(Integer.valueOf(NORMAL));
			BuildHudParts.config().sprayPreviewCorner().set(HudCorner.BOTTOM_RIGHT);
		}

		@Override
		public void save()
		{
			BuildHudParts.saveSettings();
		}
	}

	/** Bauplan 3D; zeigt sich nur ohne Map-Art. */
	private static final class PlanPart implements HudExtra
	{

		/**
		 * Reference size for the plan box; within its 64..224 range, size() runs from 0.8 to 2.8.
		 */
		private static final int NORMAL = 80;

		@Override
		public String id()
		{
			return "bauplan_3d";
		}

		@Override
		public String label()
		{
			return "Bauplan 3D";
		}

		@Override
		public boolean available()
		{
			PreiswaechterConfig config = BuildHudParts.config();
			return config != null && Building.litematica();
		}

		@Override
		public String note()
		{
			return "zeigt sich nur ohne Map-Art";
		}

		@Override
		public boolean shown()
		{
			return BuildHudParts.config().planPreview().get().booleanValue();
		}

		@Override
		public void toggle()
		{
			BuildHudParts.config().planPreview().set(Boolean.valueOf(!shown()));
		}

		@Override
		public int[] frame(int screenWidth, int screenHeight)
		{
			int[] box = PlanHud.frame(BuildHudParts.config(), screenWidth, screenHeight);
			// Copies only the first four entries, {x, y, width, height}, into a new array.
			return new int[] { box[0], box[1], box[2], box[3] };
		}

		@Override
		public void drawExample(class_332 guiGraphics, int x, int y, int width, int height)
		{
			PlanHud.examplePanel(guiGraphics, class_310.method_1551().field_1772, x, y, width, height);
		}

		@Override
		public boolean movable()
		{
			return true;
		}

		@Override
		public void corner(boolean right, boolean bottom)
		{
			BuildHudParts.config().planPreviewCorner().set(BuildHudParts.corner(right, bottom));
		}

		@Override
		public boolean resize(int steps)
		{
			return BuildHudParts.step(BuildHudParts.config().planPreviewSize(), steps, 64, 224);
		}

		@Override
		public float size()
		{
			return BuildHudParts.config().planPreviewSize().get().intValue() / (float) NORMAL;
		}

		@Override
		public void reset()
		{
			BuildHudParts.config().planPreview().set(Boolean.valueOf(true));
			BuildHudParts.config().planPreviewSize().set(Integer.valueOf(NORMAL));
			BuildHudParts.config().planPreviewCorner().set(HudCorner.BOTTOM_RIGHT);
		}

		@Override
		public void save()
		{
			BuildHudParts.saveSettings();
		}
	}

	/** Der Teppich-Bedarf folgt der Map-Art-Box und ist deshalb nicht verschieblich. */
	private static final class CarpetPart implements HudExtra
	{

		/**
		 * Inner padding of the panel, also used as the text inset.
		 */
		private static final int PAD = 5;
		/**
		 * Height of one colour row.
		 */
		private static final int ROW = 11;
		/**
		 * Height of the title line above the rows.
		 */
		private static final int TITLE_ROW = 13;
		/**
		 * Distance from the screen edge when the box sits in the corner.
		 */
		private static final int MARGIN = 6;

		@Override
		public String id()
		{
			return "teppich_bedarf";
		}

		@Override
		public String label()
		{
			return "Teppich-Bedarf";
		}

		@Override
		public boolean available()
		{
			PreiswaechterConfig config = BuildHudParts.config();
			// Unlike the map box, this box also needs the carpet-need option to be switched on.
			return config != null && Building.litematica() && !Building.oldSprayFlow()
				&& config.sprayNeed().get().booleanValue();
		}

		@Override
		public boolean shown()
		{
			return BuildHudParts.config().sprayNeedHud().get().booleanValue();
		}

		@Override
		public void toggle()
		{
			BuildHudParts.config().sprayNeedHud().set(Boolean.valueOf(!shown()));
		}

		@Override
		public int[] frame(int screenWidth, int screenHeight)
		{
			// Titelbreite samt Rand und Reserve für die rechte Zahlenspalte.
			int width = PAD * 2 + class_310.method_1551().field_1772.method_1727("Fehlt · 3 Bahnen") + 30;
			int height = 54;
			// While the map preview is switched on, the box is tied to the preview's current
			// frame.
			if (BuildHudParts.config().sprayPreview().get().booleanValue())
			{
				int[] map = new MapPart().frame(screenWidth, screenHeight);
				// The box fits above the map only if it keeps a 3 px gap and still starts at or
				// below y = 0. For example, a map at y = 200 puts the box at 200 - 3 - 54 = 143.
				// Otherwise it falls back to a 15 px strip over the map's top edge.
				if (map[1] - 3 - height >= 0)
				{
					// Über der Map-Art, rechtsbündig mit ihr.
					int boxWidth = Math.max(width, map[2]);
					// The right edges line up: with the map at x = 300 and width 128, a box 128
					// wide starts at 300 + 128 - 128 = 300. A wider box grows to the left.
					return new int[] { map[0] + map[2] - boxWidth, map[1] - 3 - height, boxWidth, height };
				}
				// Kein Platz darüber – dann ein schmaler Streifen am oberen Rand der Map-Art.
				return new int[] { map[0], map[1], map[2], 15 };
			}
			// Without the preview, the box goes to the bottom-right corner; HudSpot.place lifts it
			// above the hotbar area if it overlaps and clamps it to the screen.
			int[] spot = HudSpot.place(screenWidth, screenHeight, width, height, true, true, MARGIN);
			return new int[] { spot[0], spot[1], width, height };
		}

		@Override
		public void drawExample(class_332 guiGraphics, int x, int y, int width, int height)
		{
			class_327 font = class_310.method_1551().field_1772;
			FullInventoryHint.panel(guiGraphics, x, y, width, height, 0xE8161922, 0xFF3C4252);
			// Zu niedrig für die Zeilen: alles in einer Zeile.
			if (height < TITLE_ROW + PAD + ROW)
			{
				// The threshold is TITLE_ROW + PAD + ROW = 13 + 5 + 11 = 29 px; any shorter frame,
				// such as the 15 px strip, shows the one-line summary.
				guiGraphics.method_51433(font, "Fehlt \u00b7 24 \u00b7 9 \u00b7 3", x + 4, y + 4,
					0xFF45C8D8, false);
				return;
			}
			guiGraphics.method_51433(font, "Fehlt", x + PAD, y + PAD, 0xFF45C8D8, false);
			guiGraphics.method_51433(font, " \u00b7 3 Bahnen", x + PAD + font.method_1727("Fehlt"), y + PAD,
				0xFF8C94A5, false);
			int[] colors = { 0xFFE9ECEC, 0xFFF07613, 0xFF3AAFD9 };
			String[] numbers = { "24", "9", "3" };
			// Rows start below the padding and the title line, then advance by ROW for each of the
			// three colours.
			int row = y + PAD + TITLE_ROW;
			for (int color = 0; color < 3; color++)
			{
				guiGraphics.method_25294(x + PAD, row, x + PAD + 9, row + 9, colors[color]);
				// Numbers are right-aligned against the inner right edge, width - PAD, whatever
				// their text width.
				guiGraphics.method_51433(font, numbers[color],
					x + width - PAD - font.method_1727(numbers[color]), row + 1, 0xFFE4E7EE, false);
				row += ROW;
			}
		}

		@Override
		public boolean movable()
		{
			// The position follows the map preview or the fixed corner, so the editor gets no drag
			// handle for it.
			return false;
		}

		@Override
		public String docked()
		{
			return "sitzt auf der Map-Art-Vorschau";
		}

		@Override
		public void corner(boolean right, boolean bottom)
		{
		}

		@Override
		public boolean resize(int steps)
		{
			// There is no size setting, so resizing always reports that nothing changed.
			return false;
		}

		@Override
		public float size()
		{
			// NaN stands for "no size", since there is no stored value to turn into a ratio.
			return Float.NaN;
		}

		@Override
		public void reset()
		{
			// Only the visibility flag is stored, so reset just switches the box back on.
			BuildHudParts.config().sprayNeedHud().set(Boolean.valueOf(true));
		}

		@Override
		public void save()
		{
			BuildHudParts.saveSettings();
		}
	}
}
