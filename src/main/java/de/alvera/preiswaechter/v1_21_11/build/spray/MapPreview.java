package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.preiswaechter.mapart.MapArtShape;
import de.alvera.preiswaechter.v1_21_11.build.BlockChanges;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

import java.util.Arrays;

import net.minecraft.class_1043;
import net.minecraft.class_1767;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3620;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Draws the map-art as a flat top-down picture: the top layer of the schematic
 * compared to the world, one pixel per column.
 *
 * <p>The picture never waits: a few cells per tick, corrections first, the
 * rest in a background sweep. The preview follows the map-art placement the
 * player is standing on.
 *
 * <p>The grid is rebuilt whenever an area is opened instead of persisted.
 */
public final class MapPreview
{
	public static final class_2960 TEXTURE = class_2960.method_60655("preiswaechter", "spray/map_preview");

	/** Block lookups per tick for stale cells. */
	private static final int LOOKUPS_PER_TICK = 4096;

	/** Additional lookups for the background sweep. */
	private static final int SWEEP_LOOKUPS_PER_TICK = 256;

	/** Height value: untouched. */
	private static final int NOT_SCANNED = Integer.MAX_VALUE;

	/** Height value: no block at all in the schematic column. */
	private static final int NO_BLOCK = Integer.MIN_VALUE;

	/** Result of a refresh: a chunk is not loaded, nothing was read. */
	private static final int NOT_READ = -1;

	/** Margin around the area when entering. */
	private static final int ENTER_MARGIN = 2;

	/** Larger margin when leaving, so the preview does not flicker at the edge. */
	private static final int LEAVE_MARGIN = 12;

	/** How often areas are matched to the player, in ticks. */
	private static final int AREA_CHECK_TICKS = 10;

	/** Alpha for cells hidden under a block of the world. */
	private static final int COVERED_ALPHA = 0xA0000000;

	/**
	 * Cell states; zero is UNKNOWN so a freshly allocated states array counts every cell as
	 * unknown until its first reading.
	 */
	private static final byte UNKNOWN = 0;
	private static final byte EMPTY   = 1;
	private static final byte DONE    = 2;
	private static final byte OPEN    = 3;

	/**
	 * Shared mutable position reused by every lookup; after a call that sets it, later calls that
	 * take cursorPos read the same coordinates, so the order of set and read matters.
	 */
	private static final class_2338.class_2339 cursorPos = new class_2338.class_2339();

	private MapPreview() {}

	// The grid of the currently shown area. areaKey null = none open.
	private static String areaKey;
	private static String name;
	private static int minX, minY, minZ, maxY, width, length;

	private static byte[] states;
	private static int[] heights;

	// Fed by block change events, worked down during the next ticks.
	private static boolean[] stale;
	private static int staleCount;
	private static int staleCursor;

	private static class_1043 texture;
	private static boolean dirty;

	private static int sweep;
	private static int done;
	private static int open;
	/** Cells never measured yet - never hand them over as 100 %. */
	private static int unknown;

	// Visibility with a margin that is larger while the player is inside.
	private static boolean inside;
	private static long tick;

	/** Marks cells stale when blocks change or chunks load. */
	static
	{
		BlockChanges.listen(new BlockChanges.Listener()
		{
			@Override
			public void blockChanged(int x, int y, int z)
			{
				// Only changes at or above one block under the area bottom can alter a cell; the
				// block below the surface is still shown when nothing is placed.
				if (stale != null && y >= minY - 1)
				{
					markStale(x - minX, z - minZ);
				}
			}

			@Override
			public void chunkLoaded(int chunkX, int chunkZ)
			{
				if (stale == null)
				{
					return;
				}

				// Chunk coordinates shifted by 4 give the chunk's first block; for a chunk at
				// chunkX 3 and minX 40, columns 48 to 63 become cells 8 to 23, clamped to the
				// grid.
				int fromX = Math.max(0, (chunkX << 4) - minX);
				int toX = Math.min(width - 1, (chunkX << 4) + 15 - minX);
				int fromZ = Math.max(0, (chunkZ << 4) - minZ);
				int toZ = Math.min(length - 1, (chunkZ << 4) + 15 - minZ);

				for (int z = fromZ; z <= toZ; z++)
				{
					for (int x = fromX; x <= toX; x++)
					{
						markStale(x, z);
					}
				}
			}
		});
	}

