/*
 * Builds every prop model and round sprite once, then submits props for rendering. make() is
 * guarded by a flag and must run before the static Shape fields are read, because they stay null
 * until then. Each prop builder describes boxes and per-face paint callbacks on a BuddyShape.
 * bake() turns that description into a root part, a name-to-part map and two painted texture ids,
 * and wraps them in a Shape. The sprite methods paint pixels in loops and register each finished
 * texture under a fixed id. The draw methods queue callbacks that reset the root, apply an
 * optional pose and render at the callback's transform.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.awt.Color;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_630;

/**
 * Cube-built props (vehicles and gear) plus the round sprites used by the friends.
 * The boxes are described in code and their textures are painted in code as well.
 */
final class FriendShapes {

	private FriendShapes() {}

	/**
	 * Bundles a baked prop: the root that is rendered, its named parts for posing, and the ids of
	 * the two painted textures; part() looks a part up by the name it was given in
	 * BuddyShape.part.
	 */
	record Shape(class_630 root, Map<String, class_630> parts, class_2960 skin, class_2960 glow) {
		class_630 part(String name) {
			return parts.get(name);
		}
	}

	/**
	 * Each field stays null until make() has run once.
	 */
	static Shape jetpack, backpack, broom, carpet, cloud, balloon, rocket, wings, skateboard, sled, hotAirBalloon, paperPlane, umbrella, ufo;

	static final class_2960 BUBBLE = own("bubble");
	static final class_2960 BALL = own("ball");
	static final class_2960 PLAYBALL = own("playball");
	static final class_2960 STONE = own("stone");

	/**
	 * Puts every generated texture under the preiswaechter namespace inside friends/, so
	 * own("bubble") gives preiswaechter:friends/bubble.
	 */
	private static class_2960 own(String path) {
		return class_2960.method_60655("preiswaechter", "friends/" + path);
	}

	private static boolean made;

	/**
	 * Sets made before any baking, so every later call returns at once; the props are baked first,
	 * then the five sprite textures are painted and registered.
	 */
	static void make() {
		if (made) return;
		made = true;
		jetpack = bake("jetpack", jetpackShape());
		backpack = bake("backpack", backpackShape());
		broom = bake("broom", broomShape());
		carpet = bake("carpet", carpetShape());
		cloud = bake("cloud", cloudShape());
		balloon = bake("balloon", balloonShape());
		rocket = bake("rocket", rocketShape());
		wings = bake("wings", wingShape());
		skateboard = bake("skateboard", skateboardShape());
		sled = bake("sled", sledShape());
		hotAirBalloon = bake("hot_air_balloon", hotAirBalloonShape());
		paperPlane = bake("paper_plane", paperPlaneShape());
		umbrella = bake("umbrella", umbrellaShape());
		ufo = bake("ufo", ufoShape());
		round(BUBBLE, true);
		round(BALL, false);
		beachBall();
		stone();
		sleepy();
	}

