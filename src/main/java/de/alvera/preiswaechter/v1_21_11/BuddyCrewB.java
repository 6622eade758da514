/*
 * Builds the block models and the timed tricks for ten of the buddies. The shape and trick
 * switches map each of these ten Buddy values to a fresh BuddyShape or BuddyTrick, and give null
 * for any other Buddy. Each shape builder stacks named parts: legs, body, head, and sometimes
 * ears, arms or a tail, each child placed relative to its parent. Each pixel is painted by a Paint
 * lambda that gets the face, the texel position and the flag for the other face. Each trick
 * overrides BuddyTrick hooks that take the trick's age: pose and movement values, one-shot events
 * fired through Summoning.passed, and continuous drawing on the ArsenalStage.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.function.Function;

import net.minecraft.class_2246;
import net.minecraft.class_630;

/**
 * Shapes and tricks for the Frog, Hedgehog, Unicorn, Stormcloud, Rock,
 * Glitch, Pumpkin, Cupcake, Octopus and Raccoon buddies.
 */
final class BuddyCrewB {

	/**
	 * Only static members are used; the private constructor means no instance is ever made.
	 */
	private BuddyCrewB() {
	}

	/**
	 * Builds a new shape on each call; any Buddy outside these ten yields null, so the result must
	 * be checked.
	 */
	static BuddyShape shape(Buddy buddy) {
		return switch (buddy) {
			case FROG -> frog();
			case HEDGEHOG -> hedgehog();
			case UNICORN -> unicorn();
			case STORMCLOUD -> stormcloud();
			case ROCK -> rock();
			case GLITCH -> glitch();
			case PUMPKIN -> pumpkin();
			case CUPCAKE -> cupcake();
			case OCTOPUS -> octopus();
			case RACCOON -> raccoon();
			default -> null;
		};
	}

	/**
	 * A new trick object per call. The trick classes below hold no instance fields, only static
	 * constants, so each instance behaves the same; other Buddy values yield null.
	 */
	static BuddyTrick trick(Buddy buddy) {
		return switch (buddy) {
			case FROG -> new Frog();
			case HEDGEHOG -> new Hedgehog();
			case UNICORN -> new Unicorn();
			case STORMCLOUD -> new Storm();
			case ROCK -> new Rock();
			case GLITCH -> new Glitch();
			case PUMPKIN -> new Pumpkin();
			case CUPCAKE -> new Cupcake();
			case OCTOPUS -> new Octopus();
			case RACCOON -> new Raccoon();
			default -> null;
		};
	}

	/**
	 * Full ARGB colours with an opaque alpha byte, returned as they are by the Paint lambdas
	 * below. The base colours handed to fur, shade or spotted are plain RGB without alpha.
	 */
	static final int WHITE = 0xFFFFFFFF;
	static final int INK = 0xFF1A1622;
	static final int BLUSH = 0xFFFFA8C8;
	static final int MOUTH = 0xFF5A2A2A;

	// ─── shared helpers (also used by BuddyCrewE) ───────────────────────────

	/**
	 * A face on the front: two eyes with a shine (happy closed arches on the other face), a
	 * small smile below them and cheeks beside; every other texel in the coat.
	 */
	static BuddyShape.Paint face(BuddyShape.Paint coat, int eyeL, int eyeR, int eyeY, int mouthX) {
		// Checks in a fixed order: eyes first, then mouth, then blush, then the coat, so an eye
		// texel wins over a mouth or blush texel at the same spot. Faces other than the front go
		// straight to the coat.
		return (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return coat.at(f, x, y, w, h, in);
			if (in) {
				// The flag `in` selects the other face, which draws closed arches 2 wide at each
				// eye position instead of open eyes.
				if (BuddyCrewF.arch(x, y, eyeL, 2, eyeY) || BuddyCrewF.arch(x, y, eyeR, 2, eyeY)) return INK;
			} else {
				// BuddyBodies.eye returns 0 off the eyes, which is why 0 falls through to the
				// mouth and coat checks.
				int eye = BuddyBodies.eye(x, y, eyeL, eyeR, eyeY, 2, 2);
				if (eye != 0) return eye;
			}
			int mouth = eyeY + 3;
			// With && binding tighter than ||, this paints the texels either side of mouthX on row
			// eyeY+3 and mouthX itself one row lower, a small V. For the hedgehog (eyeY 1, mouthX
			// 4) that is x 3 and 5 on row 4 and x 4 on row 5.
			if (y == mouth && Math.abs(x - mouthX) == 1 || y == mouth + 1 && x == mouthX) return MOUTH;
			// Cheeks sit one row above the mouth, just left of the left eye and just right of the
			// 2-wide right eye. With eyes at 1 and 5 they land on x 0 and x 7.
			if (y == eyeY + 2 && (x == eyeL - 1 || x == eyeR + 2)) return BLUSH;
			return coat.at(f, x, y, w, h, in);
		};
	}

	/** Two legs under the body, standing on the ground at 24. */
	static void legs(BuddyShape shape, BuddyShape.Paint paint, float apart, int high, int thick) {
		// The box runs from -half to +half around the pivot, and the pivot sits at 24 - high. For
		// high 2 the pivot is at 22 and the box spans 22 to 24, so every leg ends at 24 whatever
		// its height.
		float half = thick / 2F;
		shape.part("right_leg", null, -apart, 24 - high, 0).box(-half, 0, -half, thick, high, thick, paint);
		shape.part("left_leg", null, apart, 24 - high, 0).box(-half, 0, -half, thick, high, thick, paint);
	}

	/** Two arms hanging from the sides of the body at the given height. */
	static void arms(BuddyShape shape, BuddyShape.Paint paint, float apart, float y, int length) {
		// Both arms hang from the body part, so they move with it. The right box spans x -1..0 and
		// the left 0..1, so each lies on the outer side of its pivot.
		shape.part("right_arm", "body", -apart, y, 0).box(-1, 0, -1, 1, length, 2, paint);
		shape.part("left_arm", "body", apart, y, 0).box(0, 0, -1, 1, length, 2, paint);
	}