	private static void markStale(int x, int z)
	{
		if (x < 0 || x >= width || z < 0 || z >= length)
		{
			return;
		}

		// Cells are stored row by row along x; for width 128, cell (5, 2) is index 261.
		int index = z * width + x;

		// Counting only the false-to-true flip keeps staleCount equal to the number of true
		// entries, so the stale loop can stop once it reaches zero.
		if (stale[index] == false)
		{
			stale[index] = true;
			staleCount++;
		}
	}

	/**
	 * Runs once per client tick; work is capped by the lookup budgets so one tick never scans a
	 * whole large area.
	 */
	static void tick(class_310 client, boolean active)
	{
		tick++;

		class_746 player = client.field_1724;
		class_638 level = client.field_1687;
		WorldSchematic scheme = SchematicWorldHandler.getSchematicWorld();

		if (active == false || player == null || level == null || scheme == null)
		{
			inside = false;
			return;
		}

		// Matching placements is checked only every tenth tick; in between the open grid keeps
		// being worked on.
		if (tick % AREA_CHECK_TICKS == 0)
		{
			pickArea(client, player);
		}

		if (states == null)
		{
			inside = false;
			return;
		}

		// Hysteresis: entering needs 2 blocks from the edge, leaving needs 12, so standing near
		// the edge does not toggle the preview.
		int margin = inside ? LEAVE_MARGIN : ENTER_MARGIN;
		int blockX = class_3532.method_15357(player.method_23317());
		int blockZ = class_3532.method_15357(player.method_23321());

		inside = blockX >= minX - margin && blockX < minX + width + margin &&
				 blockZ >= minZ - margin && blockZ < minZ + length + margin;

		if (inside == false)
		{
			return;
		}

		int size = width * length;
		int budget = LOOKUPS_PER_TICK;

		// Corrections first: changed cells are redrawn before the background sweep.
		for (int i = 0; i < size && staleCount > 0 && budget > 0; i++)
		{
			int index = staleCursor;
			// The cursor wraps around the grid and carries over between ticks, so stale cells are
			// served in order instead of always from the first row.
			staleCursor = (staleCursor + 1) % size;

			if (stale[index] == false)
			{
				continue;
			}

			// Index is split back into x = index % width and z = index / width, the inverse of z *
			// width + x.
			int cost = refresh(level, scheme, index % width, index / width);

			if (cost == NOT_READ)
			{
				// Chunk not loaded yet: the cell stays stale, the attempt costs one lookup.
				budget--;
			}
			else
			{
				// Stale until readable - a finished cell never keeps wrong colours.
				stale[index] = false;
				staleCount--;
				budget -= cost;
			}
		}

		// Background sweep over the cells that are not stale, catching changes no event reported.
		int sweepBudget = SWEEP_LOOKUPS_PER_TICK;

		for (int i = 0; i < size && sweepBudget > 0; i++)
		{
			// Advances before reading, so the sweep starts at cell 1 and reaches cell 0 last in
			// each pass.
			sweep = (sweep + 1) % size;

			if (stale[sweep])
			{
				continue;
			}

			// An unloaded chunk returns -1; counting it as one lookup keeps the budget shrinking
			// so the loop ends.
			sweepBudget -= Math.max(1, refresh(level, scheme, sweep % width, sweep / width));
		}
	}

	/** Whether the preview belongs on screen right now. */
	public static boolean isVisible()
	{
		return inside && texture != null;
	}

	static void uploadIfDirty()
	{
		if (dirty && texture != null)
		{
			texture.method_4524();
			dirty = false;
		}
	}

