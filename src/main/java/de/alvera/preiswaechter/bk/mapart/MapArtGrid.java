/*
 * Collects item-frame entries keyed by world key, each placed at a right/down grid cell, and
 * derives figures about the picture they form. Adding the same key again replaces its entry. The
 * bounding box from bounds() feeds expectedCount(), missingPositions() and isComplete(). An empty
 * grid has null bounds, zero expected cells and no missing positions.
 */
package de.alvera.preiswaechter.bk.mapart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reine Datenschicht zum Sammeln und Bewerten gefundener MapArt-Bilder.
 */
public final class MapArtGrid {

	public static final class FrameEntry {
		public final long worldKey;
		public final int right;
		public final int down;
		public final int rotation;
		public final boolean hasMapData;

		public FrameEntry(long worldKey, int right, int down, int rotation, boolean hasMapData) {
			this.worldKey = worldKey;
			this.right = right;
			this.down = down;
			this.rotation = rotation;
			this.hasMapData = hasMapData;
		}
	}

	public static final class Bounds {
		public final int minRight;
		public final int maxRight;
		public final int minDown;
		public final int maxDown;

		Bounds(int minRight, int maxRight, int minDown, int maxDown) {
			this.minRight = minRight;
			this.maxRight = maxRight;
			this.minDown = minDown;
			this.maxDown = maxDown;
		}

		public int width() {
			return maxRight - minRight + 1;
		}

		public int height() {
			return maxDown - minDown + 1;
		}
	}

	/**
	 * LinkedHashMap keeps the first insertion order even when a key is overwritten, so entries()
	 * and the loops below visit frames in the order they were first seen.
	 */
	private final Map<Long, FrameEntry> entries = new LinkedHashMap<>();

	public void addOrUpdate(long worldKey, int right, int down, int rotation, boolean hasMapData) {
		entries.put(worldKey, new FrameEntry(worldKey, right, down, rotation, hasMapData));
	}

	public void clear() {
		entries.clear();
	}

	public int foundCount() {
		return entries.size();
	}

	public int loadedCount() {
		int count = 0;
		for (FrameEntry entry : entries.values()) {
			if (entry.hasMapData) {
				count++;
			}
		}
		return count;
	}

	public List<FrameEntry> entries() {
		// Returns a new list each call, so callers can't alter the map through it.
		return new ArrayList<>(entries.values());
	}

	public Bounds bounds() {
		if (entries.isEmpty()) {
			return null;
		}
		// The extreme starting values are replaced by the first entry's coordinates, which is why
		// the empty case must return null first.
		int minRight = Integer.MAX_VALUE;
		int maxRight = Integer.MIN_VALUE;
		int minDown = Integer.MAX_VALUE;
		int maxDown = Integer.MIN_VALUE;
		for (FrameEntry entry : entries.values()) {
			minRight = Math.min(minRight, entry.right);
			maxRight = Math.max(maxRight, entry.right);
			minDown = Math.min(minDown, entry.down);
			maxDown = Math.max(maxDown, entry.down);
		}
		return new Bounds(minRight, maxRight, minDown, maxDown);
	}

	public int expectedCount() {
		Bounds bounds = bounds();
		// The area of the bounding box, e.g. right from -1 to 2 and down from 0 to 1 gives 4 * 2 =
		// 8.
		return bounds == null ? 0 : bounds.width() * bounds.height();
	}

	/**
	 * Positionen innerhalb der Bounding-Box, an denen kein Frame-Eintrag liegt (Lücken im
	 * Bild). Gibt {@code [right, down]}-Paare zurück.
	 */
	public List<int[]> missingPositions() {
		List<int[]> result = new ArrayList<>();
		Bounds bounds = bounds();
		if (bounds == null) {
			return result;
		}
		boolean[][] filled = new boolean[bounds.width()][bounds.height()];
		for (FrameEntry entry : entries.values()) {
			// Subtracting the minimums shifts coordinates to zero-based indexes; each entry fits
			// because the bounds come from these same entries.
			filled[entry.right - bounds.minRight][entry.down - bounds.minDown] = true;
		}
		for (int r = 0; r < bounds.width(); r++) {
			for (int d = 0; d < bounds.height(); d++) {
				if (!filled[r][d]) {
					result.add(new int[] { r + bounds.minRight, d + bounds.minDown });
				}
			}
		}
		return result;
	}

	public boolean isComplete() {
		int expected = expectedCount();
		// The check expected > 0 makes an empty grid count as incomplete.
		return expected > 0 && foundCount() == expected && loadedCount() == expected;
	}

}
