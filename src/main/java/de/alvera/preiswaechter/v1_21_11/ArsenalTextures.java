package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * The textures the arsenal draws with: vanilla ones, plus a few small
 * shapes painted at runtime.
 */
final class ArsenalTextures {

	static final class_2960 FIRE = vanilla("block/fire_0");
	static final int FIRE_FRAMES = 32;

	static final class_2960 SOUL_FIRE = vanilla("block/soul_fire_0");
	static final class_2960 LAVA = vanilla("block/lava_still");
	static final int LAVA_FRAMES = 20;
	static final class_2960 WATER = vanilla("block/water_still");
	static final int WATER_FRAMES = 32;

	static final class_2960 SAND = vanilla("block/sand");
	static final class_2960 SANDSTONE = vanilla("block/sandstone_top");
	static final class_2960 SOIL = vanilla("block/farmland_moist");
	static final class_2960 MOSS = vanilla("block/moss_block");

	static final class_2960 STONE = vanilla("block/stone");
	static final class_2960 DEEPSLATE = vanilla("block/deepslate");
	static final class_2960 PORTAL = vanilla("block/nether_portal");

	static final class_2960[] EXPLOSION = new class_2960[16];
	static {
		for (int i = 0; i < EXPLOSION.length; i++) {
			EXPLOSION[i] = vanilla("particle/explosion_" + i);
		}
	}

	private static class_2960 vanilla(String path) {
		return class_2960.method_60656("textures/" + path + ".png");
	}

	private ArsenalTextures() {}

	/** The frame of an explosion, from the first moment to the last. */
	static class_2960 explosion(float progress) {
		// The clamp keeps progress 1.0 on the last frame: 1.0 × 16 would index 16, which is
		// outside the array.
		return EXPLOSION[Math.min(EXPLOSION.length - 1,
				(int) (progress * EXPLOSION.length))];
	}

	private static final class_2960 LEAF = own("leaf");
	private static final class_2960 PETAL = own("petal");
	private static final class_2960 SHARD = own("shard");
	private static boolean painted;

	/**
	 * Lives under the mod's own namespace so the painted textures never clash with vanilla ones.
	 */
	private static class_2960 own(String path) {
		return class_2960.method_60655("preiswaechter",
				"arsenal/" + path);
	}

	/** A leaf with a darker midrib, painted on first use. */
	static class_2960 leaf() {
		paint();
		return LEAF;
	}

	/** A petal, narrow at the foot and brighter down the middle, painted on first use. */
	static class_2960 petal() {
		paint();
		return PETAL;
	}

	/** A slanted shard tapering towards the top, painted on first use. */
	static class_2960 shard() {
		paint();
		return SHARD;
	}

	/**
	 * Paints the runtime shapes once. Each shape gets x and y in -1..1
	 * (y up) and returns a brightness, 0 meaning transparent.
	 */
	private static void paint() {
		// The flag is set before painting, so a call made during painting cannot start a second
		// paint; this is not guarded against threads.
		if (painted) return;
		painted = true;
		paint(LEAF, (x, y) -> {
			// Width is a parabola in y, 0.62 at the middle and zero at both ends, narrowed by up
			// to 35% towards the tip; the band within 0.07 of the centre is the darker midrib.
			float width = 0.62f * (1 - y * y) * (y > 0 ? 1 - 0.35f * y : 1f);
			if (Math.abs(x) > width) return 0f;
			return Math.abs(x) < 0.07f ? 0.72f : 1f;
		});
		paint(PETAL, (x, y) -> {
			// Up is the tip: narrow at the foot, brighter down the middle.
			float v = (y + 1) / 2;
			// Width grows with the square root of height from the foot, so the base is narrow and
			// the petal swells fast; rows above 0.98 are cut off to make a blunt tip.
			float width = 0.85f * (float) Math.sqrt(Math.max(0, v))
					* (1 - v * v * 0.15f);
			if (Math.abs(x) > width || v > 0.98f) return 0f;
			float vein = 1 - Math.abs(x) / Math.max(0.01f, width);
			return 0.7f + 0.3f * vein;
		});
		// A slanted wedge, brightest near its edges.
		paint(SHARD, (x, y) -> {
			float v = (y + 1) / 2;
			float width = 0.55f * (1 - v);
			// Shifting x by 0.15·y slants the wedge; the outer quarter of each half reaches full
			// brightness (1.0) and the inner part 0.73.
			if (Math.abs(x + 0.15f * y) > width) return 0f;
			float spine = 1 - Math.abs(x + 0.15f * y) / Math.max(0.01f, width);
			return 0.55f + 0.45f * (spine < 0.25f ? 1f : 0.4f);
		});
	}

	private interface Shape {
		float at(float x, float y);
	}

	private static void paint(class_2960 texture, Shape shape) {
		int side = 16;
		class_1043 image = new class_1043(
				() -> "ChronoKit " + texture.method_12832(), side, side, false);
		class_1011 pixels = image.method_4525();
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Samples pixel centres, so on 16 pixels x runs from -0.9375 to 0.9375, and y is
				// flipped so that up is positive.
				float nx = ((x + 0.5f) / side) * 2 - 1;
				float ny = 1 - ((y + 0.5f) / side) * 2;
				float v = Math.max(0, Math.min(1, shape.at(nx, ny)));
				// Alpha is all or nothing: any brightness above zero is fully opaque, so shapes
				// have hard edges, and the grey holds the shading.
				int alpha = v > 0 ? 0xFF : 0;
				int gray = Math.round(v * 255);
				pixels.method_61941(x, y, (alpha << 24) | (gray << 16)
						| (gray << 8) | gray);
			}
		}
		// The pixels must be uploaded before the texture is registered, or it would be drawn
		// empty.
		image.method_4524();
		class_310.method_1551().method_1531().method_4616(texture, image);
	}
}