	static String name()
	{
		return name;
	}

	static int width()
	{
		return width;
	}

	static int length()
	{
		return length;
	}

	static int minX()
	{
		return minX;
	}

	static int minZ()
	{
		return minZ;
	}

	static int done()
	{
		return done;
	}

	static int open()
	{
		return open;
	}

	/** Whether every cell has shown a reading at least once. */
	static boolean complete()
	{
		return unknown == 0;
	}

	/**
	 * Keeps or swaps the grid with the areas in reach: the one currently shown
	 * wins.
	 */
	private static void pickArea(class_310 client, class_746 player)
	{
		int playerX = class_3532.method_15357(player.method_23317());
		int playerZ = class_3532.method_15357(player.method_23321());

		SchematicPlacement picked = null;
		int[] pickedBounds = null;
		boolean known = false;

		for (SchematicPlacement placement : DataManager.getSchematicPlacementManager().getAllSchematicsPlacements())
		{
			if (placement.isEnabled() == false)
			{
				continue;
			}

			int[] bounds = MapPreview.bounds(placement);

			if (bounds == null)
			{
				continue;
			}

			// Bounds are inclusive, so a box from x 0 to 127 is 128 wide.
			int dx = bounds[3] - bounds[0] + 1;
			int dy = bounds[4] - bounds[1] + 1;
			int dz = bounds[5] - bounds[2] + 1;

			String key = key(placement, bounds);
			boolean current = key.equals(areaKey);
			// Records whether the shown area still exists even if the player is out of reach, so
			// the grid is not thrown away.
			known |= current;

			int margin = current ? LEAVE_MARGIN : ENTER_MARGIN;

			// Cheap name and size test first, then the reach test; the content check on the
			// schematic runs only for placements that pass both.
			if (MapArtShape.isMapArt(cleanName(placement.getName()), dx, dy, dz) == false ||
				playerX < bounds[0] - margin || playerX > bounds[3] + margin ||
				playerZ < bounds[2] - margin || playerZ > bounds[5] + margin)
			{
				continue;
			}

			// Only schematics whose content looks like map-art get the view from above.
			if (MapPreview.isMapArt(placement, bounds) == false)
			{
				continue;
			}

			picked = placement;
			pickedBounds = bounds;

			// The area already shown wins.
			if (current)
			{
				break;
			}
		}

		if (picked == null)
		{
			// Nothing in reach: the grid is kept as long as its area still exists.
			if (known == false)
			{
				close(client);
			}

			return;
		}

		String key = key(picked, pickedBounds);

		if (key.equals(areaKey) == false)
		{
			open(client, picked, pickedBounds, key);
		}
	}

	private static void close(class_310 client)
	{
		if (areaKey == null)
		{
			return;
		}

		areaKey = null;
		states = null;
		heights = null;
		stale = null;
		staleCount = 0;
		texture = null;
		inside = false;

		// Releases the registered texture so the next open does not find a stale one under the
		// same id.
		client.method_1531().method_4615(TEXTURE);
	}

	/**
	 * Whether the placement is a map-art: name and size have to fit, and the
	 * top of the schematic has to look like one.
	 */
	static boolean isMapArt(SchematicPlacement placement, int[] bounds)
	{
		int dx = bounds[3] - bounds[0] + 1;
		int dy = bounds[4] - bounds[1] + 1;
		int dz = bounds[5] - bounds[2] + 1;

		return MapArtShape.isMapArt(cleanName(placement.getName()), dx, dy, dz) &&
			   MapArtTop.looksLikeMapArt(placement.getSchematic());
	}