	/** A sparkle bit at a stage point. */
	static ArsenalStage.Bit glint(ArsenalStage stage, float[] at, float life, float size, int colour, int fade) {
		// stage.add takes world coordinates, while the point from spot is camera-relative, so the
		// camera position is added back. The bit is returned so callers can give it velocity or
		// drag, as the ember and coin code does.
		ArsenalStage.Bit bit = stage.add(ArsenalStage.Bit.GLINT, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
		// The second size passed to look is 30 % of the first.
		bit.look(life, size, size * 0.3F, colour, fade);
		return bit;
	}

	/** A point in grid pixels around the creature, camera-relative. */
	static float[] spot(BuddyScene scene, ArsenalStage stage, float age, float right, float up, float forward) {
		// BuddyCrewF.spot places the grid offset around the creature at this age; BuddyCrewF.at
		// then turns it into a stage point. Callers add camX, camY and camZ to the result before
		// using it as a world position.
		return BuddyCrewF.at(scene, stage, BuddyCrewF.spot(scene, age, right, up, forward));
	}

	/**
	 * A small shaded cube at a view-space point: turned by {@code angleDeg} about the vertical,
	 * then tipped by {@code tiltDeg}.
	 */
	static void cube(ViewQuads v, float[] at, float half, float angleDeg, float tiltDeg, int colour) {
		// Cosines and sines are computed once and shared by the three edge vectors below.
		double a = Math.toRadians(angleDeg), t = Math.toRadians(tiltDeg);
		// The three vectors stay at right angles and each has length half. Angle 0 and tilt 0 give
		// (half,0,0), (0,half,0) and (0,0,half), an upright cube.
		float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
		float ct = (float) Math.cos(t), st = (float) Math.sin(t);
		// The x edge turns about the vertical; y and z are then tipped about that turned edge.
		MoodPaint.box(v, at[0], at[1], at[2],
				new float[] {ca * half, 0, -sa * half},
				new float[] {sa * st * half, ct * half, ca * st * half},
				new float[] {sa * ct * half, -st * half, ca * ct * half}, colour);
	}

	// ─── 1. FROG ─────────────────────────────────────────────────────────────

	private static BuddyShape frog() {
		// Plain RGB base colours; the paint helpers turn them into shaded texels.
		int green = 0x6CC24A, belly = 0xDFF5B0;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint skin = BuddyBodies.spotted(green, 0x4A9A34);
		// Legs 3 texels thick at x ±3.5 and 2 high, so their tops are at 22, where the body pivot
		// sits.
		legs(shape, BuddyShape.fur(green), 3.5F, 2, 3);
		// The body box runs from y -5 to 0 below its pivot at 22, so it rests on the leg tops.
		shape.part("body", null, 0, 22, 0).box(-4.5F, -5, -3.5F, 9, 5, 7, BuddyBodies.belly(green, belly));
		// A wide mouth across the whole front; the eyes sit in two bumps on top.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT) {
				if (y == 3 && x >= 1 && x <= w - 2) return MOUTH;
				if (y == 2 && (x == 0 || x == w - 1)) return BLUSH;
			}
			return skin.at(f, x, y, w, h, in);
		};
		// The head pivot is 5 above the body pivot, the top of the body box, so the head sits on
		// the body.
		shape.part("head", "body", 0, -5, -0.5F).box(-5, -4, -4, 10, 4, 7, head);
		// The eyes bulge on top: open with a shine, a shut line on the other face.
		BuddyShape.Paint bulge = (f, x, y, w, h, in) -> {
			// Every face but the front shows plain spotted skin.
			if (f != BuddyShape.Face.FRONT) return skin.at(f, x, y, w, h, in);
			// On the other face, row 1 of the bump front is drawn in INK across its full width,
			// the shut-eye line.
			if (in) return y == 1 ? INK : skin.at(f, x, y, w, h, in);
			int eye = BuddyBodies.eye(x, y, 0, 9, 0, 2, 2);
			return eye != 0 ? eye : skin.at(f, x, y, w, h, in);
		};
		// The eye bumps are parented to the head at its top (y -4), and their boxes rise 3 above
		// that.
		shape.part("right_ear", "head", -3, -4, -2.5F).box(-1.5F, -3, -1.5F, 3, 3, 3, bulge);
		shape.part("left_ear", "head", 3, -4, -2.5F).box(-1.5F, -3, -1.5F, 3, 3, 3, bulge);
		arms(shape, BuddyShape.fur(green), 4.5F, -4, 3);
		return shape;
	}

	/** The frog leaps, shoots out her tongue for a fly, catches it and gulps. */
	static final class Frog implements BuddyTrick {

		private static float leap(float age) {
			// The leap is one hop between ages 1.08 and 1.3, shared by floating and pose so height
			// and pose stay in step.
			return BuddyCrewF.hop(age, 1.08F, 1.3F);
		}

		/** 0..1 how far the tongue is out: shoots at 1.27, holds the catch, reels in by 1.40. */
		private static float tongue(float age) {
			// Product of a ramp up over 1.27–1.31 and one minus a ramp over 1.34–1.40. At 1.32 the
			// first factor is 1 and the second is 1 - 0, so the tongue is fully out until the
			// reel-in starts.
			return Ease.seg(age, 1.27F, 1.31F) * (1 - Ease.seg(age, 1.34F, 1.40F));
		}

		private static float[] fly(BuddyScene scene, float age) {
			// The fly buzzes ahead of her until the tongue reaches it, then rides the tongue in.
			float back = Ease.seg(age, 1.34F, 1.40F);
			return BuddyCrewF.spot(scene, age, (9 + 2 * Ease.sin(age * 21)) * (1 - back),
					(17 + 2 * Ease.cos(age * 17)) * (1 - back) + 6 * back, 6 * (1 - back) + 4 * back);
		}

		@Override
		public float floating(float age) {
			// Lift scales the leap by 0.35.
			return 0.35F * leap(age);
		}

		@Override
		public boolean otherFace(float age) {
			// The other face shows from 1.45 to 1.6, after the catch and the gulp burst.
			return age > 1.45F && age < 1.6F;
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// Math.max keeps any higher hop that was already set on the state.
			state.hop = Math.max(state.hop, leap(age));
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// One burst at mouth height when age 1.5 is passed.
			if (Summoning.passed(stage, age, 1.5F))
				scene.burst(stage, spot(scene, stage, age, 0, 8, 4), 5, scene.colour(), 0.4F);
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// The fly exists only between 0.9 and 1.40; after 1.40 it has been reeled in.
			if (age > 1.40F || age < 0.9F) return;
			float[] fly = BuddyCrewF.at(scene, stage, fly(scene, age));
			// The fly is drawn as a small dark light sized by the zoom.
			stage.light(fly[0], fly[1], fly[2], 0.05F * scene.zoom(), BuddyScene.alpha(0xFF303030, 0.9F));
			float out = tongue(age);
			// No tongue beam while it is barely out.
			if (out <= 0.01F) return;
			float[] mouth = spot(scene, stage, age, 0, 8, 4);
			// The tip runs from the mouth toward the fly by the fraction out, so at out 1 it
			// touches the fly.
			float[] tip = BuddyCrewF.mix(mouth, fly, out);
			stage.beam(mouth, tip, 0.03F * scene.zoom(), BuddyScene.alpha(0xFFFF7FA0, 0.95F));
		}
	}

	// ─── 2. HEDGEHOG ─────────────────────────────────────────────────────────

	private static BuddyShape hedgehog() {
		// Base colours for spines, spine tips and face.
		int spine = 0x7A5234, tip = 0xE8D2B0, face = 0xF0D6B0;
		BuddyShape shape = new BuddyShape();
		// Spines: dark stripes with pale tips on every face but the belly and the front.
		BuddyShape.Paint spines = (f, x, y, w, h, in) -> {
			// The belly is a darker shade of the face colour.
			if (f == BuddyShape.Face.BOTTOM) return BuddyShape.shade(face, 0.85F);
			// floorMod keeps the test non-negative. It picks one texel in three on a diagonal: row
			// 0 at x 0, 3, 6; row 1 at x 1, 4, 7.
			boolean point = Math.floorMod(x + y * 2, 3) == 0;
			return BuddyShape.shade(point ? tip : spine, 0.93F + 0.1F * BuddyShape.grain(x, y, f.ordinal() + 210));
		};
		legs(shape, BuddyShape.fur(0x5A3A24), 2, 2, 2);
		shape.part("body", null, 0, 22, 0).box(-4, -6, -3.5F, 8, 6, 8, spines);
		// Eyes at x 1 and 5 on row 1 put the mouth on rows 4–5 around x 4 and the cheeks at x 0
		// and 7 on row 3, inside the 8×5 head front.
		BuddyShape.Paint muzzle = face(BuddyShape.fur(face), 1, 5, 1, 4);
		// A second 2×2×2 box in front of the head, from z -5 to -3, forms the dark nose.
		shape.part("head", "body", 0, -3, -3).box(-4, -4, -3, 8, 5, 3, muzzle)
				.box(-1, -2, -5, 2, 2, 2, BuddyShape.flat(0xFF2A1A14));
		shape.part("right_ear", "head", -3, -4, -1).box(-0.5F, -1, -0.5F, 1, 1, 1, BuddyShape.fur(face));
		shape.part("left_ear", "head", 3, -4, -1).box(-0.5F, -1, -0.5F, 1, 1, 1, BuddyShape.fur(face));
		arms(shape, BuddyShape.fur(face), 4, -3, 2);
		return shape;
	}

	/** The hedgehog curls into a ball, rolls through the leaves and uncurls with a berry. */
	static final class Hedgehog implements BuddyTrick {

		@Override
		public float roll(float age) {
			// Curls with an eased ramp over 1.1–1.3 and uncurls over 1.5–1.62; the value is 1
			// while fully rolled.
			return Ease.inOutSine(Ease.seg(age, 1.1F, 1.3F)) * (1 - Ease.inOutSine(Ease.seg(age, 1.5F, 1.62F)));
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// A small hop from 0.78 to 0.92 comes before the roll; max keeps any higher hop.
			state.hop = Math.max(state.hop, BuddyCrewF.hop(age, 0.78F, 0.92F));
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Leaves rustle up where she rolls.
			if (roll(age) > 0.3F && stage.random.nextFloat() < step * 30 * ArsenalStage.quality()) {
				// Spread at random up to 6 across and 4 deep, just above the ground.
				float[] at = spot(scene, stage, age, stage.spread(6), 1, stage.spread(4));
				ArsenalStage.Bit leaf = stage.add(ArsenalStage.Bit.LEAF, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
				leaf.texture = ArsenalTextures.leaf();
				leaf.vx = stage.spread(0.4F);
				leaf.vy = 0.6F + 0.4F * stage.random.nextFloat();
				leaf.vz = stage.spread(0.4F);
				leaf.gravity = -2;
				leaf.spin = stage.spread(6);
				leaf.look(0.9F, 0.06F * scene.zoom(), 0.05F * scene.zoom(), 0xFF6FAF3A, 0xFF6FAF3A);
			}
			// The berries she found.
			if (Summoning.passed(stage, age, 1.63F))
				for (int i = 0; i < 4; i++)
					glint(stage, spot(scene, stage, age, -4 + i * 2.5F, 12, 3), 0.7F, 0.06F * scene.zoom(), 0xFFE0203A, 0x80102A);
		}
	}

	// ─── 3. UNICORN ──────────────────────────────────────────────────────────

	private static final int[] RAINBOW = {0xFFFF5A5A, 0xFFFFA040, 0xFFFFE050, 0xFF60E070, 0xFF50B0FF, 0xFFB070FF};

	/**
	 * The coat colour is white with a violet tint; the same fur paint is shared by body and ears.
	 */
	private static BuddyShape unicorn() {
		int coat = 0xFAF6FF;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint fur = BuddyShape.fur(coat);
		BuddyShape.Paint hoof = BuddyBodies.paw(coat, 0xE0B0E8);
		// Four legs: the front pair at z -2 and the back pair at z 3, each pivot at 20 with a
		// 4-high box reaching 24.
		shape.part("right_leg", null, -2, 20, -2).box(-1, 0, -1, 2, 4, 2, hoof);
		shape.part("left_leg", null, 2, 20, -2).box(-1, 0, -1, 2, 4, 2, hoof);
		shape.part("leg_rb", null, -2, 20, 3).box(-1, 0, -1, 2, 4, 2, hoof);
		shape.part("leg_lb", null, 2, 20, 3).box(-1, 0, -1, 2, 4, 2, hoof);
		// The body box rises 5 from a pivot at 20, the tops of the legs.
		shape.part("body", null, 0, 20, 0).box(-3.5F, -5, -4, 7, 5, 9, fur);
		// The mane runs in rainbow bands down the back of the head.
		BuddyShape.Paint mane = (f, x, y, w, h, in) -> BuddyShape.shade(RAINBOW[Math.floorMod(y + x / 2, RAINBOW.length)] & 0xFFFFFF,
				0.95F + 0.08F * BuddyShape.grain(x, y, 220));
		// Three boxes on one part: the face box, a muzzle pushed 2 forward, and a strip of mane at
		// the back from z 2 to 4.
		shape.part("head", "body", 0, -5, -3).box(-3.5F, -6, -4, 7, 6, 6, face(fur, 1, 4, 2, 3))
				.box(-2.5F, -3, -6, 5, 3, 2, BuddyShape.fur(0xF0E0FF))
				.box(-1, -6, 2, 2, 6, 2, mane);
		// The horn, golden, with a glowing layer.
		BuddyShape.Paint gold = BuddyShape.fur(0xFFD860);
		// The glow layer returns the same translucent colour for every texel, so the whole horn
		// shines evenly.
		BuddyShape.Paint shine = (f, x, y, w, h, in) -> 0xC0FFF0A0;
		// The horn gets both paints: gold as the base and shine as the glowing layer.
		shape.part("horn", "head", 0, -6, -2, -0.3F, 0, 0).box(-0.5F, -4, -0.5F, 1, 4, 1, gold, shine);
		shape.part("right_ear", "head", -2.5F, -6, 0).box(-0.5F, -2, -0.5F, 1, 2, 1, fur);
		shape.part("left_ear", "head", 2.5F, -6, 0).box(-0.5F, -2, -0.5F, 1, 2, 1, fur);
		// The tail reuses the mane paint, so it shows the same rainbow bands.
		shape.part("tail", "body", 0, -4, 5, 0.5F, 0, 0).box(-1, 0, 0, 2, 5, 2, mane);
		return shape;
	}

	/** The unicorn lifts her head; the horn rings up a rainbow that arcs over her. */
	static final class Unicorn implements BuddyTrick {

		/**
		 * Four chimes 0.06 apart, from the start of the rainbow at 1.17.
		 */
		private static final float[] BELLS = {1.17F, 1.23F, 1.29F, 1.35F};

		private static float shown(float age) {
			// Fades in over 1.17–1.4 and out over 1.7–1.9.
			return Ease.seg(age, 1.17F, 1.4F) * (1 - Ease.seg(age, 1.7F, 1.9F));
		}

		@Override
		public float glow(float age, float pulse) {
			// Glow ignores age and follows only the pulse, from 0.45 up to 1.
			return 0.45F + 0.55F * pulse;
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// Assigned rather than maxed, so these values replace any nod or wag already set.
			// Scaled by BuddyCrewF.on.
			state.nod = -0.35F * BuddyCrewF.on(age);
			state.wag = 0.3F * BuddyCrewF.on(age);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Bell i rings at right -6 + 4i, up 20 + 2i, climbing from (-6, 20) to (6, 26). Its
			// colours are RAINBOW[1..4]; the fade colour is the same colour with its alpha byte
			// cleared.
			for (int i = 0; i < BELLS.length; i++)
				if (Summoning.passed(stage, age, BELLS[i]))
					glint(stage, spot(scene, stage, age, -6 + 4 * i, 20 + 2 * i, 2), 0.6F, 0.08F * scene.zoom(),
							RAINBOW[i + 1], RAINBOW[i + 1] & 0xFFFFFF);
			// One larger burst at 1.45, once all four bells have rung.
			if (Summoning.passed(stage, age, 1.45F))
				scene.burst(stage, spot(scene, stage, age, 0, 21, 4), 12, scene.colour(), 0.8F);
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float shown = shown(age);
			// Nothing is drawn before the rainbow starts or after it has faded.
			if (shown <= 0.01F) return;
			// Six bands on a half circle from the horn over to her right side.
			int steps = 10;
			// reached is how many segments are shown. At shown 0.55 it is 5.5: segments 0 to 5 are
			// drawn and the last ends halfway.
			float reached = shown * steps;
			for (int band = 0; band < RAINBOW.length; band++) {
				// The red band is outermost at radius 14; the violet band has radius 9.
				float radius = 14 - band;
				for (int s = 0; s < steps && s < reached; s++) {
					// Math.min cuts the last segment at reached, so the arc grows smoothly instead
					// of one whole segment at a time.
					double a0 = Math.PI * s / steps, a1 = Math.PI * Math.min(reached, s + 1) / steps;
					// The angle runs from 0 to π. x = 8 - cos·r moves from 8 - r to 8 + r, and the
					// height 6 + 1.2·sin·r peaks at 22.8 for the red band at π/2.
					float[] p = spot(scene, stage, age, -(float) Math.cos(a0) * radius + 8, 6 + (float) Math.sin(a0) * radius * 1.2F, 2);
					float[] q = spot(scene, stage, age, -(float) Math.cos(a1) * radius + 8, 6 + (float) Math.sin(a1) * radius * 1.2F, 2);
					// Alpha follows shown, so the whole arc fades together.
					stage.beam(p, q, 0.025F * scene.zoom(), BuddyScene.alpha(RAINBOW[band], 0.75F * shown));
				}
			}
		}
	}

	// ─── 4. STORMCLOUD ───────────────────────────────────────────────────────

	private static BuddyShape stormcloud() {
		// The cloud has no legs; it relies on floating.
		BuddyShape shape = new BuddyShape();
		// Darker grey underneath, lighter on every other face.
		BuddyShape.Paint fluff = (f, x, y, w, h, in) -> BuddyShape.shade(f == BuddyShape.Face.BOTTOM ? 0x8A90A8 : 0xD8DCE8,
				0.94F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 230));
		// The face is grumpy on the other face: a frown and slanted brows.
		BuddyShape.Paint calm = face(fluff, 2, 6, 2, 5);
		// On the front of the other face the brows and frown replace the calm face completely:
		// calm is not consulted there, so no arches appear.
		BuddyShape.Paint front = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT && in) {
				// Brows at x 2 and 7 on row 1 and x 3 and 6 on row 2 slant down toward the middle.
				if (y == 1 && (x == 2 || x == 7) || y == 2 && (x == 3 || x == 6)) return INK;
				// Row 4 x 3–6 with corners at x 2 and 7 on row 5 gives a downturned mouth.
				if (y == 4 && x >= 3 && x <= 6 || y == 5 && (x == 2 || x == 7)) return MOUTH;
				return fluff.at(f, x, y, w, h, in);
			}
			return calm.at(f, x, y, w, h, in);
		};
		// A main box with fluff puffs added on both sides and on top.
		shape.part("body", null, 0, 18, 0).box(-5, -6, -3.5F, 10, 6, 7, front)
				.box(-7, -4, -2.5F, 2, 4, 5, fluff).box(5, -4, -2.5F, 2, 4, 5, fluff)
				.box(-3, -8, -2.5F, 6, 2, 5, fluff);
		// The head part has no box of its own; it only provides a pivot at the top of the body.
		shape.part("head", "body", 0, -6, 0);
		arms(shape, fluff, 7, -3, 2);
		return shape;
	}

	/** The cloud grumbles, rains, charges up and lets one lightning bolt go. */
	static final class Storm implements BuddyTrick {

		/**
		 * The bolt moment that ties together face, shiver, glow flash, impact burst and bolt
		 * drawing.
		 */
		private static final float BOLT = 1.45F;

		@Override
		public float floating(float age) {
			// Always hovers at 0.22 with a small bob of amplitude 0.03.
			return 0.22F + 0.03F * Ease.sin(age * 3);
		}

		@Override
		public float wobble(float age) {
			// Shivers while it charges.
			return 4 * Ease.window(age, 1.1F, 1.15F, 1.4F, BOLT) * Ease.sin(age * 60);
		}

		@Override
		public boolean otherFace(float age) {
			// The grumpy face shows from the start of the charge until the bolt.
			return age > 1.1F && age < BOLT;
		}

		@Override
		public float glow(float age, float pulse) {
			// The flash rises within 0.01 of the bolt, holds to +0.05 and fades by +0.15; min
			// keeps the sum at most 1.
			float flash = Ease.window(age, BOLT, BOLT + 0.01F, BOLT + 0.05F, BOLT + 0.15F);
			return Math.min(1, 0.35F + 0.4F * pulse + flash);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			float px = BuddyCrewF.px(scene, age);
			// Rain falls only between 1.15 and the bolt, about 60 drops per unit of age at full
			// quality.
			if (age > 1.15F && age < BOLT && stage.random.nextFloat() < step * 60 * ArsenalStage.quality()) {
				float[] at = spot(scene, stage, age, stage.spread(6), 0, stage.spread(3));
				ArsenalStage.Bit drop = stage.add(ArsenalStage.Bit.SPARK, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
				// A negative vy sends the drop down.
				drop.vy = -2.5F;
				drop.look(0.35F, 0.03F * scene.zoom(), 0.02F * scene.zoom(), 0xFFB8D8FF, 0x608AB0FF);
			}
			// The strike point is 10 px right and 2 px back from the creature, the same formula
			// draw uses, so the burst lands where the bolt ends.
			if (Summoning.passed(stage, age, BOLT)) {
				float[] ground = BuddyCrewF.at(scene, stage, new float[] {Buddy.creature(age)[0] + 10 * px,
						Buddy.creature(age)[1], Buddy.creature(age)[2] - 2 * px});
				scene.burst(stage, ground, 14, 0xFFFFF6A0, 0.9F);
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// The bolt window is shorter than the glow flash, ending at +0.12.
			float bolt = Ease.window(age, BOLT, BOLT + 0.01F, BOLT + 0.06F, BOLT + 0.12F);
			if (bolt <= 0.01F) return;
			float px = BuddyCrewF.px(scene, age);
			// The bolt starts just below the cloud, 2 to the right and 2 forward.
			float[] from = spot(scene, stage, age, 2, 0, 2);
			float[] to = BuddyCrewF.at(scene, stage, new float[] {Buddy.creature(age)[0] + 10 * px,
					Buddy.creature(age)[1], Buddy.creature(age)[2] - 2 * px});
			// The value age × 40, cut to a long, changes every 0.025 of age.
			stage.lightning(from, to, (long) (age * 40), 0.012F * scene.zoom(),
					BuddyScene.alpha(WHITE, bolt), BuddyScene.alpha(0xFFFFE860, 0.6F * bolt));
		}
	}

	// ─── 5. ROCK ─────────────────────────────────────────────────────────────

	private static BuddyShape rock() {
		// One stone colour, shaded per texel by grain.
		int stone = 0x9A9690;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint boulder = (f, x, y, w, h, in) -> {
			// Moss on top, cracks here and there.
			if (f == BuddyShape.Face.TOP || f != BuddyShape.Face.BOTTOM && y == 0 && BuddyShape.grain(x, y, 241) > 0.4F)
				return BuddyShape.shade(0x6A9A3A, 0.92F + 0.1F * BuddyShape.grain(x, y, 242));
			// Sampling grain at 7x and 3y gives thin scattered dark cracks wherever it is above
			// 0.9.
			if (BuddyShape.grain(x * 7, y * 3, f.ordinal() + 243) > 0.9F) return BuddyShape.shade(0x5A5650, 1);
			return BuddyShape.shade(stone, 0.9F + 0.12F * BuddyShape.grain(x, y, f.ordinal() + 244));
		};
		// Legs 2 high at x ±2.5, whose tops meet the body pivot at 22.
		legs(shape, BuddyShape.fur(0x7A7670), 2.5F, 2, 3);
		// A tall 10×9×8 boulder body carries the face, with eyes at x 2 and 6 on row 3.
		shape.part("body", null, 0, 22, 0).box(-5, -9, -4, 10, 9, 8, face(boulder, 2, 6, 3, 5));
		// The head is an empty pivot on top of the boulder.
		shape.part("head", "body", 0, -9, 0);
		arms(shape, BuddyShape.fur(0x8A8680), 5, -7, 4);
		return shape;
	}

	/** The rock stomps twice, the ground quakes and rubble jumps. */
	static final class Rock implements BuddyTrick {

		/**
		 * These are the landing ends of the two hops in lift.
		 */
		private static final float[] STOMPS = {1.25F, 1.51F};

		private static float lift(float age) {
			// Two hops, 1.12–1.25 and 1.38–1.51; max takes whichever is active.
			return Math.max(BuddyCrewF.hop(age, 1.12F, 1.25F), BuddyCrewF.hop(age, 1.38F, 1.51F));
		}

		@Override
		public float floating(float age) {
			// Only slight lift: the stomp shows mostly in the pose hop.
			return 0.06F * lift(age);
		}

		@Override
		public float wobble(float age) {
			// Shakes over 1.1–1.65 with amplitude 8.
			return 8 * Ease.window(age, 1.1F, 1.15F, 1.55F, 1.65F) * Ease.sin(age * 12);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			state.hop = Math.max(state.hop, lift(age));
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Debris and shockwave fire once per stomp, at the feet.
			for (float stomp : STOMPS) {
				if (!Summoning.passed(stage, age, stomp)) continue;
				float[] feet = spot(scene, stage, age, 0, 0, 0);
				// Camera-relative feet turned back into world coordinates for debris and
				// shockwave.
				double x = feet[0] + stage.camX, y = feet[1] + stage.camY, z = feet[2] + stage.camZ;
				// Five cobblestone pieces, sized by the zoom.
				stage.debris(x, y, z, 5, ArsenalStage.block("minecraft:cobblestone", class_2246.field_10340.method_9564()),
						1.6F, 0.08F * scene.zoom(), 0.15F * scene.zoom());
				stage.shockwave(x, y, z, 0.9F * scene.zoom(), 0.5F, 0xFFC8C0B0);
			}
		}
	}

	// ─── 6. GLITCH ───────────────────────────────────────────────────────────

	private static final int[] GLITCHES = {0xFFFF3CE0, 0xFF30E8FF, 0xFFB8FF40};

	/**
	 * Colours come from GLITCHES plus two purples for the scan lines.
	 */
	private static BuddyShape glitch() {
		BuddyShape shape = new BuddyShape();
		// Scan lines and dead pixels; the other face swaps the two colours.
		BuddyShape.Paint pixels = (f, x, y, w, h, in) -> {
			// Grain above 0.93 marks a dead pixel in the third glitch colour.
			float g = BuddyShape.grain(x, y, f.ordinal() + 250);
			if (g > 0.93F) return GLITCHES[2];
			// Even rows are light on the normal face and odd rows on the other face, because the
			// flag flips the comparison.
			int base = (y % 2 == 0) != in ? 0x9A4CFF : 0x4A2C9A;
			return BuddyShape.shade(base, 0.9F + 0.15F * g);
		};
		BuddyShape.Paint screen = (f, x, y, w, h, in) -> {
			// Two 2×2 eyes at (1,1) and (5,1); their two colours swap on the other face.
			if (f == BuddyShape.Face.FRONT && (BuddyBodies.in(x, y, 1, 1, 2, 2) || BuddyBodies.in(x, y, 5, 1, 2, 2)))
				return in ? GLITCHES[0] : GLITCHES[1];
			// The mouth on row 4, x 2–5, takes the opposite colour to the eyes.
			if (f == BuddyShape.Face.FRONT && y == 4 && x >= 2 && x <= 5) return in ? GLITCHES[1] : GLITCHES[0];
			return pixels.at(f, x, y, w, h, in);
		};
		// The lit layer brightens only the eye texels and returns 0, a fully transparent value,
		// everywhere else.
		BuddyShape.Paint lit = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && (BuddyBodies.in(x, y, 1, 1, 2, 2)
				|| BuddyBodies.in(x, y, 5, 1, 2, 2)) ? 0xE0FFFFFF : 0;
		legs(shape, pixels, 2, 2, 2);
		shape.part("body", null, 0, 22, 0).box(-3, -5, -2.5F, 6, 5, 5, pixels);
		// The screen head is 8×7×8, larger than the 6×5×5 body below it.
		shape.part("head", "body", 0, -5, 0).box(-4, -7, -4, 8, 7, 8, screen, lit);
		shape.part("antenna", "head", 0, -7, 0).box(-0.5F, -3, -0.5F, 1, 3, 1, BuddyShape.flat(GLITCHES[2]));
		arms(shape, pixels, 3, -5, 3);
		return shape;
	}

	/** The glitch flickers, jumps between turns, sheds pixel cubes and settles in a new colour. */
	static final class Glitch implements BuddyTrick {

		private static float jitter(float age) {
			// The jitter window ramps in over 1.05–1.08, holds, and ramps out over 1.55–1.6.
			return Ease.window(age, 1.05F, 1.08F, 1.55F, 1.6F);
		}

		@Override
		public float solid(float age) {
			// While jittering, the tenth of age × 30 whose count is a multiple of 5 drops to 0.3.
			// Age 1.17 gives 35 and fades; age 1.2 gives 36 and stays solid.
			return jitter(age) > 0.5F && (int) (age * 30) % 5 == 0 ? 0.3F : 1;
		}

		@Override
		public boolean otherFace(float age) {
			// Faces flip 16 times per unit of age while jittering; afterwards the other face holds
			// until 2.2, showing the new colour.
			return jitter(age) > 0.5F ? (int) (age * 16) % 2 == 0 : age > 1.55F && age < 2.2F;
		}

		@Override
		public float twirl(float age) {
			// Snaps round in quarter turns instead of turning smoothly.
			return 90 * (float) Math.floor(4 * Ease.seg(age, 1.25F, 1.51F));
		}

		@Override
		public float swell(float age) {
			// (int)(age × 20) % 3 - 1 cycles through -1, 0 and 1, so the scale hops between 0.88,
			// 1 and 1.12 while jittering.
			return 1 + 0.12F * jitter(age) * ((int) (age * 20) % 3 - 1);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// A burst at the first and last snap of the turn; the colour index comes from the
			// tenths of age.
			if (Summoning.passed(stage, age, 1.25F) || Summoning.passed(stage, age, 1.51F))
				scene.burst(stage, spot(scene, stage, age, 0, 11, 0), 10, GLITCHES[(int) (age * 10) % 3], 0.8F);
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float on = BuddyCrewF.on(age);
			// No cubes outside the trick.
			if (on <= 0.01F) return;
			ViewQuads v = stage.solid(ShowEffects.FLAT);
			// The cube size follows the grid pixel size scaled by scene.near().
			float px = BuddyCrewF.px(scene, age) * scene.near();
			for (int i = 0; i < 6; i++) {
				// Six cubes spaced 60° apart orbit at 3 radians per unit of age.
				double a = i * Math.PI / 3 + age * 3;
				// The orbit has radius 11 around the creature, and each cube bobs 10 ± 4 high with
				// its own phase.
				float[] at = spot(scene, stage, age, 11 * (float) Math.cos(a), 10 + 4 * Ease.sin(age * 5 + i), 11 * (float) Math.sin(a));
				// The cubes grow with on, spin at 200° per unit of age with a 60° offset each, tip
				// by 30°, and cycle through the three glitch colours.
				cube(v, at, 1.2F * px * on, age * 200 + i * 60, 30, GLITCHES[i % 3]);
			}
		}
	}

	// ─── 7. PUMPKIN ──────────────────────────────────────────────────────────

	private static BuddyShape pumpkin() {
		int orange = 0xF08A24;
		BuddyShape shape = new BuddyShape();
		// Ribs down the sides; the carved face glows on its own layer.
		BuddyShape.Paint rind = (f, x, y, w, h, in) -> BuddyShape.shade(orange,
				(Math.floorMod(x, 3) == 0 && f != BuddyShape.Face.TOP ? 0.82F : 0.97F) + 0.06F * BuddyShape.grain(x, y, f.ordinal() + 270));
		// Carved texels on the front are dark on the base layer.
		BuddyShape.Paint carved = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT && carve(x, y, in)) return 0xFF3A1A08;
			return rind.at(f, x, y, w, h, in);
		};
		// The same carved texels glow yellow on the light layer; all other texels return
		// transparent 0.
		BuddyShape.Paint light = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && carve(x, y, in) ? 0xFFFFD040 : 0;
		legs(shape, BuddyShape.fur(0x4A8A2A), 2.5F, 2, 2);
		// The body carries both layers, so the carving is dark on the base layer and lit on the
		// glow layer.
		shape.part("body", null, 0, 22, 0).box(-5, -8, -4, 10, 8, 8, carved, light);
		// The stem box and a leaf box off to one side.
		shape.part("head", "body", 0, -8, 0).box(-0.5F, -2, -0.5F, 1, 2, 1, BuddyShape.fur(0x5A7A2A))
				.box(0.5F, -2, -1.5F, 3, 1, 2, BuddyShape.fur(0x6AAA3A));
		// The flame has a flat base paint and a paler flat glow paint.
		shape.part("flame", "head", 0, -2, 0).box(-0.5F, -2, -0.5F, 1, 2, 1, BuddyShape.flat(0xFFFFB040), BuddyShape.flat(0xFFFFE080));
		arms(shape, BuddyShape.fur(0x4A8A2A), 5, -5, 3);
		return shape;
	}

	/** The carved triangles and grin; wider on the other face. */
	private static boolean carve(int x, int y, boolean wide) {
		// Rows 2–3 form the eye triangles: x 2 and 7 on row 2, and x 1–3 and 6–8 on row 3.
		boolean eyes = y >= 2 && y <= 3 && (x == 2 || x == 7 || y == 3 && (x == 1 || x == 3 || x == 6 || x == 8));
		// Row 5 x 2–7 is the grin. Row 6 has teeth gaps at x 3 and 5, widened to x 3–6 on the
		// other face.
		boolean grin = y == 5 && x >= 2 && x <= 7 || y == 6 && (x == 3 || x == 5 || wide && (x == 4 || x == 6));
		return eyes || grin;
	}

	/** The pumpkin lights its candle: the face glows, the flame grows, embers drift up. */
	static final class Pumpkin implements BuddyTrick {

		@Override
		public float glow(float age, float pulse) {
			// The glow flickers with sin(age × 31) over the pulse and is capped at 1.
			return Math.min(1, 0.5F + 0.5F * pulse * (0.85F + 0.15F * Ease.sin(age * 31)));
		}

		@Override
		public boolean otherFace(float age) {
			// The wider grin shows from 1.15 to 1.7.
			return age > 1.15F && age < 1.7F;
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// Assigned, so it replaces any flare already set.
			state.flare = BuddyCrewF.on(age);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Embers rise between 1.1 and 1.55, about 25 per unit of age at full quality.
			if (age > 1.1F && age < 1.55F && stage.random.nextFloat() < step * 25 * ArsenalStage.quality()) {
				float[] at = spot(scene, stage, age, stage.spread(1), 12, 0);
				// glint returns the bit, so the ember can be given an upward drift and drag here.
				ArsenalStage.Bit ember = glint(stage, at, 0.8F, 0.04F * scene.zoom(), 0xFFFFB040, 0xFF4010);
				ember.vy = 0.5F;
				ember.vx = stage.spread(0.15F);
				ember.drag = 0.8F;
			}
			// A single grey puff at 1.55, when the embers stop; its fade colour has zero alpha.
			if (Summoning.passed(stage, age, 1.55F)) {
				float[] top = spot(scene, stage, age, 0, 13, 0);
				stage.dust(top[0] + stage.camX, top[1] + stage.camY, top[2] + stage.camZ, 3, 0.05F * scene.zoom(), 0x80909090, 0x00606060);
			}
		}
	}

	// ─── 8. CUPCAKE ──────────────────────────────────────────────────────────

	private static final int[] SPRINKLES = {0xFFFF5A8A, 0xFF5AD0FF, 0xFFFFE050, 0xFF80E070, 0xFFB080FF};

	private static BuddyShape cupcake() {
		BuddyShape shape = new BuddyShape();
		// Alternate columns switch between two pinks for the pleats.
		BuddyShape.Paint wrapper = (f, x, y, w, h, in) -> BuddyShape.shade(Math.floorMod(x, 2) == 0 ? 0xE88AB0 : 0xF6B8D0,
				0.95F + 0.05F * BuddyShape.grain(x, y, 280));
		BuddyShape.Paint frosting = (f, x, y, w, h, in) -> {
			// Grain sampled at stretched coordinates. Above 0.86 it becomes a sprinkle with colour
			// index (int)(g × 100) % 5, so g = 0.93 gives 93 % 5 = 3.
			float g = BuddyShape.grain(x * 3, y * 5, f.ordinal() + 281);
			return g > 0.86F ? SPRINKLES[(int) (g * 100) % SPRINKLES.length] : BuddyShape.shade(0xFFF0F6, 0.96F + 0.05F * g);
		};
		// Legs only 1 high, matching the body pivot at 23.
		legs(shape, BuddyShape.fur(0xC07A4A), 2, 1, 2);
		// The face sits on the wrapper, with its eyes on row 0 right under the frosting.
		shape.part("body", null, 0, 23, 0).box(-4, -5, -4, 8, 5, 8, face(wrapper, 1, 5, 0, 4));
		// Two stacked frosting tiers, 10×3×10 and 7×2×7 on top.
		shape.part("head", "body", 0, -5, 0).box(-5, -3, -5, 10, 3, 10, frosting)
				.box(-3.5F, -5, -3.5F, 7, 2, 7, frosting);
		shape.part("cherry", "head", 0, -5, 0).box(-1, -2, -1, 2, 2, 2, BuddyShape.fur(0xE0203A));
		arms(shape, wrapper, 4, -4, 2);
		return shape;
	}

	/** The cupcake wiggles and bounces and throws sprinkles, twice. */
	static final class Cupcake implements BuddyTrick {

		@Override
		public float swell(float age) {
			// Pulses in size by ±10 % during 1.05–1.65.
			return 1 + 0.1F * Ease.window(age, 1.05F, 1.1F, 1.55F, 1.65F) * Ease.sin(age * 26);
		}

		@Override
		public float floating(float age) {
			// A small hop 0.77–0.95 and a bigger one 1.08–1.3, added together.
			return 0.12F * BuddyCrewF.hop(age, 0.77F, 0.95F) + 0.15F * BuddyCrewF.hop(age, 1.08F, 1.3F);
		}

		@Override
		public float wobble(float age) {
			// A short wobble over 0.8–0.95, during the first hop.
			return 10 * Ease.window(age, 0.8F, 0.85F, 0.9F, 0.95F) * Ease.sin(age * 40);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// At each of the three moments, five bursts of 3, one per sprinkle colour.
			if (Summoning.passed(stage, age, 1.2F) || Summoning.passed(stage, age, 1.5F) || Summoning.passed(stage, age, 1.61F)) {
				float[] top = spot(scene, stage, age, 0, 14, 0);
				for (int colour : SPRINKLES) scene.burst(stage, top, 3, colour, 0.7F);
			}
		}
	}

	// ─── 9. OCTOPUS ──────────────────────────────────────────────────────────

	private static BuddyShape octopus() {
		// One purple with paler spots for skin and tentacles.
		int purple = 0xA070E8;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint skin = BuddyBodies.spotted(purple, 0xC8A8FF);
		// The body pivot is at 19 and the tentacles hang 5 from it, reaching 24.
		shape.part("body", null, 0, 19, 0).box(-4.5F, -9, -4, 9, 9, 8, face(skin, 1, 6, 3, 4));
		// An empty head pivot at the top of the body.
		shape.part("head", "body", 0, -9, 0);
		// Four tentacles curling out at the corners, each with pale suckers underneath.
		BuddyShape.Paint arm = (f, x, y, w, h, in) -> f == BuddyShape.Face.BOTTOM || f == BuddyShape.Face.FRONT && y % 2 == 1
				? BuddyShape.shade(0xE8D0FF, 1) : skin.at(f, x, y, w, h, in);
		// The four corners as (x, z) offsets of ±3.
		float[][] corners = {{-3, -3}, {3, -3}, {-3, 3}, {3, 3}};
		// Parts are named tentacle0 to tentacle3 and are children of the root, not of the body.
		for (int i = 0; i < 4; i++)
			shape.part("tentacle" + i, null, corners[i][0], 19, corners[i][1]).box(-1, 0, -1, 2, 5, 2, arm);
		return shape;
	}

	/** The octopus juggles the tool with two throws and squirts ink. */
	static final class Octopus implements BuddyTrick {

		private static float thrown(float age) {
			// Two back-to-back throws, 1.08–1.33 and 1.33–1.6.
			return Math.max(BuddyCrewF.hop(age, 1.08F, 1.33F), BuddyCrewF.hop(age, 1.33F, 1.6F));
		}

		@Override
		public float floating(float age) {
			// A steady low float with a small bob.
			return 0.04F + 0.02F * Ease.sin(age * 4);
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			// Returns null outside the juggle, 1.08 to 1.6.
			if (age < 1.08F || age >= 1.6F) return null;
			float[] held = scene.held(age);
			// Raises the held point by up to 0.35 × zoom at the top of each throw.
			held[1] += 0.35F * scene.zoom() * thrown(age);
			return held;
		}

		@Override
		public float[] toolTurn(float age) {
			if (age < 1.08F || age >= 1.6F) return null;
			// The second value goes from 0 to 720 over the juggle, two full turns.
			return new float[] {0, 720 * Ease.seg(age, 1.08F, 1.6F), -45, 1};
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Ink clouds at 1.19 and 1.47, 6 behind the body and 3 up; the fade colour has zero
			// alpha.
			if (Summoning.passed(stage, age, 1.19F) || Summoning.passed(stage, age, 1.47F)) {
				float[] back = spot(scene, stage, age, 0, 3, -6);
				stage.dust(back[0] + stage.camX, back[1] + stage.camY, back[2] + stage.camZ, 4, 0.06F * scene.zoom(),
						0xC02A1A40, 0x001A1030);
			}
		}
	}

	// ─── 10. RACCOON ─────────────────────────────────────────────────────────

	private static BuddyShape raccoon() {
		// Grey coat with pale belly and muzzle.
		int grey = 0x9A9AA4, pale = 0xE0E0E6;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint coat = BuddyShape.fur(grey);
		// The bandit mask across the eyes.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT) {
				// Open eyes appear only on the normal face.
				int eye = in ? 0 : BuddyBodies.eye(x, y, 1, 6, 2, 2, 2);
				if (eye != 0) return eye;
				// The other face draws closed arches at the same eye positions.
				if (in && (BuddyCrewF.arch(x, y, 1, 2, 2) || BuddyCrewF.arch(x, y, 6, 2, 2))) return INK;
				// The mask covers rows 1–3 except column 4; eyes and arches are checked first, so
				// they stay visible on top of it.
				if (y >= 1 && y <= 3 && (x <= 3 || x >= 5)) return BuddyShape.shade(0x2A2A30, 1);
				// The nose, with a pale muzzle below it.
				if (y == 4 && x == 4) return INK;
				if (y >= 4) return BuddyShape.shade(pale, 1);
			}
			return coat.at(f, x, y, w, h, in);
		};
		// Legs 3 high, whose tops meet the body pivot at 21.
		legs(shape, BuddyShape.fur(0x3A3A40), 1.8F, 3, 2);
		shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5F, 6, 6, 5, BuddyBodies.belly(grey, pale));
		shape.part("head", "body", 0, -6, -0.5F).box(-4.5F, -6, -4, 9, 6, 7, head);
		BuddyShape.Paint ear = BuddyShape.fur(0x3A3A40);
		shape.part("right_ear", "head", -3, -6, 0).box(-1, -2, -0.5F, 2, 2, 1, ear);
		shape.part("left_ear", "head", 3, -6, 0).box(-1, -2, -0.5F, 2, 2, 1, ear);
		// The ringed tail.
		BuddyShape.Paint rings = (f, x, y, w, h, in) -> BuddyShape.shade(y % 2 == 0 ? 0x3A3A40 : grey, 0.95F + 0.06F * BuddyShape.grain(x, y, 290));
		// The tail points back with an extra angle argument of -0.6.
		shape.part("tail", "body", 0, -2, 2.5F, -0.6F, 0, 0).box(-1, -1, 0, 2, 2, 7, rings);
		// The arms reuse the dark ear paint.
		arms(shape, ear, 3, -5, 3);
		return shape;
	}

	/** The raccoon rummages, finds coins and stashes the tool behind its back. */
	static final class Raccoon implements BuddyTrick {

		/**
		 * Three coins 0.06–0.07 apart while rummaging.
		 */
		private static final float[] COINS = {1.3F, 1.37F, 1.43F};

		private static float hidden(float age) {
			// Stashes over 1.57–1.65 and brings the tool back over 1.72–1.78.
			return Ease.seg(age, 1.57F, 1.65F) * (1 - Ease.seg(age, 1.72F, 1.78F));
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// Both values are assigned, replacing earlier ones; the nod covers the rummage window.
			state.wag = 0.5F * BuddyCrewF.on(age);
			state.nod = 0.35F * Ease.window(age, 1.05F, 1.1F, 1.25F, 1.3F);
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			// A missing head part is skipped.
			class_630 head = parts.apply("head");
			// Adds a fast shake of up to 0.4 to the head's field_3675 during the 1.05–1.3 window,
			// timed by state.age.
			if (head != null) head.field_3675 += 0.4F * Ease.window(state.age, 1.05F, 1.1F, 1.25F, 1.3F) * Ease.sin(state.age * 30);
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			float hide = hidden(age);
			// null while nothing is stashed.
			if (hide <= 0) return null;
			float[] held = scene.held(age);
			// Shifts the held point down by up to 0.1 × zoom and along z by up to 0.25 × zoom.
			held[1] -= 0.1F * scene.zoom() * hide;
			held[2] += 0.25F * scene.zoom() * hide;
			return held;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Coin i pops up at right -3 + 3i, so at -3, 0 and 3, with upward speed 0.8.
			for (int i = 0; i < COINS.length; i++)
				if (Summoning.passed(stage, age, COINS[i])) {
					ArsenalStage.Bit coin = glint(stage, spot(scene, stage, age, -3 + 3 * i, 2, 5), 0.8F, 0.07F * scene.zoom(),
							0xFFFFD040, 0xFFA020);
					coin.vy = 0.8F;
					coin.gravity = -3;
				}
			// A gold burst as the stash begins.
			if (Summoning.passed(stage, age, 1.57F))
				scene.burst(stage, spot(scene, stage, age, 0, 8, -2), 8, 0xFFFFD040, 0.5F);
		}
	}
}