	/** Pebble: round disc shaded like a lump of rock, with a darker rim and a small highlight. */
	private static void stone() {
		// Each pixel centre is mapped to -1..1; for example x = 0 gives (0.5 / 32) * 2 - 1 =
		// -0.96875, and pixels whose distance r exceeds 1 are left at 0.
		int n = 32;
		class_1043 tex = new class_1043(() -> "ChronoKit stone", n, n, false);
		class_1011 img = tex.method_4525();
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				float nx = (x + .5f) / n * 2 - 1, ny = (y + .5f) / n * 2 - 1;
				float r = (float)Math.sqrt(nx * nx + ny * ny);
				if (r > 1) { img.method_61941(x, y, 0); continue; }
				// Brightness falls off slowly from .95 at the centre, with +.05 on an upper-left
				// patch inside r < .6; past r = .82 a flat .72 forms the rim, so the centre grey
				// is 242 and the rim grey is 183.
				float lit = .95f - .1f * r + (nx < -.15f && ny < -.15f && r < .6f ? .05f : 0);
				if (r > .82f) lit = .72f;
				int grey = Math.min(255, (int)(255 * lit));
				img.method_61941(x, y, 0xFF000000 | grey << 16 | grey << 8 | grey);
			}
		}
		tex.method_4524();
		class_310.method_1551().method_1531().method_4616(STONE, tex);
	}

	static final class_2960 SLEEP = own("z");
	static final class_2960 HEART = class_2960.method_60656("textures/particle/heart.png");

	/** One "z" with a soft outline. */
	private static void sleepy() {
		int n = 16;
		class_1043 tex = new class_1043(() -> "ChronoKit friends z", n, n, false);
		class_1011 img = tex.method_4525();
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				// Two bars fill rows 3-4 and 11-12 across columns 3-12. The diagonal uses integer
				// division: at y = 5 its centre is x = 11, and at y = 10 it is 12 - 54/7 = 5, each
				// with one pixel either side.
				boolean top = y >= 3 && y <= 4 && x >= 3 && x <= 12;
				boolean bottom = y >= 11 && y <= 12 && x >= 3 && x <= 12;
				boolean diag = y > 4 && y < 11 && Math.abs(12 - x - (y - 4) * 9 / 7) <= 1;
				// The outline is only tested on pixels that are not part of the glyph, so near()
				// returning true means a stroke pixel is among the eight neighbours.
				boolean edge = !top && !bottom && !diag && near(x, y);
				img.method_61941(x, y, top || bottom || diag ? 0xFFFFFFFF : edge ? 0x9078B4FF : 0);
			}
		}
		tex.method_4524();
		class_310.method_1551().method_1531().method_4616(SLEEP, tex);
	}

	/**
	 * Repeats the three stroke tests from sleepy() over the 3x3 block around (x, y), so any change
	 * to the glyph must be made in both places.
	 */
	private static boolean near(int x, int y) {
		for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
			int px = x + dx, py = y + dy;
			boolean top = py >= 3 && py <= 4 && px >= 3 && px <= 12;
			boolean bottom = py >= 11 && py <= 12 && px >= 3 && px <= 12;
			if (top || bottom || (py > 4 && py < 11 && Math.abs(12 - px - (py - 4) * 9 / 7) <= 1)) return true;
		}
		return false;
	}

	/**
	 * Paints the same shape twice, with second argument 0 for the skin and 2 for the glow. For
	 * "jetpack" the ids are friends/jetpack and friends/jetpack_glow. The part map comes from
	 * find() on the freshly baked root.
	 */
	static Shape bake(String path, BuddyShape shape) {
		class_630 root = shape.bake();
		class_2960 skin = own(path);
		class_2960 glow = own(path + "_glow");
		shape.paint(skin, 0);
		shape.paint(glow, 2);
		return new Shape(root, shape.find(root), skin, glow);
	}

	/** Draws with a heat-mixed tint; the glow layer only when flying is set. */
	static void draw(ArsenalStage w, Shape shape, Consumer<Shape> pose, int light, float heat, boolean flying) {
		// Only the heat value varies in the WorldQuads.mix call, and its result becomes the body
		// colour passed to tinted().
		tinted(w, shape, pose, light, WorldQuads.mix(0xFFFFFFFF, 0xFFFFFFFF, 0, heat), flying);
	}

	/** Like draw(), but with an explicit body color. */
	static void tinted(ArsenalStage w, Shape shape, Consumer<Shape> pose, int light, int color, boolean flying) {
		// Each queued callback resets the root and applies the pose itself, so the skin pass and
		// the optional glow pass each render the same posed shape; the glow pass uses another
		// render type and the glow texture.
		w.collector.method_73483(w.pose, class_12249.method_76000(shape.skin()),
			(m, v) -> {
				shape.root.method_41923();
				if (pose != null) pose.accept(shape);
				shape.root.method_22699(stack(m), v, light, class_4608.field_21444, color);
			});
		if (flying) w.collector.method_73483(w.pose, class_12249.method_76014(shape.glow()),
			(m, v) -> {
				shape.root.method_41923();
				if (pose != null) pose.accept(shape);
				shape.root.method_22699(stack(m), v, light, class_4608.field_21444, color);
			});
	}

	/** Submits the shape in its rest pose, untinted. */
	static void draw(class_11785 collector, class_4587 pose, Shape shape, int light) {
		// Unlike tinted(), this resets every named part as well as the root, takes no pose
		// callback, draws in white and never queues the glow pass.
		collector.method_73483(pose, class_12249.method_76000(shape.skin()),
			(m, v) -> {
				shape.root.method_41923();
				shape.parts().values().forEach(class_630::method_41923);
				shape.root.method_22699(stack(m), v, light, class_4608.field_21444, 0xFFFFFFFF);
			});
	}

	/**
	 * Copies both matrices of the callback's pose entry into the top entry of a new stack, so the
	 * part renders at exactly the transform the collector supplies.
	 */
	private static class_4587 stack(class_4587.class_4665 pose) {
		class_4587 stack = new class_4587();
		stack.method_23760().method_23761().set(pose.method_23761());
		stack.method_23760().method_23762().set(pose.method_23762());
		return stack;
	}

	// --- shapes ---
	// Coordinates in pixels (1/16 block), pixel noise per face so nothing
	// looks like a flat block.

	private static BuddyShape jetpackShape() {
		BuddyShape b = new BuddyShape();
		// Top and bottom faces, and every side row except v = 1 and v = h - 2, get the shaded
		// metal colour, with SIDE_A and SIDE_B a further .08 darker. Those two rows become light
		// bands, so on a 6-row face rows 1 and 4 are light.
		BuddyShape.Paint pack = (f, u, v, w, h, g) -> {
			int metal = 0xD9822B;
			if ((f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM)
				|| (v != 1 && v != h - 2)) return BuddyShape.shade(metal, 0.95f + .1f * BuddyShape.grain(u, v + f.ordinal() * 9, 3)
				- (f == BuddyShape.Face.SIDE_A || f == BuddyShape.Face.SIDE_B ? 0.08f : 0f));
			return 0xFFF2EEE6;
		};
		BuddyShape.Paint hose  = BuddyShape.fur(0x4A4E57);
		BuddyShape.Paint flame = BuddyShape.fur(0x5B3A22);
		// Returns 0 on every face except the bottom, so only the nozzle undersides get this second
		// paint.
		BuddyShape.Paint glow  = (f, u, v, w, h, g) -> f == BuddyShape.Face.BOTTOM ? 0xFFFFC85A : 0;

		BuddyShape.Part p = b.part("pack", null, 0, 0, 0);
		p.box(-3.4f, .4f, 2f, 3, 6, 3, pack);
		p.box(.4f, .4f, 2f, 3, 6, 3, pack);
		p.box(-3f, 6.4f, 2.5f, 2, 1, 2, hose, glow);
		p.box(.8f, 6.4f, 2.5f, 2, 1, 2, hose, glow);
		p.box(-.6f, 1f, 2f, 1, 4, 2, flame);           // the middle band
		p.box(-3.5f, -.4f, 2.4f, 7, 1, 2, hose);       // the strap
		return b;
	}

	private static BuddyShape backpackShape() {
		BuddyShape b = new BuddyShape();
		int canvas = 0x8A5A33;
		// The top face has a shaded border one texel wide around a dark opening. On SIDE_A and
		// SIDE_B the column u = w / 2 is .15 darker, which draws a seam down the middle.
		BuddyShape.Paint skin = (f, u, v, w, h, g) -> {
			if (f == BuddyShape.Face.TOP) return u == 0 || v == 0 || u == w - 1 || v == h - 1
				? BuddyShape.shade(canvas, .9f) : 0xFF2A1C12;
			float d = .94f + .1f * BuddyShape.grain(u, v + f.ordinal() * 13, 7);
			if ((f == BuddyShape.Face.SIDE_A || f == BuddyShape.Face.SIDE_B) && u == w / 2) d -= .15f;
			return BuddyShape.shade(canvas, d);
		};
		// Front and back faces get light stitches on even columns of the bottom row; everything
		// else is grain-shaded pocket brown.
		BuddyShape.Paint pocket = (f, u, v, w, h, g) -> (f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK)
			&& v == h - 1 && u % 2 == 0 ? 0xFFE8D2A8 : BuddyShape.shade(0xA06A3C, .95f + .08f * BuddyShape.grain(u, v, 11));
		BuddyShape.Paint tag = BuddyShape.flat(0xFFE2B84A);
		BuddyShape.Paint strap = BuddyShape.fur(0x5B3A22);

		BuddyShape.Part p = b.part("bag", null, 0, 0, 0);
		p.box(-4.5f, 0f, 0f, 9, 10, 5, skin);
		p.box(-3f, 5f, 5f, 6, 4, 1, pocket); p.box(-.5f, 6f, 6f, 1, 1, 1, tag); // front pocket
		p.box(-4f, -1f, -.5f, 1, 9, 1, strap); p.box(3f, -1f, -.5f, 1, 9, 1, strap); // shoulder strap
		// s = -1 and s = 1 place the belt sets at x = -2.9 and x = 1.9. Each is 1 wide, so they
		// cover -2.9..-1.9 and 1.9..2.9, mirrored about the centre.
		for (int s = -1; s <= 1; s += 2) { // buckles and belts
			float x = s < 0 ? -2.9f : 1.9f;
			p.box(x, -2.25f, -4.75f, 1f, .95f, 4.6f, strap);
			p.box(x, -1.3f, -4.75f, 1f, 6.2f, .5f, strap);       // one belt down
			p.box(x, -1.6f, -.6f, 1f, 1.3f, .6f, strap);   // buckle
		}
		p.box(-1.9f, 2.6f, -4.8f, 3.8f, .6f, .4f, BuddyShape.fur(0x3A2414)); // cross strap
		p.box(-.5f, 2.45f, -4.95f, 1f, .9f, .4f, tag); // its buckle
		return b;
	}

	private static BuddyShape broomShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint handle = (f, u, v, w, h, g) -> BuddyShape.shade(0x7A5230, .9f + .15f * BuddyShape.grain(u, v, 5));
		int[] tips = {0xE6C35A, 0xD1A843, 0xB98F33};
		// The grain value picks one of three straw colours by thirds, and bottom faces are dimmed
		// to .8.
		BuddyShape.Paint brush = (f, u, v, w, h, g) -> {
			float n = BuddyShape.grain(u * 3 + f.ordinal(), v, 2);
			int c = tips[n > .66f ? 0 : n > .33f ? 1 : 2];
			return BuddyShape.shade(c, f == BuddyShape.Face.BOTTOM ? .8f : 1f);
		};
		BuddyShape.Paint bind = BuddyShape.fur(0xA8322A);

		BuddyShape.Part p = b.part("broom", null, 0, 0, 0);
		// Along z the handle covers -12..6, the binding 6..7 and the brush 7..13, so the three
		// boxes meet end to end.
		p.box(-.5f, -.5f, -12, 1, 1, 18, handle);
		p.box(-2f, -1.5f, 6, 4, 3, 1, bind);   // the binding
		p.box(-2.5f, -2f, 7, 5, 4, 6, brush);
		return b;
	}

	private static BuddyShape carpetShape() {
		BuddyShape b = new BuddyShape();
		int red = 0xA8243A;
		// On top and bottom faces the first and last columns are gold. Texels whose Manhattan
		// distance from the centre is exactly 2 form the star outline, and closer ones are blue;
		// with w = 12 the centre column is u = 6.
		BuddyShape.Paint rug = (f, u, v, w, h, g) -> {
			if (f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM) {
				if (u == 0 || u == w - 1) return 0xFFD9B24A;
				int cx = Math.abs(u - w / 2), cy = Math.abs(v - h / 2);
				if (cx + cy == 2) return 0xFFE8C860;     // star in the middle
				if (cx + cy < 2) return 0xFF2B4FA8;
				return BuddyShape.shade(red, .92f + .1f * BuddyShape.grain(u, v, 9));
			}
			return 0xFFC9A13A;
		};

		String prev = null;
		// Builds seg0..seg3, each parented to the previous one; the first sits at z -8 and each
		// later one 4 further on, matching the 4-deep box, so the segments line up and can be
		// posed one by one.
		for (int i = 0; i < 4; i++) {
			String name = "seg" + i;
			BuddyShape.Part s = b.part(name, prev, 0, 0, prev == null ? -8f : 4f);
			s.box(-6f, 0f, 0f, 12, 1, 4, rug);
			prev = name;
		}
		return b;
	}

	private static BuddyShape cloudShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint fluff = (f, u, v, w, h, g) -> {
			// Sides fade from 1 at v = 0 to .84 at v = h - 1. Math.max avoids dividing 0 by 0 on
			// one-row faces. The fixed alpha then replaces whatever alpha shade returns.
			float d = f == BuddyShape.Face.BOTTOM ? .78f : f == BuddyShape.Face.TOP ? 1.02f : 1f - .16f * v / Math.max(1, h - 1);
			return 0xEE000000 | BuddyShape.shade(0xF4F7FB, d) & 0xFFFFFF;
		};

		BuddyShape.Part c = b.part("cloud", null, 0, 0, 0);
		c.box(-6f, -3f, -4f, 12, 4, 8, fluff);
		c.box(-4f, -6f, -3f, 6, 4, 6, fluff);
		c.box(1f, -5f, -2f, 5, 3, 5, fluff);
		c.box(-8f, -2f, -2f, 3, 3, 5, fluff);
		c.box(5f, -2f, -3f, 4, 3, 5, fluff);
		return b;
	}

	private static BuddyShape balloonShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint rubber = (f, u, v, w, h, g) -> {
			// A single highlight texel at (1, 1) on FRONT and SIDE_A; other faces shade from 1.04
			// down to .84, with a bright top and a dark bottom.
			if ((f == BuddyShape.Face.FRONT || f == BuddyShape.Face.SIDE_A) && u == 1 && v == 1) return 0xFFFFD6DC; // highlight
			float d = f == BuddyShape.Face.TOP ? 1.08f : f == BuddyShape.Face.BOTTOM ? .75f : 1.04f - .2f * v / Math.max(1, h - 1);
			return BuddyShape.shade(0xE23A4C, d);
		};
		BuddyShape.Part b2 = b.part("balloon", null, 0, 0, 0);
		b2.box(-3f, -9f, -3f, 6, 9, 6, rubber);    // body
		b2.box(-4f, -7.5f, -2f, 8, 6, 4, rubber);  // rounded sides
		b2.box(-2f, -7.5f, -4f, 4, 6, 8, rubber);
		b2.box(-1f, 0f, -1f, 2, 1, 2, rubber);     // knot
		return b;
	}

	private static BuddyShape rocketShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint body = (f, u, v, w, h, g) -> {
			if (f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK) return 0xFFE9E4DA;
			// Stripes are two texels wide: coordinates 0-1 are red and 2-3 are light, running
			// along v on top and bottom faces and along u on the other faces.
			boolean stripe = (f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM ? v : u) / 2 % 2 == 0;
			return stripe ? 0xFFD8323C : 0xFFF3EEE4;
		};
		BuddyShape.Paint nose = BuddyShape.fur(0x2E8BD8);
		BuddyShape.Paint fin = BuddyShape.fur(0x2E8BD8);
		BuddyShape.Paint port = BuddyShape.fur(0x3A3D45);
		BuddyShape.Paint flame = (f, u, v, w, h, g) -> f == BuddyShape.Face.BACK ? 0xFFFFC04A : 0;

		BuddyShape.Part p = b.part("rocket", null, 0, 0, 0);
		p.box(-2f, -2f, -8f, 4, 4, 14, body);
		p.box(-1.5f, -1.5f, -11f, 3, 3, 3, nose);
		p.box(-.5f, -.5f, -12f, 1, 1, 1, nose);
		p.box(-1.5f, -1.5f, 6f, 3, 3, 1, port, flame); // engine nozzle
		p.box(-.5f, -5f, 3f, 1, 3, 3, fin);            // upper fin
		p.box(-.5f, 2f, 3f, 1, 3, 3, fin);             // lower fin
		p.box(-5f, -.5f, 3f, 3, 1, 3, fin);            // side fins
		p.box(2f, -.5f, 3f, 3, 1, 3, fin);
		return b;
	}

	private static BuddyShape skateboardShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint deck = (f, u, v, w, h, g) -> {
			if (f == BuddyShape.Face.TOP) return BuddyShape.shade(0x2A2A30, .9f + .2f * BuddyShape.grain(u, v, 4));
			if (f == BuddyShape.Face.BOTTOM) {
				// The underside cycles three colours in bands of three rows: v 0-2, 3-5 and 6-8,
				// then repeats from v = 9.
				int band = v / 3 % 3;
				return band == 0 ? 0xFF7A4CE0 : band == 1 ? 0xFF3CC8D8 : 0xFFF2F2F2;
			}
			return BuddyShape.shade(0xC89A60, .95f);
		};
		BuddyShape.Paint truck = BuddyShape.fur(0x9A9EA8);
		BuddyShape.Paint wheel = BuddyShape.fur(0xF0E6C8);

		BuddyShape.Part b2 = b.part("board", null, 0, 0, 0);
		b2.box(-3f, 0f, -8f, 6, 1, 16, deck);
		b2.box(-2f, 1f, -6f, 4, 1, 1, truck); b2.box(-2f, 1f, 5f, 4, 1, 1, truck); // trucks
		b2.box(-4f, 1f, -7f, 1, 2, 2, wheel); b2.box(3f, 1f, -7f, 1, 2, 2, wheel); // wheels
		b2.box(-4f, 1f, 5f, 1, 2, 2, wheel); b2.box(3f, 1f, 5f, 1, 2, 2, wheel);
		return b;
	}

	private static BuddyShape sledShape() {
		BuddyShape b = new BuddyShape();
		// Every third column (u % 3 == 2) on top and bottom faces is darkened to .75, which reads
		// as gaps between slats.
		BuddyShape.Paint wood = (f, u, v, w, h, g) -> BuddyShape.shade(0xA8743E,
			(f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM) && u % 3 == 2 ? .75f : .95f + .1f * BuddyShape.grain(u, v, 6));
		BuddyShape.Paint runner = BuddyShape.fur(0xC0303A);

		BuddyShape.Part s = b.part("sled", null, 0, 0, 0);
		s.box(-4f, 0f, -6f, 8, 1, 12, wood);
		s.box(-4f, 1f, -5f, 1, 1, 1, wood); s.box(3f, 1f, -5f, 1, 1, 1, wood); // posts
		s.box(-4f, 1f, 4f, 1, 1, 1, wood); s.box(3f, 1f, 4f, 1, 1, 1, wood);
		s.box(-4f, 2f, -7f, 1, 1, 14, runner);                                  // runners
		s.box(3f, 2f, -7f, 1, 1, 14, runner);
		s.box(-4f, -1f, -8f, 1, 3, 1, runner);                                  // runner curls up
		s.box(3f, -1f, -8f, 1, 3, 1, runner);
		return b;
	}

	private static BuddyShape hotAirBalloonShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint basket = (f, u, v, w, h, g) -> f == BuddyShape.Face.TOP
			? (u == 0 || v == 0 || u == w - 1 || v == h - 1 ? 0xFFB88A50 : 0xFF3A2A18)
			: ((u + v) % 2 == 0 ? 0xFFA87840 : 0xFF8A6030);
		BuddyShape.Paint rope = BuddyShape.flat(0xFFD8C8A0);
		BuddyShape.Paint burner = BuddyShape.fur(0x5A5E66);
		BuddyShape.Paint flame = (f, u, v, w, h, g) -> f == BuddyShape.Face.TOP ? 0xFFFFC040 : 0;

		BuddyShape.Paint balloon = (f, u, v, w, h, g) -> {
			// On side faces the stripe index is shifted by three per face ordinal, so stripes do
			// not line up at corners. Stripes are two texels wide, alternating two colours.
			int stripe = f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM ? u : u + f.ordinal() * 3;
			float shade = f == BuddyShape.Face.TOP ? 1.05f : f == BuddyShape.Face.BOTTOM ? .75f : 1f - .15f * v / Math.max(1, h - 1);
			return BuddyShape.shade(stripe / 2 % 2 == 0 ? 0xE8402E : 0xF2C230, shade);
		};

		BuddyShape.Part p = b.part("balloon", null, 0, 0, 0);
		p.box(-4f, -5f, -4f, 8, 5, 8, basket);
		p.box(-4f, -15f, -4f, 1, 10, 1, rope); p.box(3f, -15f, -4f, 1, 10, 1, rope); // ropes
		p.box(-4f, -15f, 3f, 1, 10, 1, rope); p.box(3f, -15f, 3f, 1, 10, 1, rope);
		p.box(-1f, -11f, -1f, 2, 2, 2, burner, flame);                    // the burner with flame
		// The rings stack without gaps: -35..-33, -33..-29, -29..-22, -22..-18 and -18..-15, down
		// to the rope tops at -15.
		p.box(-3f, -18f, -3f, 6, 3, 6, balloon);     // balloon, laid out in rings
		p.box(-6f, -22f, -6f, 12, 4, 12, balloon);
		p.box(-7f, -29f, -7f, 14, 7, 14, balloon);   // widest ring
		p.box(-6f, -33f, -6f, 12, 4, 12, balloon);
		p.box(-4f, -35f, -4f, 8, 2, 8, balloon);     // top
		return b;
	}

	private static BuddyShape paperPlaneShape() {
		BuddyShape b = new BuddyShape();
		// The outer columns on top and bottom faces are tinted blue; all other texels are
		// near-white with slight grain.
		BuddyShape.Paint page = (f, u, v, w, h, g) -> (f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM) && (u == 0 || u == w - 1)
			? 0xFFB8D8F0 : BuddyShape.shade(0xF6F6F2, .97f + .04f * BuddyShape.grain(u, v, 8));

		BuddyShape.Part keel = b.part("keel", null, 0, 0, 0);           // center fold
		keel.box(-1f, 0f, -10f, 2, 3, 18, page);
		// One part per wing so each wing is tilted by rotation.
		BuddyShape.Part wingR = b.part("right", null, -1f, 0f, 0f, 0f, 0f, 0.18f);
		wingR.box(-9f, 0f, -6f, 8, 1, 14, page);    // right wing
		BuddyShape.Part wingL = b.part("left", null, 1f, 0f, 0f, 0f, 0f, -0.18f);
		wingL.box(1f, 0f, -6f, 8, 1, 14, page);     // left wing
		return b;
	}

	private static BuddyShape umbrellaShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint cloth = (f, u, v, w, h, g) -> {
			boolean stripe;
			// On top and bottom faces a texel is striped when its horizontal distance from the
			// centre exceeds its vertical distance, which gives four triangles; sides use stripes
			// three texels wide.
			if (f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM)
				stripe = Math.abs(u - w / 2) > Math.abs(v - h / 2);  // triangles radiate out of the top
			else stripe = u / 3 % 2 == 0;                            // and stripes around the side
			return BuddyShape.shade(stripe ? 0x6CC8F0 : 0xF4F8FC,
				f == BuddyShape.Face.BOTTOM ? .7f : f == BuddyShape.Face.TOP ? 1.05f : .92f);
		};
		BuddyShape.Paint shaft = BuddyShape.fur(0xB8BCC6);
		BuddyShape.Paint handle = BuddyShape.fur(0x8A4A2A);

		BuddyShape.Part p = b.part("umbrella", null, 0, 0, 0);
		// Going up, the dome layers cover -14..-12, -16..-14 and -17..-16, the tip -19..-17, the
		// shaft -12..0 and the handle 0..2.
		p.box(-8f, -14f, -8f, 16, 2, 16, cloth);
		p.box(-6f, -16f, -6f, 12, 2, 12, cloth);
		p.box(-4f, -17f, -4f, 8, 1, 8, cloth);        // the dome, laid out stepped
		p.box(-.5f, -19f, -.5f, 1, 2, 1, shaft);      // top
		p.box(-.5f, -12f, -.5f, 1, 12, 1, shaft);     // the shaft
		p.box(-.5f, 0f, -.5f, 1, 2, 1, handle);       // handle
		p.box(-.5f, 1.5f, .5f, 1, 1, 2, handle);      // curved grip
		return b;
	}

	private static BuddyShape ufoShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint hull = (f, u, v, w, h, g) -> {
			float d = f == BuddyShape.Face.TOP ? 1.08f : f == BuddyShape.Face.BOTTOM ? .7f : .9f;
			return BuddyShape.shade(0xB8C0CC, d + .05f * BuddyShape.grain(u, v, 12));
		};
		// Side faces light every third texel (u % 3 == 1). The colour index advances with u / 3
		// and the face ordinal, so u = 4 on face 0 takes colour 1, and neighbouring faces start on
		// different colours.
		BuddyShape.Paint lights = (f, u, v, w, h, g) -> {
			if (f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM) return 0;
			int[] cs = {0xFFFF5A5A, 0xFF5AFF8C, 0xFF5AC8FF, 0xFFFFE05A};
			return u % 3 == 1 ? cs[(u / 3 + f.ordinal()) % cs.length] : 0;
		};
		BuddyShape.Paint dome = (f, u, v, w, h, g) -> f == BuddyShape.Face.BOTTOM ? 0xFF9CFFC8 : 0;

		BuddyShape.Part p = b.part("ufo", null, 0, 0, 0);
		p.box(-8f, 0f, -8f, 16, 2, 16, hull, lights);   // disc
		p.box(-6f, -1f, -6f, 12, 1, 12, hull);          // dome base
		p.box(-4f, 2f, -4f, 8, 1, 8, hull, dome);       // underside, green glow
		return b;
	}

	/**
	 * Each wing is a flat box of zero depth with two paints; the second calls wing() with edge
	 * set, which draws only the rim. "right" extends from -10 to 0 and "left" from 0 to 10.
	 */
	static BuddyShape wingShape() {
		BuddyShape b = new BuddyShape();
		BuddyShape.Paint left = (f, u, v, w, h, g) -> wing(u, v, w, h, false);
		BuddyShape.Paint right = (f, u, v, w, h, g) -> wing(u, v, w, h, true);
		BuddyShape.Part r = b.part("right", null, -1f, 1f, 2.2f);
		r.box(-10f, -6f, 0f, 10, 11, 0, left, right);
		BuddyShape.Part l = b.part("left", null, 1f, 1f, 2.2f);
		l.box(0f, -6f, 0f, 10, 11, 0, left, right);
		return b;
	}

	/** Two round blobs, a rainbow shimmer and a light edge along the rim. */
	private static int wing(int u, int v, int w, int h, boolean edge) {
		// Texel coordinates are scaled to 0..1. A texel belongs to the wing when it lies inside
		// either of two ellipses, upper and lower; for example x = .55, y = .30 gives blob 0, the
		// upper ellipse's centre.
		float x = (float)u / (w - 1), y = (float)v / (h - 1);
		float blob = Math.min(sq((x - .55f) / .5f) + sq((y - .30f) / .32f),
			sq((x - .45f) / .38f) + sq((y - .78f) / .22f));
		if (blob > 1) return 0;
		boolean rim = blob > .62f;
		if (edge) return rim ? 0xFFE9F6FF : 0;
		// Hue runs from .55 at the top to .90 at the bottom, and rim texels get a higher alpha
		// than the interior.
		int c = Color.HSBtoRGB(0.55f + .35f * y, .35f, 1f);
		return (rim ? 0xE0000000 : 0x8C000000) | c & 0xFFFFFF;
	}

	private static float sq(float a) { return a * a; }

	private static void beachBall() {
		int n = 32;
		class_1043 tex = new class_1043(() -> "ChronoKit playball", n, n, false);
		class_1011 img = tex.method_4525();
		int[] cols = {0xFFE8403A, 0xFFF4F4F4, 0xFF3A7BE8, 0xFFF4F4F4, 0xFFF2C53A, 0xFFF4F4F4};
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				float nx = (x + .5f) / n * 2 - 1, ny = (y + .5f) / n * 2 - 1;
				float r = (float)Math.sqrt(nx * nx + ny * ny);
				if (r > 1) { img.method_61941(x, y, 0); continue; }
				// The angle is shifted to 0..2π and cut into six equal sectors; scaling nx by 1.6
				// bends the sector borders. At nx = 1, ny = 0, a = π selects cols[3]. The modulo
				// maps a = 2π back to index 0.
				double a = Math.atan2(ny, nx * 1.6) + Math.PI;
				int c = cols[(int)(a / (Math.PI * 2) * cols.length) % cols.length];
				// Brightness drops from 1.05 at the centre to .70 at the edge, and the upper-left
				// quadrant gets +.15. Each channel is clamped to 255 before being packed.
				float sh = 1.05f - .35f * r + (nx < -.2f && ny < -.2f ? .15f : 0);
				img.method_61941(x, y, 0xFF000000
					| Math.min(255, (int)((c >> 16 & 255) * sh)) << 16
					| Math.min(255, (int)((c >> 8 & 255) * sh)) << 8
					| Math.min(255, (int)((c & 255) * sh)));
			}
		}
		tex.method_4524();
		class_310.method_1551().method_1531().method_4616(PLAYBALL, tex);
	}

	private static void round(class_2960 id, boolean glass) {
		int n = 64;
		class_1043 tex = new class_1043(() -> "ChronoKit " + id.method_12832(), n, n, false);
		class_1011 img = tex.method_4525();
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				float nx = (x + .5f) / n * 2 - 1, ny = (y + .5f) / n * 2 - 1;
				float r = (float)Math.sqrt(nx * nx + ny * ny);
				if (r > 1) { img.method_61941(x, y, 0); continue; }
				// r^6 stays near zero inside (.0156 at r = .5) and reaches 1 at the edge. Glass
				// alpha therefore runs from 20 to 180 and the plain ball's from 14 to 164.
				// HSBtoRGB uses only the fractional part of the hue, so adding r wraps the
				// colours.
				float rim = (float)Math.pow(r, 6); // transparent center, glowing edge
				int argb;
				if (glass) argb = ((int)(20 + 160 * rim)) << 24 | (Color.HSBtoRGB(.5f + .6f * (float)Math.atan2(ny, nx) / (float)(Math.PI * 2) + r, .45f, 1f) & 0xFFFFFF);
				else       argb = ((int)(14 + 150 * rim)) << 24 | 0xDDEEFF;
				// specular: a fat ellipse top left and a small dot bottom right
				float sx = nx + .42f, sy = ny + .45f;
				if (sx * sx * 2.2f + sy * sy * 6f < .05f) argb = 0xE6FFFFFF;
				else if (((nx - .5f) * (nx - .5f) + (ny - .55f) * (ny - .55f)) < .006f) argb = 0xB4FFFFFF;
				// The outer ring past r = .95 gains 40 alpha, capped at 255; a glass edge texel
				// goes from 180 to 220. This runs after the highlights, so it can raise their
				// alpha too.
				if (r > .95f) argb = Math.min(255, (argb >>> 24) + 40) << 24 | (argb & 0xFFFFFF);
				img.method_61941(x, y, argb);
			}
		}
		tex.method_4524();
		class_310.method_1551().method_1531().method_4616(id, tex);
	}
}