	/** Bounding box of all active sub-areas, in world coordinates. */
	static int[] bounds(SchematicPlacement placement)
	{
		// Stays null when no sub-area has both corners set; callers skip such placements.
		int[] result = null;

		for (Box box : placement.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED).values())
		{
			class_2338 pos1 = box.getPos1();
			class_2338 pos2 = box.getPos2();

			if (pos1 == null || pos2 == null)
			{
				continue;
			}

			if (result == null)
			{
				result = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
			}

			result[0] = Math.min(result[0], Math.min(pos1.method_10263(), pos2.method_10263()));
			result[1] = Math.min(result[1], Math.min(pos1.method_10264(), pos2.method_10264()));
			result[2] = Math.min(result[2], Math.min(pos1.method_10260(), pos2.method_10260()));
			result[3] = Math.max(result[3], Math.max(pos1.method_10263(), pos2.method_10263()));
			result[4] = Math.max(result[4], Math.max(pos1.method_10264(), pos2.method_10264()));
			result[5] = Math.max(result[5], Math.max(pos1.method_10260(), pos2.method_10260()));
		}

		return result;
	}

	private static String key(SchematicPlacement placement, int[] bounds)
	{
		// Name plus bounds: moving or resizing the placement yields a new key and a fresh grid.
		return placement.getName() + Arrays.toString(bounds);
	}

	private static void open(class_310 client, SchematicPlacement placement, int[] bounds, String key)
	{
		areaKey = key;
		name = cleanName(placement.getName());
		minX = bounds[0];
		minY = bounds[1];
		minZ = bounds[2];
		maxY = bounds[4];
		width = bounds[3] - bounds[0] + 1;
		length = bounds[5] - bounds[2] + 1;

		states = new byte[width * length];
		heights = new int[width * length];
		// Heights start unscanned so the first refresh of each cell scans its column from the top.
		Arrays.fill(heights, NOT_SCANNED);

		stale = new boolean[width * length];
		// Every cell starts stale and unknown, so the whole grid is read once through the
		// correction path before counting as complete.
		Arrays.fill(stale, true);
		staleCount = width * length;
		staleCursor = 0;

		done = 0;
		open = 0;
		unknown = width * length;
		sweep = 0;

		client.method_1531().method_4615(TEXTURE);
		texture = new class_1043(() -> "ChronoKit map preview", width, length, true);
		client.method_1531().method_4616(TEXTURE, texture);

		dirty = true;
	}

	/** Strips a trailing " (...)" suffix from the name. */
	static String cleanName(String name)
	{
		if (name == null || name.endsWith(")") == false)
		{
			return name;
		}

		int i = name.lastIndexOf(" (");

		// Only a " (" after the first character is cut; "Art (2)" becomes "Art", while "(2)" stays
		// unchanged.
		return i > 0 ? name.substring(0, i) : name;
	}

	/**
	 * Reads one cell: top edge of the scheme, goal/block comparison at that
	 * height. Returns the number of block lookups, or NOT_READ if a chunk is
	 * not loaded.
	 */
	private static int refresh(class_638 level, WorldSchematic scheme, int x, int z)
	{
		int worldX = minX + x;
		int worldZ = minZ + z;

		// Without a loaded chunk no colour can be read from the world.
		int chunkX = worldX >> 4;
		int chunkZ = worldZ >> 4;

		if (level.method_8393(chunkX, chunkZ) == false ||
			scheme.getChunkSource().method_12123(chunkX, chunkZ) == false)
		{
			return NOT_READ;
		}

		int index = z * width + x;
		int cost = 0;
		int top = heights[index];

		// The top height of a column is scanned once and then reused; only the cover and
		// comparison are read each time.
		if (top == NOT_SCANNED)
		{
			// From the top down: the topmost schematic block is the surface.
			top = NO_BLOCK;

			for (int y = maxY; y >= minY; y--)
			{
				cost++;

				if (scheme.method_8320(cursorPos.method_10103(worldX, y, worldZ)).method_26215() == false)
				{
					top = y;
					break;
				}
			}

			heights[index] = top;

			// The cell to the south is shaded against this height; redraw it.
			if (z + 1 < length && heights[index + width] != NOT_SCANNED)
			{
				markStale(x, z + 1);
			}
		}

		byte state;
		int color;

		if (top != NO_BLOCK)
		{
			// First look for a world block above the target height that shows on the map:
			// the cell is then covered.
			class_2680 cover = null;
			// The heightmap gives the first free height above the surface, so one less is the
			// topmost world block; the walk stops above the target height.
			int roof = level.method_8624(class_2902.class_2903.field_13202, worldX, worldZ) - 1;

			for (int y = roof; y > top; y--)
			{
				cost++;

				class_2680 probe = level.method_8320(cursorPos.method_10103(worldX, y, worldZ));

				// Blocks with the clear map colour (air, glass-like) do not cover the cell; the
				// first other block does.
				if (probe.method_26205(level, cursorPos) != class_3620.field_16008)
				{
					cover = probe;
					break;
				}
			}

			if (cover != null)
			{
				class_2680 covered = scheme.method_8320(cursorPos.method_10103(worldX, top, worldZ));
				cost++;

				state = OPEN;
				// A covered cell always counts as open and shows the target colour with lower
				// alpha, dimmed by the mask.
				color = covered.method_26205(scheme, cursorPos).method_15820(brightness(x, z, top)) & 0x00ffffff | COVERED_ALPHA;
			}
			else
			{
				class_2680 goal = scheme.method_8320(cursorPos.method_10103(worldX, top, worldZ));
				// Reuses cursorPos, which still points at the target height after the goal lookup.
				class_2680 world = level.method_8320(cursorPos);
				cost += 2;

				// Same block or same dye colour counts as done.
				boolean dyed = matches(goal, world);
				state = dyed ? DONE : OPEN;

				if (state == OPEN && world.method_26215())
				{
					// Nothing placed yet: show the block below instead.
					world = level.method_8320(cursorPos.method_33098(top - 1));
					cost++;
				}

				color = world.method_26205(level, cursorPos).method_15820(brightness(x, z, top));
			}
		}
		else
		{
			state = EMPTY;
			color = 0;
		}

		setState(index, state);

		// Writes and marks dirty only on an actual change, so unchanged cells do not trigger a
		// texture upload.
		if (texture.method_4525().method_61940(x, z) != color)
		{
			texture.method_4525().method_61941(x, z, color);
			dirty = true;
		}

		// At least one lookup is reported even for an empty column, so budgets always shrink.
		return Math.max(cost, 1);
	}

	/** Exact block, or the same dye colour: the preview must not flash over dye nuances. */
	private static boolean matches(class_2680 goal, class_2680 world)
	{
		if (goal.method_26204() == world.method_26204())
		{
			return true;
		}

		class_1767 goalColor = BlockDyes.colorOf(goal);

		return goalColor != null && goalColor == BlockDyes.colorOf(world);
	}

	/** Shading like on the map: higher than the northern neighbour is bright, lower is dark. */
	private static class_3620.class_6594 brightness(int x, int z, int top)
	{
		if (z == 0)
		{
			return class_3620.class_6594.field_34760;
		}

		int north = heights[(z - 1) * width + x];

		// Without a usable northern height the cell uses the flat normal shade, also for the first
		// row.
		if (north == NO_BLOCK || north == NOT_SCANNED || north == top)
		{
			return class_3620.class_6594.field_34760;
		}

		return top > north ? class_3620.class_6594.field_34761 : class_3620.class_6594.field_34759;
	}

	private static void setState(int index, byte state)
	{
		byte old = states[index];

		if (old == state)
		{
			return;
		}

		// Keeps done, open and unknown equal to the number of cells in each state; EMPTY is
		// counted nowhere.
		count(old, -1);
		count(state, 1);
		states[index] = state;
	}

	private static void count(byte state, int delta)
	{
		switch (state)
		{
			case DONE -> MapPreview.done += delta;
			case OPEN -> MapPreview.open += delta;
			case UNKNOWN -> MapPreview.unknown += delta;
			default -> {}
		}
	}
}
