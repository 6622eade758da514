package de.alvera.preiswaechter.bk.mapart;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;

/** Reine Mathe für den MapArt-Wandscan, ohne Weltzugriff. */
public final class WallScanMath {

	private WallScanMath() {
	}

	/**
	 * Wie viele Rasterschritte man von {@code from} in Richtung {@code direction} gehen muss, um
	 * auf {@code to} zu treffen (0, wenn beide dasselbe Feld sind).
	 */
	public static int stepsAlong(class_2338 from, class_2338 to, class_2350 direction) {
		// Unit vector of the direction; the dot product with the offset counts signed steps, so
		// positions behind from are negative.
		class_2382 step = direction.method_62675();
		int dx = to.method_10263() - from.method_10263();
		int dy = to.method_10264() - from.method_10264();
		int dz = to.method_10260() - from.method_10260();
		return dx * step.method_10263() + dy * step.method_10264() + dz * step.method_10260();
	}

	/** Projiziert {@code worldPos} aufs Wand-Gitter relativ zu {@code anchor}: {@code [right, down]}. */
	public static int[] projectToGrid(class_2338 anchor, class_2338 worldPos, class_2350 rightDirection) {
		int right = stepsAlong(anchor, worldPos, rightDirection);
		// Down is always measured along the world's down direction, so it grows toward lower Y.
		int down = stepsAlong(anchor, worldPos, class_2350.field_11033);
		return new int[] { right, down };
	}

	/**
	 * Leitet "rechts" von der Blickrichtung ab. Nur für horizontale Richtungen — bei reinem
	 * Nach-oben-/unten-Blicken gibt es keine eindeutige horizontale Richtung.
	 */
	public static class_2350 rightDirectionFor(class_2350 facing) {
		// Vertical facings (Y axis) and null have no horizontal right, so null is returned and
		// callers must handle it.
		if (facing == null || facing.method_10166() == class_2350.class_2351.field_11052) {
			return null;
		}
		// Taken as the direction one turn from facing, used as the grid's right axis.
		return facing.method_10160();
	}

}
