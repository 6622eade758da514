package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.friends.FriendEarDesign;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds an ear design as a BuddyShape in the buddy's colours. Paired
 * groups become a mirrored left and right part, unpaired groups a single
 * fixed part. Baked shapes are cached by design and colours.
 */
final class FriendEars {
	/** Most baked shapes kept in the cache. */
	private static final int MOST = 96;
	/**
	 * The cache never evicts. Once MOST entries are held, any new key returns null on every call.
	 */
	private static final Map<String, FriendShapes.Shape> BAKED = new HashMap<>();

	private FriendEars() {
	}

	/**
	 * The baked ear shape for a cosmetic in the given colours.
	 *
	 * @param cosmetic the worn cosmetic, or null
	 * @param colors   palette; the first four are fur colours, the fifth the gloss
	 * @return the baked shape, or null without a design, with fewer than five
	 *         colours, or when the cache is full
	 */
	static FriendShapes.Shape shape(Cosmetic cosmetic, int[] colors) {
		FriendEarDesign.Design design = cosmetic == null ? null : FriendEarDesign.of(cosmetic.id());
		if (design == null || colors == null || colors.length < 5) {
			return null;
		}
		String key = key(design, colors);
		FriendShapes.Shape baked = BAKED.get(key);
		// When the cache is full, a key not already held is neither baked nor cached, and the
		// caller gets null.
		if (baked == null && BAKED.size() < MOST) {
			baked = FriendShapes.bake(key, build(design, colors));
			BAKED.put(key, baked);
		}
		return baked;
	}

	static String key(FriendEarDesign.Design design, int[] colors) {
		StringBuilder key = new StringBuilder("hat_").append(design.id());
		for (int i = 0; i < 5; i++) {
			// Only the RGB bits go into the key, because alpha is dropped in build too, so colours
			// differing only in alpha share a shape.
			key.append('_').append(String.format(Locale.ROOT, "%06x", colors[i] & 0xFFFFFF));
		}
		return key.toString();
	}

	static BuddyShape build(FriendEarDesign.Design design, int[] colors) {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint[] paint = new BuddyShape.Paint[5];
		for (int i = 0; i < 4; i++) {
			paint[i] = BuddyShape.fur(colors[i] & 0xFFFFFF);
		}
		paint[4] = FriendWear.gloss(colors[4] & 0xFFFFFF);

		String prefix = design.hanging() ? "pendant" : "ear";
		int fixed = 0;
		int paired = 0;
		for (FriendEarDesign.Group group : design.groups()) {
			if (!group.paired()) {
				// Unpaired parts are numbered fixed0, fixed1 and so on in group order, so their
				// names stay unique.
				BuddyShape.Part part = shape.part("fixed" + fixed++, null,
					group.px(), group.py(), group.pz(),
					(float) Math.toRadians(group.rx()), (float) Math.toRadians(group.ry()), (float) Math.toRadians(group.rz()));
				boxes(part, group, 1, paint);
				continue;
			}
			// The first paired group keeps the plain prefix; later ones add their number so names stay unique.
			String base = paired == 0 ? prefix : prefix + paired;
			paired++;
			// left side first, then the mirrored right side
			for (int side = 1; side >= -1; side -= 2) {
				BuddyShape.Part part = shape.part(base + (side > 0 ? "_l" : "_r"), null,
					side * group.px(), group.py(), group.pz(),
					(float) Math.toRadians(group.rx()), side * (float) Math.toRadians(group.ry()),
					side * (float) Math.toRadians(group.rz()));
				boxes(part, group, side, paint);
			}
		}
		return shape;
	}

	/**
	 * Adds the boxes of one group to a part, mirrored in x for the right side.
	 *
	 * @param part  target part
	 * @param group the group whose boxes are added
	 * @param sign  +1 as designed, -1 mirrored
	 * @param paint colour palette
	 */
	private static void boxes(BuddyShape.Part part, FriendEarDesign.Group group, int sign, BuddyShape.Paint[] paint) {
		for (FriendEarDesign.Box box : group.boxes()) {
			float minX = Math.min(box.x0(), box.x1());
			float maxX = Math.max(box.x0(), box.x1());
			float minY = Math.min(box.y0(), box.y1());
			float maxY = Math.max(box.y0(), box.y1());
			float minZ = Math.min(box.z0(), box.z1());
			float maxZ = Math.max(box.z0(), box.z1());
			// Mirroring flips the x range: -maxX becomes the new minimum, so width stays positive.
			// The colour index is clamped to 0..4.
			part.box(sign > 0 ? minX : -maxX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ,
				paint[Math.max(0, Math.min(4, box.colour()))]);
		}
	}
}
