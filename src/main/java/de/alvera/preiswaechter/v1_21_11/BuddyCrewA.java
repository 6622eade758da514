/*
 * Builds the block-model shapes and the animated behaviours for ten buddies. Each builder
 * assembles a BuddyShape from named parts and boxes painted texel by texel by Paint lambdas, and
 * each nested BuddyTrick class drives its buddy from a single age value. shape and trick dispatch
 * on a Buddy value and return null for any other buddy. Most cue times are 1.05 plus an offset,
 * and the shared helpers on, arc, spot and glint turn those times into eased strengths, points
 * given in model units around the creature, and sparkle bits. Each trick's animate looks parts up
 * by the names its builder gave them, so part names in a builder and in its trick must stay in
 * step.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.function.Function;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;

/**
 * Shapes and tricks for the Cat, Puppy, Mushroom, Cactus, Snowman, Puffer,
 * Crab, Snail, Owl and Bat buddies.
 */
final class BuddyCrewA {

	private BuddyCrewA() {
	}

	/**
	 * Every call runs the matching builder again, so each call returns a new BuddyShape. A buddy
	 * without a case here falls to default and yields null, which callers have to handle.
	 */
	static BuddyShape shape(Buddy buddy) {
		return switch (buddy) {
			case CAT -> cat();
			case PUPPY -> puppy();
			case MUSHROOM -> mushroom();
			case CACTUS -> cactus();
			case SNOWMAN -> snowman();
			case PUFFER -> puffer();
			case CRAB -> crab();
			case SNAIL -> snail();
			case OWL -> owl();
			case BAT -> bat();
			default -> null;
		};
	}

	/**
	 * Each call creates a new trick object. Crab keeps its ghost flag per instance, while Bat's
	 * painted flag is static and shared by all Bat objects. Buddies without a case give null.
	 */
	static BuddyTrick trick(Buddy buddy) {
		return switch (buddy) {
			case CAT -> new Cat();
			case PUPPY -> new Puppy();
			case MUSHROOM -> new Mushroom();
			case CACTUS -> new Cactus();
			case SNOWMAN -> new Snowman();
			case PUFFER -> new Puffer();
			case CRAB -> new Crab();
			case SNAIL -> new Snail();
			case OWL -> new Owl();
			case BAT -> new Bat();
			default -> null;
		};
	}

	private static final int WHITE = 0xFFFFFFFF;
	private static final float PIXEL = 0.03875F;

	/** 0..1 through a creature's share of the arc. */
	private static float on(float age) {
		// Cat, Puppy, Cactus and Bat gate effects on this value. Its first time, 1.05, is the same
		// base that their cue arrays such as RINGS and BARKS are added to.
		return Ease.window(age, 1.05F, 1.15F, 1.75F, 1.9F);
	}

	/** A sine dome over one stretch of the arc, off outside it. */
	private static float arc(float age, float start, float end, float height) {
		// Both ends and everything outside them give 0, so neighbouring domes can be summed
		// without a jump. Worked example: start 1.13, end 1.31 and height 0.06 give 0.06 at age
		// 1.22 (fraction 0.5). At 1.175 the fraction is 0.25 and the sine about 0.707, so the dome
		// is about 0.042.
		if (age <= start || age >= end) return 0;
		return height * (float) Math.sin(Math.PI * (age - start) / (end - start));
	}

	/** A point given in model units relative to the creature, turned by
	 * spin degrees, in stage space. */
	private static float[] spot(BuddyScene scene, ArsenalStage stage, float age,
			float sx, float sy, float sz, float spin) {
		// Only the x and z of the creature point are used. The height comes from scene.base, so sy
		// is measured up from the creature's base.
		float[] at = Buddy.creature(age);
		// One model unit is a 22nd of the creature's current height, so offsets given in model
		// units scale with it. A point at sy 22 sits at base plus tall.
		float unit = scene.tall(age) / 22F;
		double g = Math.toRadians(spin);
		float cos = (float)Math.cos(g);
		float sin = (float)Math.sin(g);
		// The offset is turned about the vertical axis before it is scaled. With spin 90, cos is 0
		// and sin is 1, so (sx, sz) = (2, 0) lands 0 units along x and −2 units along z. Passing a
		// trick's twirl as spin keeps a point such as the cat's bell attached to her while she
		// turns.
		float worldX = at[0] + (sx * cos + sz * sin) * unit;
		float worldY = scene.base(age) + sy * unit;
		float worldZ = at[2] + (sz * cos - sx * sin) * unit;
		// The world point becomes a stage point through scene.at, which is the form that glint,
		// burst and light take.
		return scene.at(stage, worldX, worldY, worldZ);
	}

	/** A sparkle bit at a stage point. */
	private static ArsenalStage.Bit glint(ArsenalStage stage, float[] at, float life,
			float size, int colour, int sky) {
		// The stage point gets camX, camY and camZ added back before stage.add, as every stage.add
		// in this class does. The third argument to look is fixed at 0.3 of size.
		ArsenalStage.Bit bit = stage.add(9, at[0] + stage.camX,
			at[1] + stage.camY, at[2] + stage.camZ);
		bit.look(life, size, size * 0.3F, colour, sky);
		return bit;
	}

	/** Whether a texel lies on an arch: the top row, or the texels just
	 * below its two ends. */
	private static boolean arch(int x, int y, int left, int width, int top) {
		// Worked example: left 1, width 2, top 2 gives (1,2) and (2,2) on the top row, plus (0,3)
		// and (3,3) just below its ends. That is an upturned arc four texels wide, used for the
		// eyes when the in flag is set.
		return (y == top && x >= left && x < left + width)
				|| (y == top + 1 && (x == left - 1 || x == left + width));
	}

	/** Tapers a box to a point, with a tip colour down the middle of the front. */
	private static BuddyShape.Paint pointed(BuddyShape.Paint paint, int tip) {
		// The tip colour is applied in the front-face check after the taper test, so no tip texel
		// can appear outside the taper.
		return (face, x, y, width, height, inner) -> {
			int middle = width / 2;
			boolean in = switch (face) {
				// Front and back keep texels inside a half-width that grows with y in integer
				// steps. Width 3 and height 3 give middle 1 and divisor 2, so row 0 keeps only
				// column 1 and rows 1 and 2 keep all three columns. Math.max stops a one-row box
				// from dividing by zero.
				case FRONT, BACK -> Math.abs(x - middle) <= y * (middle + 1) / Math.max(1, height - 1);
				case BOTTOM -> true;
				case TOP -> false;
				// Side faces keep only their lower half, and the top face is dropped, so the point
				// has no flat cap.
				case SIDE_A, SIDE_B -> y >= height / 2;
			};
			// Texels outside the taper return 0 before the wrapped paint is consulted.
			if (!in) return 0;
			// The tip line runs down the middle column from row 1, below the single texel that row
			// 0 keeps.
			if (face == BuddyShape.Face.FRONT && x == middle && y >= 1) return tip;
			return paint.at(face, x, y, width, height, inner);
		};
	}

	// ─── 1. CAT ──────────────────────────────────────────────────────────────

	private static BuddyShape cat() {
		// pink already carries an 0xFF alpha byte because it is returned directly. The other three
		// are plain RGB values handed to shade and to the BuddyBodies helpers.
		int fur = 0xF2B27A, belly = 0xFFF0DC, stripe = 0xD9844A, pink = 0xFFFFA8C8;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint coat = BuddyShape.fur(fur);
		// Top faces stripe the rows where floorMod(y, 3) is 1 (rows 1, 4, …), and side faces
		// stripe those columns instead. Front, back and bottom never stripe and fall back to coat.
		// Grain seed 5 jitters the stripe brightness between 0.96 and 1.02.
		BuddyShape.Paint stripes = (f, x, y, w, h, in) -> {
			boolean band = switch (f) {
				case TOP -> Math.floorMod(y, 3) == 1;
				case SIDE_A, SIDE_B -> Math.floorMod(x, 3) == 1;
				default -> false;
			};
			return band
					? BuddyShape.shade(stripe, 0.96F + 0.06F * BuddyShape.grain(x, y, 5))
					: coat.at(f, x, y, w, h, in);
		};
		// Pale belly on the front, stripes elsewhere.
		BuddyShape.Paint chest = BuddyBodies.belly(fur, belly);
		// The body paint picks per face: the front gets the pale belly, every other face gets
		// stripes.
		BuddyShape.Paint body = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT
				? chest.at(f, x, y, w, h, in)
				: stripes.at(f, x, y, w, h, in);
		BuddyShape.Paint paw = BuddyBodies.paw(fur, belly);

		// Two thick legs.
		shape.part("right_leg", null, -1.8F, 21, 0.5F).box(-1, 0, -1.5F, 2, 3, 3, paw);
		shape.part("left_leg", null, 1.8F, 21, 0.5F).box(-1, 0, -1.5F, 2, 3, 3, paw);

		shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5F, 6, 6, 5, body);

		// Head: forehead stripes, eyes, nose, mouth and a pale muzzle.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			// Only the front carries features. Every other head face falls through to stripes.
			if (f != BuddyShape.Face.FRONT) return stripes.at(f, x, y, w, h, in);
			// These forehead texels are tested first, so (3,0), (5,0) and (4,1) form a small V
			// that nothing below can overwrite.
			if (y == 0 && (x == 3 || x == 5) || (y == 1 && x == 4))
				return BuddyShape.shade(stripe, 1);
			// With in set, the eyes are arches over columns 1–2 and 6–7 at row 2, and a tongue
			// texel shows at (4,5). Otherwise the eyes are dark blocks whose top-left texel, (1,1)
			// or (6,1), is white.
			if (in) {
				if (arch(x, y, 1, 2, 2) || arch(x, y, 6, 2, 2)) return 0xFF1A1622;
				if (y == 5 && x == 4) return 0xFFFF7FA0;
			} else {
				if (BuddyBodies.in(x, y, 1, 1, 2, 3) || BuddyBodies.in(x, y, 6, 1, 2, 3))
					return (x == 1 || x == 6) && y == 1 ? WHITE : 0xFF1A1622;
			}
			// The nose, mouth and cheeks are tested before the muzzle. Without that order, the
			// muzzle block (columns 3–5 from row 3 down) would paint over the nose at (4,3) and
			// the mouth at (3,4) and (5,4).
			if (y == 3 && x == 4) return 0xFFFF8AA8;                   // nose
			if (y == 4 && (x == 3 || x == 5)) return 0xFF6A3A2A;       // mouth
			if (y == 4 && (x == 1 || x == 7)) return pink;             // cheeks
			if (x >= 3 && x <= 5 && y >= 3)                            // muzzle
				return BuddyShape.shade(belly, 0.97F + 0.05F * BuddyShape.grain(x, y, 6));
			return coat.at(f, x, y, w, h, in);
		};
		// The 9-wide box gives columns 0–8, so the cheeks at 1 and 7 and the eyes sit
		// symmetrically about middle column 4.
		shape.part("head", "body", 0, -6, -0.5F).box(-4.5F, -6, -4, 9, 6, 7, head);

		// Pointed ears with a pink line.
		BuddyShape.Paint ear = pointed(coat, pink);
		// The two ears mirror each other through the sign of x and of the last angle.
		shape.part("right_ear", "head", -2.8F, -6, -1, 0, 0, -0.15F)
				.box(-1.5F, -3, -0.5F, 3, 3, 1, ear);
		shape.part("left_ear", "head", 2.8F, -6, -1, 0, 0, 0.15F)
				.box(-1.5F, -3, -0.5F, 3, 3, 1, ear);

		// A collar with a bell hanging at the front.
		BuddyShape.Paint strap = (f, x, y, w, h, in) -> {
			// The grain seed includes the face ordinal, so each face of the collar gets its own
			// speckle.
			return BuddyShape.shade(0xFF6FAE, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 9));
		};
		shape.part("collar", "body", 0, -6, 0).box(-3.5F, -0.5F, -3, 7, 1, 6, strap);
		BuddyShape.Paint bellPaint = (f, x, y, w, h, in) -> {
			// The shine is the (0,0) corner texel of every face except the bottom. The front also
			// gets a dark slit across row 1. The second box paint for the bell is flat.
			if (f != BuddyShape.Face.BOTTOM && x == 0 && y == 0) return 0xFFFFF6C8; // shine
			if (f == BuddyShape.Face.FRONT && y == 1) return 0xFFB08A28;           // slit
			return BuddyShape.shade(0xFFD84A, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal()));
		};
		// The bell pivots at z −3, the front edge of the 6-deep collar, which spans −3 to 3.
		shape.part("bell", "collar", 0, 0.5F, -3)
				.box(-1, 0, -1.5F, 2, 2, 2, bellPaint, BuddyShape.flat(0xFF806020));

		// Tiny arms.
		shape.part("right_arm", "body", -3, -5, -0.5F).box(-2, 0, -1, 2, 4, 2, paw);
		shape.part("left_arm", "body", 3, -5, -0.5F).box(0, 0, -1, 2, 4, 2, paw);

		// Tail in two segments, the tip pale.
		shape.part("tail", "body", 0, -1, 2.5F, 0.9F, 0, 0)
				.box(-1, -1, 0, 2, 2, 5, stripes);
		shape.part("tail_tip", "tail", 0, 0, 5, 0.8F, 0, 0)
				.box(-1, -1, 0, 2, 2, 3, stripes)
				.box(-1, -1, 3, 2, 2, 1, BuddyShape.fur(belly));
		return shape;
	}

	/**
	 * Two spins while she runs between 1.13 and 1.63, a bell that rings at 1.17, 1.37 and 1.57
	 * with bursts and lights, and motes trailing behind her.
	 */
	static final class Cat implements BuddyTrick {

		/**
		 * Added to 1.05, these give ring times 1.17, 1.37 and 1.57. ring() uses them for the flash
		 * and events uses them for the bursts, so the two stay in step.
		 */
		private static final float[] RINGS = {0.12F, 0.32F, 0.52F};

		private static float chase(float age) {
			// The factor 2 makes twirl reach 720 degrees, two whole turns, when the eased value is
			// 1.
			return 2 * Ease.inOutSine(Ease.seg(age, 1.13F, 1.63F));
		}

		/** Her full-speed stretch of the chase. */
		private static float running(float age) {
			// Uses the same start and end as chase, so the lean, head turn, tail sweep and motes
			// follow the spin.
			return Ease.window(age, 1.13F, 1.25F, 1.45F, 1.63F);
		}

		private static float ring(float age) {
			// The flash at 0.75 with strength 0.6 is an earlier, weaker ring. Taking the max
			// instead of a sum stops overlapping flashes from climbing above the strongest one.
			float value = Ease.flash(age, 0.75F, 0.6F, 0.2F);
			for (float offset : RINGS)
				value = Math.max(value, Ease.flash(age, 1.05F + offset, 1, 0.2F));
			return value;
		}

		/** The bell's position, turning with her. */
		private float[] bell(BuddyScene scene, ArsenalStage stage, float age) {
			// The bell point is 7.5 units up and 3.5 forward, spun with twirl, so the bursts and
			// lights follow the collar round.
			return spot(scene, stage, age, 0, 7.5F, -3.5F, twirl(age));
		}

		@Override
		public float twirl(float age) {
			return 360 * chase(age);
		}

		@Override
		public float wobble(float age) {
			// The lean is −8 at full run and falls back to 0 with running.
			return -8 * running(age);
		}

		@Override
		public boolean otherFace(float age) {
			// The alternate face shows from just before the spin ends (1.63) until 1.95, both
			// bounds exclusive.
			return age > 1.6F && age < 1.95F;
		}

		@Override
		public float glow(float age, float level) {
			// Glow depends only on the ring here: a floor of 0.25, reaching 1 at the peak of a
			// full-strength ring.
			return 0.25F + 0.75F * ring(age);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// The wag rises from 0.3 to 0.8 as on() goes from 0 to 1.
			state.wag = 0.3F + 0.5F * on(age);
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			float age = state.age;
			float jingle = running(age);

			// These add to the current values, so they stack on whatever pose was already set. The
			// head turns one way while both tail segments turn the other.
			parts.apply("head").field_3675 += 0.7F * jingle;
			parts.apply("tail").field_3675 -= 0.6F * jingle;
			parts.apply("tail_tip").field_3675 -= 0.5F * jingle;

			// The bell swings, harder while she is out or ringing.
			class_630 bell = parts.apply("bell");
			// The bell keeps a base swing of 0.12 even when idle, rising to 0.62 while she is on
			// or a ring flashes.
			float jingle2 = Math.max(on(age), ring(age));
			float amp = 0.12F + 0.5F * jingle2;
			// The bell values are assigned, not added. The two rates, 24 and 17, keep the two
			// swings from lining up, and the second swing uses 0.6 of the amplitude.
			bell.field_3674 = amp * Ease.sin(age * 24);
			bell.field_3654 = 0.6F * amp * Ease.sin(age * 17);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// depth scales the mote size with the scene's zoom.
			float depth = scene.zoom();
			// Each ring time that Summoning.passed reports gives one burst of 4 at the bell.
			for (float offset : RINGS)
				if (Summoning.passed(stage, age, 1.05F + offset))
					scene.burst(stage, bell(scene, stage, age), 4, 0xFFFFE07A, 0.5F);

			// Motes trailing off her while she runs.
			float run = running(age);
			// There is one random draw per call, so at most one mote per call. The chance grows
			// with step, so the rate follows elapsed time. The run > 0.2 test skips the start and
			// end of the run.
			if (run > 0.2F && stage.random.nextFloat()
					< step * 24 * ArsenalStage.quality()) {
				ArsenalStage.Bit note = glint(stage,
					spot(scene, stage, age, -3 * run, 12, 5, twirl(age)), 0.5F,
					0.07F * depth, stage.random.nextBoolean() ? 0xFFFFB0D8 : 0xFFFFE07A,
					0xFFB0D8);
				// Motes rise slowly and drag slows them, so they linger near her path.
				note.vy = 0.25F;
				note.drag = 1.5F;
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// The bell lights up with each ring.
			float flash = ring(age);
			// Flash values of 0.01 and below skip both lights.
			if (flash > 0.01F) {
				float scale = scene.near() * scene.zoom();
				float[] at = bell(scene, stage, age);
				// A wide gold glow at 0.17 of the scale is drawn, then a small white core at 0.06
				// at the same point. Both sizes and alphas follow flash.
				stage.light(at[0], at[1], at[2], 0.17F * scale * flash,
					BuddyScene.alpha(0xFFFFE07A, 0.75F * flash));
				stage.light(at[0], at[1], at[2], 0.06F * scale * flash,
					BuddyScene.alpha(WHITE, 0.9F * flash));
			}
		}
	}

	// ─── 2. PUPPY ────────────────────────────────────────────────────────────

	private static BuddyShape puppy() {
		// All five are RGB colours without alpha, passed to shade or to the BuddyBodies helpers.
		int fur = 0xF0C47E, belly = 0xFFF2DC, feather = 0xA8683A, patch = 0xC88E52,
			kerchief = 0x3A78D8;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint coat = BuddyShape.fur(fur);
		BuddyShape.Paint back = BuddyBodies.paw(fur, belly);

		shape.part("right_leg", null, -1.8F, 21, 0.5F).box(-1, 0, -1.5F, 2, 3, 3, back);
		shape.part("left_leg", null, 1.8F, 21, 0.5F).box(-1, 0, -1.5F, 2, 3, 3, back);

		shape.part("body", null, 0, 21, 0).box(-3, -6, -2.5F, 6, 6, 5,
			BuddyBodies.belly(fur, belly));

		// Square pup head with a patch around one eye.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return coat.at(f, x, y, w, h, in);
			// eye returns 0 where there is no eye texel and a colour otherwise, so a non-zero
			// result wins over the cheeks and the patch.
			int eye = BuddyBodies.eye(x, y, 1, 5, 2, 2, 2);
			if (eye != 0) return eye;
			if (y == 4 && (x == 1 || x == 6)) return 0xFFFFA8B8;
			// The patch covers columns 0–3 of rows 1–3. Because eye is tested first, the patch
			// sits around one eye without covering it.
			if (x <= 3 && y >= 1 && y <= 3)
				return BuddyShape.shade(patch, 0.96F + 0.06F * BuddyShape.grain(x, y, 12));
			return coat.at(f, x, y, w, h, in);
		};
		shape.part("head", "body", 0, -6, -0.5F).box(-4, -6, -3.5F, 8, 6, 7, head);

		// Snout, the mouth showing along its front.
		BuddyShape.Paint snout = (f, x, y, w, h, in) -> {
			// Row 1 of the snout front is the mouth. With in set, the whole row is dark with a
			// pink texel at column 1, an open mouth. Otherwise only column 1 is dark.
			if (f == BuddyShape.Face.FRONT && y == 1) {
				if (in) return x == 1 ? 0xFFFF7FA0 : 0xFF5A2A20;
				if (x == 1) return 0xFF5A2A20;
			}
			return BuddyShape.shade(belly, 0.97F + 0.05F * BuddyShape.grain(x, y, f.ordinal() + 13));
		};
		shape.part("snout", "head", 0, -1.5F, -3.5F).box(-1.5F, -1.5F, -2, 3, 2, 2, snout);
		// The nose is dark apart from a single shine texel at (0,0) on its front.
		BuddyShape.Paint nose = (f, x, y, w, h, in) ->
			f == BuddyShape.Face.FRONT && x == 0 && y == 0
				? 0xFF8A8A9A : 0xFF2A2026;
		shape.part("nose", "snout", 0, -1, -2).box(-1, -0.5F, -1, 2, 1, 1, nose);

		// Two floppy ears, darker at the tips.
		BuddyShape.Paint ear = (f, x, y, w, h, in) ->
			BuddyShape.shade(feather, (y >= h - 1 && f != BuddyShape.Face.TOP ? 0.8F : 0.96F)
					+ 0.06F * BuddyShape.grain(x, y, 14));
		// The ears pivot at the head's side faces, x ±4, and their boxes extend outward, mirrored
		// by the sign of the last angle.
		shape.part("right_ear", "head", -4, -5.5F, -0.5F, 0, 0, 0.25F)
				.box(-1, -0.5F, -1.5F, 1, 5, 3, ear);
		shape.part("left_ear", "head", 4, -5.5F, -0.5F, 0, 0, -0.25F)
				.box(0, -0.5F, -1.5F, 1, 5, 3, ear);

		// The blue kerchief at his throat, with a knot at the front.
		BuddyShape.Paint kerchiefPaint = (f, x, y, w, h, in) ->
			f != BuddyShape.Face.BOTTOM && Math.floorMod(x + 2 * y, 3) == 0 ? 0xFFF4F8FF
				: BuddyShape.shade(kerchief, 0.95F + 0.08F * BuddyShape.grain(x, y, 15));
		shape.part("kerchief", "body", 0, -6, 0)
				.box(-3.5F, -0.5F, -3, 7, 1, 6, kerchiefPaint);
		BuddyShape.Paint knot = (f, x, y, w, h, in) -> {
			// Front and back keep the top row plus middle columns 1–2 of the 4-wide box, a knot
			// with a hanging end. Sides keep only row 0. Texels where this test fails return 0.
			boolean tail = switch (f) {
				case FRONT, BACK -> y == 0 || x == 1 || x == 2;
				case BOTTOM -> x == 1 || x == 2;
				case TOP -> true;
				case SIDE_A, SIDE_B -> y == 0;
			};
			return tail ? kerchiefPaint.at(f, x, y, w, h, in) : 0;
		};
		shape.part("knot", "kerchief", 0, 0.5F, -3).box(-2, 0, -0.5F, 4, 2, 1, knot);

		// Paws.
		shape.part("right_arm", "body", -3, -5, -0.5F).box(-2, 0, -1, 2, 4, 2, back);
		shape.part("left_arm", "body", 3, -5, -0.5F).box(0, 0, -1, 2, 4, 2, back);

		// Raised tail with a pale tuft.
		shape.part("tail", "body", 0, -4, 2.5F, 0.7F, 0, 0)
				.box(-1, -1, 0, 2, 2, 3, coat)
				.box(-0.5F, -0.5F, 3, 1, 1, 2, BuddyShape.fur(belly));
		return shape;
	}

	/**
	 * Three hops with a bark on top of each, ear flaps while he is on, and a fan of sparks and a
	 * flash at the mouth for each bark.
	 */
	static final class Puppy implements BuddyTrick {

		/**
		 * Added to 1.05, these give bark times 1.22, 1.42 and 1.62.
		 */
		private static final float[] BARKS = {0.17F, 0.37F, 0.57F};

		/** Three small hops, as extra height. */
		private static float hops(float age) {
			// The three domes start at 1.13, 1.33 and 1.53 and last 0.18 each. Each ends 0.02
			// before the next starts, so the sum never stacks. The peaks of 0.06 fall at 1.22,
			// 1.42 and 1.62, the bark times.
			float lift = 0;
			for (int i = 0; i < 3; i++)
				lift += arc(age, 1.13F + 0.2F * i, 1.31F + 0.2F * i, 0.06F);
			return lift;
		}

		private static float barked(float age) {
			float value = 0;
			for (float offset : BARKS)
				value = Math.max(value, Ease.flash(age, 1.05F + offset, 1, 0.15F));
			return value;
		}

		/** The muzzle, where the barks come from. */
		private static float[] mouth(BuddyScene scene, ArsenalStage stage, float age) {
			// The mouth is 10.5 units up and 6.5 forward, with spin 0.
			return spot(scene, stage, age, 0, 10.5F, -6.5F, 0);
		}

		@Override
		public float floating(float age) {
			return hops(age);
		}

		/** The other face shows around each bark. */
		@Override
		public boolean otherFace(float age) {
			// True within 0.07 of a bark, for example 1.15 to 1.29 around the first one.
			for (float offset : BARKS)
				if (Math.abs(age - 1.05F - offset) < 0.07F) return true;
			return false;
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			float run = on(age);
			state.wag = 0.35F + 0.55F * run;
			// Dividing by the 0.06 peak height normalises the hop to 0–1. The max keeps any larger
			// hop already set in the state.
			state.hop = Math.max(state.hop, hops(age) / 0.06F);
			// The arms blend toward 0.8 with a small tremble at rate 30, by as much as on() is
			// set.
			state.arms = Ease.mix(state.arms, 0.8F + 0.06F * Ease.sin(age * 30), run);
			// Each bark nods his head.
			for (float offset : BARKS)
				state.nod -= Ease.impulse(age, 1.05F + offset - 0.02F, 0.22F, 0.05F);
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			// Ears flap while he is on.
			float flap = 0.35F * Ease.sin((state.age - 1.05F) * 31.4F)
					* on(state.age);
			parts.apply("right_ear").field_3674 += flap;
			parts.apply("left_ear").field_3674 -= flap;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// Each bark throws a fan of sparks from his mouth.
			float depth = scene.zoom();
			for (float offset : BARKS) {
				// Barks that were not crossed on this call are skipped.
				if (!Summoning.passed(stage, age, 1.05F + offset)) continue;
				float[] at = mouth(scene, stage, age);
				// Sparks are thrown against the stage's ahead vector at 0.7, plus a random
				// direction at 0.45 sideways and 0.35 upward on top of a 0.7 lift.
				float edge = (float)stage.aheadX, toward = (float)stage.aheadZ;
				for (int i = 0; i < stage.many(5); i++) {
					// Even-numbered sparks are gold and odd ones white.
					ArsenalStage.Bit note = glint(stage, at, 0.8F, 0.1F * depth,
						i % 2 == 0 ? 0xFFFFE07A : WHITE, 0xFFC040);
					float[] side = stage.direction();
					note.vx = -edge * 0.7F + side[0] * 0.45F;
					note.vy = 0.7F + side[1] * 0.35F;
					note.vz = -toward * 0.7F + side[2] * 0.45F;
					note.drag = 1.6F;
					note.gravity = -0.5F;
					note.spin = stage.spread(5);
				}
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// The light size and alpha follow barked(), and it is skipped at 0.01 and below.
			float bark = barked(age); // a flash of light at the mouth
			if (bark > 0.01F) {
				float scale = scene.near() * scene.zoom();
				float[] at = mouth(scene, stage, age);
				stage.light(at[0], at[1], at[2], 0.2F * scale * bark,
					BuddyScene.alpha(0xFFFFD860, 0.6F * bark));
			}
		}
	}

	// ─── 3. MUSHROOM ─────────────────────────────────────────────────────────

	private static BuddyShape mushroom() {
		// Both colours are RGB. The cap colour is the coat of the stem and arms, and the stem
		// colour is used for the feet.
		int cap = 0xF6EAD2, stem = 0xE2CDA8;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint coat = BuddyShape.fur(cap);

		// Two stubby feet under the stem.
		shape.part("right_leg", null, -1.6F, 22, 0).box(-1, 0, -1, 2, 2, 2, BuddyShape.fur(stem));
		shape.part("left_leg", null, 1.6F, 22, 0).box(-1, 0, -1, 2, 2, 2, BuddyShape.fur(stem));
		shape.part("body", null, 0, 22, 0).box(-3, -6, -2.5F, 6, 6, 5,
			BuddyBodies.belly(cap, 0xFFF8EC));

		// Face on the stem: eyes, cheeks and a smile.
		BuddyShape.Paint face = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return coat.at(f, x, y, w, h, in);
			// Eye texels win, then come the cheeks at (0,3) and (6,3), then the smile.
			int eye = BuddyBodies.eye(x, y, 1, 4, 1, 2, 2);
			if (eye != 0) return eye;
			if (y == 3 && (x == 0 || x == 6)) return 0xFFFFA8C0;
			// The smile is a single texel: pink with in set, brown otherwise.
			if (y == 3 && x == 3) return in ? 0xFFFF7FA0 : 0xFF6A4A3A;    // smile
			return coat.at(f, x, y, w, h, in);
		};
		shape.part("head", "body", 0, -6, -0.5F).box(-3.5F, -5, -3, 7, 5, 6, face);

		// The cap: three stacked layers with spots.
		shape.part("cap", "head", 0, -4.5F, 0)
				.box(-6.5F, -2, -6.5F, 13, 2, 13, cap(0, false), cap(0, true))
				.box(-5, -4, -5, 10, 2, 10, cap(1, false), cap(1, true))
				.box(-3, -5, -3, 6, 1, 6, cap(2, false), cap(2, true));

		// Two little stub arms.
		shape.part("right_arm", "body", -3, -5, -0.5F).box(-2, 0, -1, 2, 3, 2, coat);
		shape.part("left_arm", "body", 3, -5, -0.5F).box(0, 0, -1, 2, 3, 2, coat);
		return shape;
	}

	/** Paint for one cap layer; the glow variant shows only the spots. */
	private static BuddyShape.Paint cap(int layer, boolean ring) {
		return (f, x, y, w, h, in) -> {
			// The underside is a lilac checkerboard, where x + y is even at 0.86 brightness. The
			// glow variant leaves it blank.
			if (f == BuddyShape.Face.BOTTOM) {
				return ring ? 0
					: BuddyShape.shade(0xDCCBE6, Math.floorMod(x + y, 2) == 0 ? 0.86F : 1);
			}
			// Grain is sampled at half resolution, (x/2, y/2), so each spot covers a 2×2 texel
			// block. The seed mixes the face ordinal times 13 with the layer, so faces and layers
			// get different spots above the 0.72 threshold.
			if (BuddyShape.grain(x / 2, y / 2, f.ordinal() * 13 + layer + 70) > 0.72F)
				return ring ? 0xFF7CF0E0 : BuddyShape.shade(0xD8FFF6, 0.97F + 0.04F * BuddyShape.grain(x, y, layer));
			// Past the spot test, the glow variant returns 0, so only spots glow.
			if (ring) return 0;
			// Sides darken toward their bottom row by up to 0.12, and top faces are exempt. The h
			// <= 1 guard avoids dividing by h − 1 = 0. With h 2, row 1 is 0.12 darker.
			return BuddyShape.shade(0x4A50C8, 0.94F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + layer)
				- (f == BuddyShape.Face.TOP || h <= 1 ? 0 : 0.12F * y / (h - 1)));
		};
	}

	/**
	 * A shake from 1.05 to 1.69 that squashes and rocks the cap, and spores that puff and then
	 * drift off the cap with a glow.
	 */
	static final class Mushroom implements BuddyTrick {

		/** The shaking stretch. */
		private static float shaking(float age) {
			return Ease.window(age, 1.05F, 1.1099999F, 1.53F, 1.69F);
		}

		/** How hard the spores drift off him. */
		private static float spores(float age) {
			return Ease.window(age, 1.0999999F, 1.25F, 1.75F, 2.15F);
		}

		@Override
		public float wobble(float age) {
			// Up to 11 degrees of shake at rate 42, scaled by shaking.
			return 11 * shaking(age) * Ease.sin(age * 42);
		}

		@Override
		public boolean otherFace(float age) {
			// The alternate face shows while shaking is above 0.3, so it follows the ramps of the
			// shake.
			return shaking(age) > 0.3F;
		}

		@Override
		public float glow(float age, float level) {
			// Glow is 0.2 at rest and, at full spores, pulses between 0.85 and 1.0 at rate 12.
			return 0.2F + 0.8F * spores(age) * (0.85F + 0.15F * Ease.sin(age * 12));
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			// The cap squashes and stretches and rocks while he shakes.
			float drunk = shaking(state.age);
			// This lags the wobble sine by 0.8 at the same rate 42, so the cap squashes just after
			// each lean.
			float swig = Ease.sin(state.age * 42 - 0.8F);
			class_630 cap = parts.apply("cap");
			// field_37939 shrinks by up to 10% as field_37938 grows by up to 6%, and the reverse.
			// field_37940 copies field_37938 so those two stay equal.
			cap.field_37939 = 1 - 0.1F * drunk * swig;
			cap.field_37938 = 1 + 0.06F * drunk * swig;
			cap.field_37940 = cap.field_37938;
			// The rock lags a further 0.8 behind the squash and is added to the current value.
			cap.field_3674 += 0.08F * drunk * Ease.sin(state.age * 42 - 1.6F);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// Spores: a puff at the start, then a steady drift off the cap.
			float depth = scene.zoom();
			float quality = ArsenalStage.quality();
			float leak = spores(age);
			// dense is the number of bits spawned this call. The call that crosses 1.1 gets a puff
			// of many(10). Because of the else, that call does not also roll for a drift bit.
			// Later calls roll once for a single bit, with the chance scaled by leak.
			int dense = 0;
			if (Summoning.passed(stage, age, 1.0999999F))
				dense = stage.many(10);
			else if (leak > 0.05F
					&& stage.random.nextFloat() < step * 45 * quality * leak)
				dense = 1;
			for (int i = 0; i < dense; i++) {
				// Mostly puffs, some motes.
				float[] at = spot(scene, stage, age, stage.spread(6),
					14 + 4 * stage.random.nextFloat(), stage.spread(5), 0);
				// About 30% are white kind-9 motes and the rest cyan kind-12 puffs. The two kinds
				// get different sizes and colours in look.
				boolean mote = stage.random.nextFloat() < 0.3F;
				ArsenalStage.Bit bit = stage.add(mote ? 9 : 12, at[0] + stage.camX,
					at[1] + stage.camY, at[2] + stage.camZ);
				bit.vx = stage.spread(0.1F);
				// Bits rise at 0.18 to 0.38, with a small sideways scatter of ±0.1.
				bit.vy = 0.18F + 0.2F * stage.random.nextFloat();
				bit.vz = stage.spread(0.1F);
				bit.gravity = 0.2F;
				bit.drag = 0.5F;
				bit.look(1.3F + 0.6F * stage.random.nextFloat(),
					(mote ? 0.07F : 0.05F) * depth, 0.02F * depth,
					mote ? WHITE : 0xFF9CFFF0, 0x7CF0E0);
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// A glow at the cap while the spores drift.
			float spores = spores(age);
			if (spores > 0.01F) {
				float scale = scene.near() * scene.zoom();
				// The glow sits 15 units up at the cap. Its size and alpha follow spores and it is
				// skipped at 0.01 and below.
				float[] at = spot(scene, stage, age, 0, 15, 0, 0);
				stage.light(at[0], at[1], at[2], 0.5F * scale * spores,
					BuddyScene.alpha(0xFF7CF0E0, 0.3F * spores));
			}
		}
	}

	// ─── 4. CACTUS ───────────────────────────────────────────────────────────

	private static BuddyShape cactus() {
		// The green value is RGB. The body boxes below are the pot; the green skin is in the
		// spines paint.
		int green = 0xC8643C;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint prick = spines(false);
		BuddyShape.Paint tip = spines(true);
		BuddyShape.Paint skin = (f, x, y, w, h, in) -> {
			// The heart is tested before the base colour, so it overrides the front at rows 0–2,
			// columns 2–4.
			if (f == BuddyShape.Face.FRONT && heart(x, y)) return 0xFFFFD2B4;
			// Sides darken toward the bottom row by up to 0.1. The h <= 2 guard skips the gradient
			// on one- and two-row faces and avoids dividing by zero.
			return BuddyShape.shade(green, 0.94F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 82)
					- (f == BuddyShape.Face.TOP || h <= 2 ? 0 : 0.1F * y / (h - 1)));
		};
		// The top face is dark soil and the other faces are the rim colour, each with its own
		// grain seed.
		BuddyShape.Paint crown = (f, x, y, w, h, in) ->
			f == BuddyShape.Face.TOP ? BuddyShape.shade(0x5A3A26, 0.9F + 0.15F * BuddyShape.grain(x, y, 83))
				: BuddyShape.shade(0xDC7C50, 0.96F + 0.06F * BuddyShape.grain(x, y, f.ordinal() + 84));

		// Minimal feet.
		shape.part("right_leg", null, -2, 23, 0).box(-1, 0, -1, 2, 1, 2, BuddyShape.fur(0x9A4A2C));
		shape.part("left_leg", null, 2, 23, 0).box(-1, 0, -1, 2, 1, 2, BuddyShape.fur(0x9A4A2C));

		// The pot is 4 tall. The rim box, 2 tall, sits right above it at y −6 to −4 and is one
		// unit wider on each side.
		shape.part("body", null, 0, 23, 0)
				.box(-3.5F, -4, -3.5F, 7, 4, 7, skin)
				// the pot rim, soil on top
				.box(-4, -6, -4, 8, 2, 8, crown);

		// The head, with a face on a smooth front panel.
		BuddyShape.Paint face = BuddyShape.fur(0x5DB04C);
		BuddyShape.Paint headTop = (f, x, y, w, h, in) -> {
			// In the glow variant, the inner front columns are blanked, so the face panel shows no
			// glowing spines. The edge columns keep them.
			if (f == BuddyShape.Face.FRONT && x != 0 && x != w - 1) return 0;
			return tip.at(f, x, y, w, h, in);
		};
		BuddyShape.Paint eyes = (f, x, y, w, h, in) -> {
			// Only the inner front columns get the face. Columns 0 and w − 1 fall through to
			// ribbed skin, which frames the panel.
			if (f == BuddyShape.Face.FRONT && x != 0 && x != w - 1) {
				int eye = BuddyBodies.eye(x, y, 1, 4, 2, 2, 2);
				if (eye != 0) return eye;
				if (y == 4 && (x == 1 || x == 5)) return 0xFFFF9AB0; // rosy cheeks
				// The mouth texels (2,4), (4,4) and (3,5) form a small V.
				if (y == 4 && (x == 2 || x == 4) || (y == 5 && x == 3)) return 0xFF2E4A22;
				return face.at(f, x, y, w, h, in);
			}
			return prick.at(f, x, y, w, h, in);
		};
		// The 7×8×6 head and the 5×1×4 slab on top both use the skin paint and the spine glow
		// paint.
		shape.part("head", "body", 0, -6, 0)
				.box(-3.5F, -8, -3, 7, 8, 6, eyes, headTop)
				.box(-2.5F, -9, -2, 5, 1, 4, prick, tip);

		// The flower on his head.
		int petal = 0xFF5AA8, core = 0xFF702050;
		// The flower centre, 2×1×2, sits at y −9, the top of the head's slab. It takes a bright
		// flat paint and a darker flat second paint.
		shape.part("flower", "head", 0, -9, 0)
				.box(-1, -1, -1, 2, 1, 2, BuddyShape.flat(0xFFFFE066), BuddyShape.flat(0xFFB09030));
		// The top row of every face but the bottom is pale, which gives each petal a light tip.
		BuddyShape.Paint petalPaint = (f, x, y, w, h, in) ->
			y == 0 && f != BuddyShape.Face.BOTTOM ? 0xFFFFD0E6
				: BuddyShape.shade(petal, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 85));
		BuddyShape.Paint petalBack = BuddyShape.flat(core);
		// The four petals pivot one unit out from the centre, front, back, left and right. They
		// turn with the flower when animate spins it.
		shape.part("petal0", "flower", 0, -0.5F, -1).box(-1, -3, -0.5F, 2, 3, 1, petalPaint, petalBack);
		shape.part("petal1", "flower", 0, -0.5F, 1).box(-1, -3, -0.5F, 2, 3, 1, petalPaint, petalBack);
		shape.part("petal2", "flower", -1, -0.5F, 0).box(-0.5F, -3, -1, 1, 3, 2, petalPaint, petalBack);
		shape.part("petal3", "flower", 1, -0.5F, 0).box(-0.5F, -3, -1, 1, 3, 2, petalPaint, petalBack);

		// Two arms on the sides of the head.
		shape.part("right_arm", "head", -3.5F, -5, 0).box(-2, 0, -1, 2, 4, 2, prick, tip);
		shape.part("left_arm", "head", 3.5F, -5, 0).box(0, 0, -1, 2, 4, 2, prick, tip);
		return shape;
	}

	/** A small heart on his front. */
	private static boolean heart(int x, int y) {
		// Three rows form the heart: two humps at (2,0) and (4,0), a full row 1 from column 2 to
		// 4, and the point at (3,2).
		return (y == 0 && (x == 2 || x == 4))
				|| (y == 1 && x >= 2 && x <= 4)
				|| (y == 2 && x == 3);
	}

	/** Ribbed cactus skin with spines; the glow variant shows only the spines. */
	private static BuddyShape.Paint spines(boolean top) {
		return (f, x, y, w, h, in) -> {
			// On top and bottom faces the grid is a checkerboard. On other faces it is every odd
			// column, the darker ribs.
			boolean grid = switch (f) {
				case TOP, BOTTOM -> Math.floorMod(x + y, 2) == 1;
				default -> Math.floorMod(x, 2) == 1;
			};
			// Prickles sit on grid texels, never on the bottom face, where (y + x/2) mod 3 is 0.
			// This staggers them: column 1 (x/2 = 0) gets rows 0, 3, 6, and column 3 (x/2 = 1)
			// gets rows 2, 5.
			boolean prickle = grid && f != BuddyShape.Face.BOTTOM
					&& Math.floorMod(y + x / 2, 3) == 0;
			if (prickle) return top ? 0xFFFFF8D0 : 0xFFF8EEB8;
			// The glow variant returns prickles only and 0 everywhere else.
			if (top) return 0;
			// Rib texels are darker green, and side faces darken toward the bottom by up to 0.08.
			return BuddyShape.shade(grid ? 0x4A9A3C : 0x5DB04C,
				0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 81)
				- (f == BuddyShape.Face.TOP || h <= 2 ? 0 : 0.08F * y / (h - 1)));
		};
	}

	/**
	 * A flower that blooms and spins on his head, arms that lift while he is on, and glints, petal
	 * sparks, a burst and a glow around the bloom.
	 */
	static final class Cactus implements BuddyTrick {

		/** The flower's bloom, overshooting as it opens and fading out late. */
		private static float bloom(float age) {
			// The overshoot can push the bloom above 1, so callers cap it with Math.min. The
			// second factor fades it out between 2.5 and 2.7.
			return Ease.outBack(Ease.seg(age, 1.05F, 1.4F), 1.4F)
					* (1 - Ease.seg(age, 2.5F, 2.7F));
		}

		@Override
		public float wobble(float age) {
			// A 5-degree sway at rate 10, phase 0 at 1.05, scaled by on().
			return 5 * on(age) * Ease.sin((age - 1.05F) * 10);
		}

		@Override
		public float glow(float age, float level) {
			// Unlike most tricks in this class, this glow scales with the level passed in. It
			// pulses between 0.6 and 1.0 of that level by |sin(13·age)|, above a floor of 0.12.
			return 0.12F + 0.88F * level * (0.6F + 0.4F * Math.abs(Ease.sin(age * 13)));
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			// Arms lift while he is on; the flower keeps spinning.
			float grow = on(state.age);
			// The two arms move by opposite amounts, so they lift symmetrically.
			parts.apply("right_arm").field_3674 -= 0.25F * grow;
			parts.apply("left_arm").field_3674 += 0.25F * grow;
			class_630 flower = parts.apply("flower");
			// The flower angle is assigned from elapsed time, 2 per unit of age from 1.05 and 0
			// before. It keeps turning after on() ends.
			flower.field_3675 = 2 * Math.max(0, state.age - 1.05F);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// Glints off his front and arms while he is on.
			float depth = scene.zoom();
			float quality = ArsenalStage.quality();
			float grow = on(age);
			// There is one random draw per call, so at most one glint per call. The chance scales
			// with step, quality and grow.
			if (grow > 0.1F
					&& stage.random.nextFloat() < step * 22 * quality * grow) {
				// About 60% of glints land on the front (z −3.3, x within ±3). The rest land at
				// the left or right side, x ±3.7. All are 8 to 16 units up.
				boolean whip = stage.random.nextFloat() < 0.6F;
				float side = stage.random.nextBoolean() ? 3.7F : -3.7F;
				glint(stage, spot(scene, stage, age, whip ? stage.spread(3) : side,
					8 + 8 * stage.random.nextFloat(), whip ? -3.3F
					: stage.spread(2.5F), 0), 0.3F, 0.09F * depth, WHITE,
					0xFFF0A0);
			}
			// Petal sparks rising off the flower while it blooms.
			float blooming = Math.min(1, bloom(age));
			// The crown point, 17 units up, is computed on every call because both the petal
			// sparks and the burst use it.
			float[] crown = spot(scene, stage, age, 0, 17, 0, 0);
			// Petal sparks stop at 2.5, where bloom begins to fade.
			if (blooming > 0.1F && age < 2.5F
					&& stage.random.nextFloat() < step * 10 * quality * blooming) {
				ArsenalStage.Bit petal = glint(stage, crown, 1, 0.06F * depth,
					stage.random.nextBoolean() ? 0xFFFFE066 : 0xFFFF9AC8, 0xFFE066);
				petal.vx = stage.spread(0.2F);
				petal.vy = 0.3F + 0.25F * stage.random.nextFloat();
				petal.vz = stage.spread(0.2F);
				petal.drag = 0.6F;
			}
			// A burst at the flower as it opens.
			if (Summoning.passed(stage, age, 1.3499999F))
				scene.burst(stage, crown, 8, 0xFFFF7FBF, 0.8F);
		}

		/** The flower glows while it blooms. */
		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// Capped at 1, then a wide pink light and a smaller warm core at the crown, both
			// scaled by bloom.
			float bloom = Math.min(1, bloom(age));
			if (bloom > 0.01F) {
				float scale = scene.near() * scene.zoom();
				float[] at = spot(scene, stage, age, 0, 17, 0, 0);
				stage.light(at[0], at[1], at[2], 0.32F * scale * bloom,
					BuddyScene.alpha(0xFFFF7FBF, 0.4F * bloom));
				stage.light(at[0], at[1], at[2], 0.12F * scale * bloom,
					BuddyScene.alpha(0xFFFFF0C0, 0.6F * bloom));
			}
		}
	}

	// ─── 5. SNOWMAN ──────────────────────────────────────────────────────────

	private static BuddyShape snowman() {
		// Some of these are plain RGB handed to shade, while coal carries an 0xFF alpha and is
		// returned directly.
		int snow = 0xF2F8FF, carrot = 0xFF8A2A, coal = 0xFF2A2A33,
			scarf = 0xE0507A, stick = 0x7A5232;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint rolled = (f, x, y, w, h, in) -> {
			// One grain value drives both the rare white flecks (above 0.97, not on the bottom)
			// and the base shading.
			float flake = BuddyShape.grain(x, y, f.ordinal() + 90);
			if (flake > 0.97F && f != BuddyShape.Face.BOTTOM) return WHITE;
			// The bottom is 0.08 darker. Side faces darken toward the bottom row by up to 0.07,
			// with no gradient on top faces or faces two rows or less tall.
			return BuddyShape.shade(snow, 0.95F + 0.06F * flake
					- (f == BuddyShape.Face.BOTTOM ? 0.08F : f == BuddyShape.Face.TOP || h <= 2
					? 0 : 0.07F * y / (h - 1)));
		};

		// The bottom tier: crossed boxes for a rounded look.
		BuddyShape.Paint sheen = (f, x, y, w, h, in) ->
			f != BuddyShape.Face.BOTTOM && BuddyShape.grain(x, y, f.ordinal() + 90) > 0.97F
				? 0xFFBFEFFF : 0; // the odd icy glint on the snow
		// Two crossed boxes, 9×7×7 and 7×7×9, plus a 7×1×7 slab on top, give the bottom tier a
		// rounded outline.
		shape.part("body", null, 0, 24, 0).box(-4.5F, -7, -3.5F, 9, 7, 7, rolled, sheen)
				.box(-3.5F, -7, -4.5F, 7, 7, 9, rolled, sheen)
				.box(-3.5F, -8, -3.5F, 7, 1, 7, rolled, sheen);
		// The middle tier, with two coal buttons.
		BuddyShape.Paint face = (f, x, y, w, h, in) ->
			f == BuddyShape.Face.FRONT && x == 2 && (y == 1 || y == 3)
				? coal : rolled.at(f, x, y, w, h, in);
		// The middle tier pivots at y −8, the top of the bottom tier's slab, and uses the same
		// crossing trick.
		shape.part("middle", "body", 0, -8, 0)
				.box(-3.5F, -5, -3, 7, 5, 6, rolled, sheen)
				.box(-2.5F, -5, -3.5F, 5, 5, 7, face, sheen);

		// The head: coal eyes and a coal smile.
		BuddyShape.Paint headPaint = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return rolled.at(f, x, y, w, h, in);
			int eye = BuddyBodies.eye(x, y, 1, 4, 1, 2, 2);
			// Inside the eye area, white texels are kept and every other eye texel is turned to
			// coal.
			if (eye != 0) return eye == WHITE ? WHITE : coal;
			if (y == 4 && (x == 0 || x == 6)) return 0xFFFFB0C0;
			// The smile texels (1,5), (5,5) and row 6 from column 2 to 4 form a U.
			if (y == 5 && (x == 1 || x == 5) || y == 6 && x >= 2 && x <= 4) return coal;
			return rolled.at(f, x, y, w, h, in);
		};
		shape.part("head", "middle", 0, -5, 0)
				.box(-3.5F, -7, -3.5F, 7, 7, 7, headPaint, sheen)
				.box(-2.5F, -8, -2.5F, 5, 1, 5, rolled, sheen);

		// The carrot.
		BuddyShape.Paint carrotPaint = (f, x, y, w, h, in) ->
			BuddyShape.shade(carrot, Math.floorMod(x + y, 2) == 0 ? 0.88F : 1);
		// The carrot is a 2×2×2 base with a 1×1×2 tip extending further forward, to z −3.5.
		shape.part("nose", "head", 0, -3.5F, -3.5F)
				.box(-1, -1, -1.5F, 2, 2, 2, carrotPaint)
				.box(-0.5F, -0.5F, -3.5F, 1, 1, 2, carrotPaint);

		// A striped scarf with a hanging end.
		BuddyShape.Paint scarfPaint = (f, x, y, w, h, in) ->
			BuddyShape.shade(Math.floorMod(x + (f == BuddyShape.Face.TOP ? y : 0), 3) == 0
					? 0xF4F0F0 : scarf, 0.96F + 0.06F * BuddyShape.grain(x, y, f.ordinal() + 91));
		shape.part("scarf", "middle", 0, -5, 0).box(-4, -1, -4, 8, 2, 8, scarfPaint);
		// The hanging end pivots at the scarf's front edge, z −4, offset two units to one side.
		shape.part("scarf_end", "scarf", 2, 1, -4, 0.15F, 0, -0.15F)
				.box(-1, 0, -0.5F, 2, 4, 1, scarfPaint);

		// Twiggy arms with little side twigs.
		BuddyShape.Paint twigPaint = (f, x, y, w, h, in) ->
			BuddyShape.shade(stick, 0.9F + 0.15F * BuddyShape.grain(x, y, f.ordinal() + 95));
		// Each arm is a 6-long stick with side twigs at 3 and 6. The left arm mirrors the right by
		// flipping the twig x offsets.
		shape.part("right_arm", "middle", -3.5F, -4, 0)
				.box(-0.5F, 0, -0.5F, 1, 6, 1, twigPaint)
				.box(-1.5F, 3, -0.5F, 1, 1, 1, twigPaint)
				.box(-1.5F, 6, -0.5F, 1, 1, 1, twigPaint)
				.box(0.5F, 6, -0.5F, 1, 1, 1, twigPaint);
		shape.part("left_arm", "middle", 3.5F, -4, 0)
				.box(-0.5F, 0, -0.5F, 1, 6, 1, twigPaint)
				.box(0.5F, 3, -0.5F, 1, 1, 1, twigPaint)
				.box(0.5F, 6, -0.5F, 1, 1, 1, twigPaint)
				.box(-1.5F, 6, -0.5F, 1, 1, 1, twigPaint);
		return shape;
	}

	/**
	 * He forms a snowball in his hand, winds up, throws it on an arc to a fixed point beside
	 * himself, and it bursts into shards and snow dust with a flash.
	 */
	static final class Snowman implements BuddyTrick {

		/** The ball forms, is thrown, and bursts. */
		private static final float FORM = 1.0999999F, RELEASE = 1.3499999F, BURST = 1.67F;

		/** Wind-up, throw, settle. */
		private static float wind(float age) {
			// The wind-up runs from 1.05 to 1.31, the throw from 1.31 to 1.41, and the settle from
			// 1.47 to 1.65. Between 1.41 and 1.47 the arm holds its forward pose.
			return Ease.inOutSine(Ease.seg(age, 1.05F, 1.31F));
		}

		private static float thrown(float age) {
			return Ease.outCubic(Ease.seg(age, 1.31F, 1.4099998F));
		}

		private static float settled(float age) {
			return Ease.inOutSine(Ease.seg(age, 1.4699999F, 1.65F));
		}

		private static float swing(float age, float rawSwing) {
			// These are nested blends from home to up by wind, toward forward by thrown, then back
			// to home by settled. With the eases at 1, 0 and 0, the result is −3.7. At 1, 1 and 0
			// it is −1.1. With all three at 1 it is home again.
			float up = -3.7F, forward = -1.1F, home = rawSwing;
			return Ease.mix(Ease.mix(Ease.mix(home, up, wind(age)), forward,
				thrown(age)), home, settled(age));
		}

		/** His throwing hand. */
		private float[] hand(BuddyScene scene, ArsenalStage stage, float age) {
			// The home angle comes from Buddy.arms. The hand lies on a circle of radius 6.5 units
			// around a shoulder point 12 units up at x −4. Taking Ease.cos and Ease.sin as cosine
			// and sine, drawn −3.7 gives a height of about 17.5 and z of about 3.4, raised behind
			// him.
			float right = -(float)Math.PI * Buddy.arms(age);
			float drawn = swing(age, right);
			return spot(scene, stage, age, -4,
				12 - 6.5F * Ease.cos(drawn), 6.5F * Ease.sin(drawn), twirl(age));
		}

		/** Where the ball bursts, just above and beside the creature. */
		private static float[] target(BuddyScene scene, ArsenalStage stage) {
			// The target uses the creature's pose at BURST, not the current age. That keeps the
			// arc's end, the shard burst and the flash at one fixed point during the whole flight.
			float[] at = Buddy.creature(BURST);
			float depth = scene.zoom();
			return scene.at(stage, at[0] - 0.65F * depth,
				scene.base(BURST) + scene.tall(BURST) + 0.18F * depth, at[2] - 0.3F * depth);
		}

		/** The snowball's position: in the hand until release, then on an arc
		 * to the target; null before it forms and after it bursts. */
		private float[] ball(BuddyScene scene, ArsenalStage stage, float age) {
			// Null before FORM and from BURST on. Every caller checks for null before using it.
			if (age < FORM || age >= BURST) return null;
			// Until RELEASE the ball rides the hand.
			if (age < RELEASE) return hand(scene, stage, age);
			// The flight start is the hand at RELEASE, recomputed on each call, so the arc begins
			// exactly where the hand let go.
			float[] from = hand(scene, stage, RELEASE);
			float[] to = target(scene, stage);
			float progress = Ease.seg(age, RELEASE, BURST);
			// A sine dome of height 0.25·zoom·near peaks at progress 0.5 and is added only to the
			// linear blend's height.
			float arc = 0.25F * scene.zoom() * scene.near() * Ease.sin(progress * (float)Math.PI);
			return new float[] {
				Ease.mix(from[0], to[0], progress),
				Ease.mix(from[1], to[1], progress) + arc,
				Ease.mix(from[2], to[2], progress)
			};
		}

		@Override
		public float twirl(float age) {
			// A turn on the wind-up, then a turn the other way for the throw.
			return 20 * wind(age) * (1 - thrown(age))
				- 12 * thrown(age) * (1 - settled(age));
		}

		@Override
		public float lift() {
			return 0.45F;
		}

		@Override
		public float glow(float age, float level) {
			// Ranges from 0.5 at level 0 to 0.8 at level 1.
			return 0.5F + 0.3F * level;
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			class_630 arm = parts.apply("right_arm");
			class_630 other = parts.apply("left_arm");
			// The arm's current angle is passed in as home, so the swing blends away from and back
			// to whatever pose the model already set. The added amount follows the cosine of the
			// new angle. The left arm gets the mirrored amount based on its own angle.
			arm.field_3654 = swing(state.age, arm.field_3654);
			float lift = arm.field_3654;
			arm.field_3674 += 0.4F * Ease.cos(lift);
			other.field_3674 -= 0.4F * Ease.cos(other.field_3654);
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			// The held item shifts aside while he throws.
			float[] at = scene.held(age);
			// The held item shifts along x between 1.05 and 1.75, scaled by zoom and by element 3
			// of Buddy.creature.
			at[0] += 0.08F * scene.zoom() * Buddy.creature(age)[3]
					* Ease.window(age, 1.05F, 1.1999999F, 1.6F, 1.75F);
			return at;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			float depth = scene.zoom();
			// A small puff of 4 at the hand as the ball forms.
			if (Summoning.passed(stage, age, FORM))
				scene.burst(stage, hand(scene, stage, age), 4, 0xFFE0F4FF, 0.4F);

			// Snow flecks trailing off the ball in flight.
			float[] at = ball(scene, stage, age);
			// Flecks trail only in flight, after RELEASE. There is one roll per call, with the
			// chance scaled by step and quality.
			if (at != null && age > RELEASE
					&& stage.random.nextFloat() < step * 30 * ArsenalStage.quality()) {
				ArsenalStage.Bit fleck = glint(stage, at, 0.4F, 0.05F * depth, WHITE,
					0xBFEFFF);
				fleck.vy = -0.1F;
				fleck.drag = 1;
			}
			// On the call that crosses BURST, many(18) shards and then many(5) dust puffs start at
			// the target.
			if (Summoning.passed(stage, age, BURST)) {
				float[] to = target(scene, stage);
				for (int i = 0; i < stage.many(18); i++) {
					// Every third shard is pale blue and the rest white. Lifetimes run from 0.9 to
					// 1.4.
					ArsenalStage.Bit shard = glint(stage, to, 0.9F + 0.5F * stage.random.nextFloat(),
						0.07F * depth, i % 3 == 0 ? 0xFFCFEFFF : WHITE, 0xBFEFFF);
					float[] side = stage.direction();
					shard.vx = side[0] * 0.75F;
					shard.vy = side[1] * 0.75F + 0.2F;
					shard.vz = side[2] * 0.75F;
					shard.gravity = -0.8F;
					shard.drag = 1.3F;
					shard.spin = stage.spread(4);
				}
				// And a small cloud of snow dust.
				for (int i = 0; i < stage.many(5); i++) {
					// The puffs start within ±0.05 of the target in x and z, so the cloud does not
					// begin as a single point.
					ArsenalStage.Bit puff = stage.add(12, to[0] + stage.camX + stage.spread(0.05F),
						to[1] + stage.camY, to[2] + stage.camZ + stage.spread(0.05F));
					float[] side = stage.direction();
					puff.vx = side[0] * 0.4F;
					puff.vy = side[1] * 0.4F;
					puff.vz = side[2] * 0.4F;
					puff.drag = 2;
					puff.look(0.5F, 0.1F * depth, 0.2F * depth, 0xE0FFFFFF, 0xE0F4FF);
				}
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float scale = scene.near() * scene.zoom();

			// The snowball, a small spinning snow block.
			float[] at = ball(scene, stage, age);
			if (at != null) {
				// The ball grows in from FORM over about 0.12 with a 1.6 overshoot, so it pops
				// larger before settling to size.
				float pop = Ease.outBack(Ease.seg(age, FORM, 1.2199999F), 1.6F);
				// The two angles advance at different rates, 520 and 370 times age, so the block
				// tumbles instead of turning on one axis.
				stage.meshBlock(class_2246.field_10491.method_9564(), at[0], at[1], at[2],
					0.1F * scale * pop, age * 520, age * 370, 0,
					0xFFFFFF, 1, 0xF000F0);
				stage.light(at[0], at[1], at[2], 0.1F * scale * pop,
					BuddyScene.alpha(WHITE, 0.3F));
			}

			// A flash where it bursts.
			float flash = Ease.flash(age, BURST, 1, 0.3F);
			if (flash > 0.01F) {
				float[] to = target(scene, stage);
				stage.light(to[0], to[1], to[2], 0.55F * scale * flash,
					BuddyScene.alpha(0xFFE0F4FF, 0.65F * flash));
			}
		}

	}

	// ─── 6. PUFFER ───────────────────────────────────────────────────────────

	/** Spikes that stand out while she puffs: x, y, z, roll, direction. */
	private static final float[][] SPIKES = {
		{-2, -5.5F, -1, 0, 0}, {2, -5.5F, -1, 0, 0},
		{-2, 5.5F, 0, 0, 1}, {2, 5.5F, 0, 0, 1},
		{-5.5F, -2, -1, 0, 2}, {-5.5F, 2, 1, 0, 2},
		{5.5F, -2, -1, 0, 3}, {5.5F, 2, 1, 0, 3},
		{-4.5F, -4.5F, 0, -0.785F, 0}, {4.5F, -4.5F, 0, 0.785F, 0},
		{-4.5F, 4.5F, 0, 0.785F, 1}, {4.5F, 4.5F, 0, -0.785F, 1},
		{-3.5F, 3, -4, 0, 4}, {3.5F, 3, -4, 0, 4},
		{-2, -1, 4, 0, 5}, {2, -1, 4, 0, 5}
	};

	private static BuddyShape puffer() {
		// The skin colours are RGB for shade. The flat fin, spike and lip colours below carry
		// their own alpha.
		int yellow = 0xFFD84A, coral = 0xC08A30;
		BuddyShape shape = new BuddyShape();
		// Yellow skin with darker flecks and a pale belly.
		BuddyShape.Paint panels = (f, x, y, w, h, in) -> {
			// The whole bottom face is a flat pale belly at 0.95 and skips the flecks and the
			// gradient.
			if (f == BuddyShape.Face.BOTTOM) return BuddyShape.shade(0xFFF4C8, 0.95F); // belly
			// Grain is sampled at stretched coordinates, (x·3, y·5), so the coral flecks above
			// 0.85 scatter unevenly. The front is excluded, which keeps the face clear.
			boolean rib = f != BuddyShape.Face.FRONT
				&& BuddyShape.grain(x * 3, y * 5, f.ordinal() + 86) > 0.85F;
			return rib
					? BuddyShape.shade(coral, 1)
					: BuddyShape.shade(yellow, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 87)
							- (f == BuddyShape.Face.TOP || h <= 2 ? 0 : 0.1F * y / (h - 1)));
		};
		BuddyShape.Paint face = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return panels.at(f, x, y, w, h, in);
			if (in) {
				// With in set, (1,2), (2,3), (1,4) and (7,2), (6,3), (7,4) draw two squeezed eyes
				// pointing inward, with coral cheeks at row 5.
				if (x == 1 && (y == 2 || y == 4) || x == 2 && y == 3
						|| x == 7 && (y == 2 || y == 4) || x == 6 && y == 3)
					return 0xFF1A1622; // squeezed eyes
				if (y == 5 && (x == 1 || x == 7)) return 0xFFFF7A6A;
			} else {
				// Otherwise the eyes are dark blocks whose top-left texels, (1,2) and (6,2), are
				// white, with peach cheeks at row 5.
				if (BuddyBodies.in(x, y, 1, 2, 2, 3) || BuddyBodies.in(x, y, 6, 2, 2, 3))
					return (x == 1 || x == 6) && y == 2 ? WHITE : 0xFF1A1622;
				if (y == 5 && (x == 1 || x == 7)) return 0xFFFFA890;
			}
			// The dark mouth texel (4,6) is ringed by lip texels at (3,6), (5,6), (4,5) and (4,7),
			// a small pucker.
			if (y == 6 && x == 4) return 0xFF8A3A2A; // mouth
			if (y == 6 && (x == 3 || x == 5) || (y == 5 || y == 7) && x == 4)
				return 0xFFFF9A6A; // lips
			// From row 5 down the face uses a paler base than the yellow above.
			return BuddyShape.shade(y >= 5 ? 0xFFF0B8 : yellow, 0.96F + 0.06F * BuddyShape.grain(x, y, 88));
		};
		// A round body: a cube with a slab on each side.
		shape.part("body", null, 0, 13, 0)
				.box(-4.5F, -4.5F, -4, 9, 9, 8, face)
				.box(-3.5F, -5.5F, -3, 7, 1, 6, panels)
				.box(-3.5F, 4.5F, -3, 7, 1, 6, panels)
				.box(-5.5F, -3.5F, -3, 1, 7, 6, panels)
				.box(4.5F, -3.5F, -3, 1, 7, 6, panels);
		// Fins: crest, side fins and tail.
		BuddyShape.Paint fin = (f, x, y, w, h, in) ->
			BuddyShape.shade(0xFFA040, (Math.floorMod(x + y, 2) == 0 ? 0.9F : 1)
					+ 0.05F * BuddyShape.grain(x, y, 89));
		// The crest pivots on the top slab at y −5.5, the fins on the side slabs at x ±5.5, and
		// the tail on the back face at z 4.
		shape.part("crest", "body", 0, -5.5F, 1.5F).box(-0.5F, -2, -1, 1, 2, 3, fin);
		shape.part("right_arm", "body", -5.5F, 0, -1).box(-1, 0, -1.5F, 1, 3, 3, fin);
		shape.part("left_arm", "body", 5.5F, 0, -1).box(0, 0, -1.5F, 1, 3, 3, fin);
		shape.part("tail", "body", 0, 1, 4).box(-0.5F, -2, 0, 1, 4, 2, fin)
				.box(-0.5F, -3, 2, 1, 6, 1, fin);
		// A pale quill colour with a per-face grain seed, shared by all spikes.
		BuddyShape.Paint spike = (f, x, y, w, h, in) ->
			BuddyShape.shade(0xFFF0C8, 0.92F + 0.10F * BuddyShape.grain(x, y, f.ordinal() + 90));
		// Each SPIKES row gives a pivot on the body (x, y, z), a roll applied as the last angle,
		// and a direction code. Parts are named spike0 up to spike15, and Puffer.animate looks
		// them up by those names with the same loop bounds.
		for (int i = 0; i < SPIKES.length; i++) {
			float[] s = SPIKES[i];
			BuddyShape.Part quill = shape.part("spike" + i, "body", s[0], s[1], s[2], 0, 0, s[3]);
			// The code is cast from float to int. Codes 0 to 4 each extend a 2-long box from the
			// pivot in their own direction, and any other code extends it backward.
			switch ((int)s[4]) {
				case 0 -> quill.box(-0.5F, -2, -0.5F, 1, 2, 1, spike); // up
				case 1 -> quill.box(-0.5F, 0, -0.5F, 1, 2, 1, spike); // down
				case 2 -> quill.box(-2, -0.5F, -0.5F, 2, 1, 1, spike); // left
				case 3 -> quill.box(0, -0.5F, -0.5F, 2, 1, 1, spike); // right
				case 4 -> quill.box(-0.5F, -0.5F, -2, 1, 1, 2, spike); // forward
				default -> quill.box(-0.5F, -0.5F, 0, 1, 1, 2, spike); // back
			}
		}
		return shape;
	}

	/**
	 * She puffs up at 1.13 to half again her size with spikes out, then lets the air out from
	 * 1.51, blowing bubbles throughout and a cloud of them at the end.
	 */
	static final class Puffer implements BuddyTrick {

		/** She puffs up, then lets the air out. */
		private static final float PUFF = 1.13F, FLAT = 1.51F;

		/** How puffed up she is, overshooting on the way up. */
		private static float puffed(float age) {
			// An overshoot of 2.2 on the way up pushes the value above 1. This is why animate
			// clamps the spike spread to 1.2 and draw caps the fill at 1. The second factor
			// deflates her between FLAT and 1.69.
			return Ease.outBack(Ease.seg(age, PUFF, 1.29F), 2.2F)
					* (1 - Ease.inOutSine(Ease.seg(age, FLAT, 1.69F)));
		}

		/** Her mouth, scaled with her swell. */
		private static float[] mouth(BuddyScene scene, ArsenalStage stage, float age,
				float back) {
			// Both the height and the depth are multiplied by back, the current swell, so the
			// mouth stays on her face as she grows.
			return spot(scene, stage, age, 0, 9.5F * back, -4.5F * back, 0);
		}

		/** Her size: the puff, with a little quiver. */
		@Override
		public float swell(float age) {
			float breath = puffed(age);
			// At breath 1 her size is 1.5 with a quiver of ±0.03 at rate 31. At rest it is 1.
			return 1 + 0.5F * breath + 0.03F * breath * Ease.sin(age * 31);
		}

		/**
		 * The bob is lowered by 0.213125 per unit of extra swell. At swell 1.5 that is about
		 * 0.107, bringing the 0.12 base down to about 0.013 plus the ±0.035 bob.
		 */
		@Override
		public float floating(float age) {
			// A gentle bob, lowered as she swells.
			return 0.12F + 0.035F * Ease.sin(age * 3.2F)
					- 0.213125F * (swell(age) - 1);
		}

		@Override
		public boolean otherFace(float age) {
			// The alternate face shows while puffed is above 0.35, so it follows both the puff and
			// the deflation.
			return puffed(age) > 0.35F;
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			state.wag = 0.5F;
			// The arms sway between 0.1 and 0.34 at rate 7. The wag is fixed at 0.5.
			state.arms = 0.22F + 0.12F * Ease.sin(age * 7);
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			float breath = puffed(state.age);

			// The spikes show and grow while she is puffed.
			float spread = Ease.clamp((breath - 0.15F) / 0.6F, 0, 1.2F);
			// The spike spread is 0 until breath reaches 0.15, 1 at 0.75, and capped at 1.2 from
			// about 0.87. For example, breath 0.45 gives 0.5.
			for (int i = 0; i < SPIKES.length; i++) {
				class_630 quill = parts.apply("spike" + i);
				// Spikes are hidden whenever the spread is 0.02 or below, so none show at rest.
				quill.field_3665 = spread > 0.02F;
				// Each spike's phase is offset by its index, so the quills do not pulse together.
				// All three scale fields get the same value, keeping their proportions.
				float jiggle = spread * (0.9F + 0.1F * Ease.sin(state.age * 30 + i));
				quill.field_37938 = jiggle;
				quill.field_37939 = jiggle;
				quill.field_37940 = jiggle;
			}
			// Fins flap, faster when puffed.
			float slap = (0.25F + 0.35F * breath) * Ease.sin(state.age * 26);
			// The fin flap amplitude grows from 0.25 to 0.6 with breath. The two fins take
			// opposite signs.
			parts.apply("right_arm").field_3674 += slap;
			parts.apply("left_arm").field_3674 -= slap;
			// The crest stands up.
			parts.apply("crest").field_37939 = 1 + 0.4F * breath;
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			// The held item rises with the puff, scaled by zoom and by element 3 of
			// Buddy.creature. Only the height component changes.
			float[] at = scene.held(age);
			// The held item rises with her puff.
			at[1] += 0.22F * scene.zoom() * Buddy.creature(age)[3] * puffed(age);
			return at;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// Bubbles from her mouth, more while she is on.
			float depth = scene.zoom();
			float swell = swell(age);
			// Bubbles come more often, 16 instead of 3, between 1.05 and 1.75. None come from 2.5
			// on. There is one roll per call.
			boolean under = age > 1.05F && age < 1.75F;
			if (age < 2.5F && stage.random.nextFloat()
					< step * (under ? 16 : 3) * ArsenalStage.quality())
				bubble(stage, mouth(scene, stage, age, swell), depth,
					0.6F + 0.3F * stage.random.nextFloat(), 0);

			// A burst as she puffs up.
			if (Summoning.passed(stage, age, PUFF))
				scene.burst(stage, spot(scene, stage, age, 0, 11 * swell, 0, 0),
					10, 0xFFBFF4FF, 1.1F);
			// A cloud of bubbles as the air goes out.
			if (Summoning.passed(stage, age, FLAT)) {
				// The cloud starts at the mouth, scaled by the current swell.
				float[] at = mouth(scene, stage, age, swell);
				for (int i = 0; i < stage.many(10); i++) {
					ArsenalStage.Bit pop = bubble(stage, at, depth,
						0.3F + 0.4F * stage.random.nextFloat(),
						0.6F + 0.6F * stage.random.nextFloat());
					// Each bubble in the cloud is pushed against the stage's ahead vector by 0.8,
					// on top of its own random drift.
					pop.vx += (float)-stage.aheadX * 0.8F;
					pop.vz += (float)-stage.aheadZ * 0.8F;
				}
			}
		}

		/** One bubble, growing as it rises. */
		private static ArsenalStage.Bit bubble(ArsenalStage stage, float[] from,
				float depth, float rise, float side) {
			// Every bubble starts at 0.05·depth and grows toward sizeTo, 0.08·depth.
			ArsenalStage.Bit pearl = glint(stage, from, 0.9F, 0.05F * depth,
				0xFFE8FBFF, 0x7FD8FF);
			pearl.sizeTo = 0.08F * depth;
			// With side 0, the regular bubbles get no sideways spread and only rise. The cloud
			// passes a side of 0.6 to 1.2.
			pearl.vx = stage.spread(side * 0.4F);
			pearl.vy = rise;
			pearl.vz = stage.spread(side * 0.4F);
			pearl.drag = 0.6F;
			return pearl;
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// A warm glow inside her while she is puffed.
			float fill = Math.min(1, puffed(age));
			// Capped at 1 so the overshoot in puffed cannot enlarge the light beyond its nominal
			// size.
			if (fill > 0.01F) {
				float scale = scene.near() * scene.zoom();
				// The glow sits at her centre, 11 units up scaled by swell, the same point as the
				// puff burst.
				float[] at = spot(scene, stage, age, 0, 11 * swell(age), 0, 0);
				stage.light(at[0], at[1], at[2], 0.55F * scale * fill,
					BuddyScene.alpha(0xFFFFE07A, 0.22F * fill));
			}
		}

	}

	// ─── 7. CRAB ─────────────────────────────────────────────────────────────

	private static BuddyShape crab() {
		// shell is RGB for shade, and arm is the pale colour of the pincer tips.
		int shell = 0xE8553A, arm = 0xFFC8A0;
		BuddyShape shape = new BuddyShape();
		// Red shell with lighter blotches.
		BuddyShape.Paint plate = (f, x, y, w, h, in) -> {
			// Blotches come from grain at stretched coordinates, (x·3, y·5), above 0.88, and never
			// on the bottom face.
			if (f != BuddyShape.Face.BOTTOM
					&& BuddyShape.grain(x * 3, y * 5, f.ordinal() + 92) > 0.88F)
				return BuddyShape.shade(0xFF9A70, 1);
			// The bottom is 0.15 darker, and side faces darken toward their bottom row by up to
			// 0.1.
			return BuddyShape.shade(shell, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 93)
					- (f == BuddyShape.Face.BOTTOM ? 0.15F
					: f == BuddyShape.Face.TOP || h <= 2 ? 0
					: 0.1F * y / (h - 1)));
		};

		// Six legs, three a side, splayed outward.
		BuddyShape.Paint leg = BuddyShape.fur(0xD0482E);
		// Three legs per side at z −1.5, 0.5 and 2.5, front to back.
		float[] fore = {-1.5F, 0.5F, 2.5F};
		// The first pair uses the same names as the other buddies' legs. All six names also appear
		// in Crab.LEGS, which animate loops over.
		String[] right = {"right_leg", "leg_r1", "leg_r2"};
		String[] left = {"left_leg", "leg_l1", "leg_l2"};
		for (int i = 0; i < 3; i++) {
			// The splay grows from 0.35 to 0.51 front to back. The left legs take the negated
			// angle.
			float splay = 0.35F + 0.08F * i;
			shape.part(right[i], null, -4.5F, 21, fore[i], 0, 0, splay)
					.box(-0.5F, 0, -0.5F, 1, 3, 1, leg);
			shape.part(left[i], null, 4.5F, 21, fore[i], 0, 0, -splay)
					.box(-0.5F, 0, -0.5F, 1, 3, 1, leg);
		}

		// The wide shell, with a smile and cheeks on the front.
		BuddyShape.Paint face = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return plate.at(f, x, y, w, h, in);
			// The texels (3,2), (6,2), (4,3) and (5,3) form a smile, with cheeks at columns 1 and
			// 8 of the 10-wide front.
			if (y == 3 && (x == 4 || x == 5) || (y == 2 && (x == 3 || x == 6)))
				return 0xFF6A1A10; // smile
			if (y == 2 && (x == 1 || x == 8)) return 0xFFFFB0B8; // cheeks
			// From row 1 down the front uses a lighter coral than the shell colour above it.
			return BuddyShape.shade(y >= 1 ? 0xFF8A62 : shell, 0.96F + 0.06F * BuddyShape.grain(x, y, 94));
		};
		shape.part("body", null, 0, 21, 0)
				.box(-5, -5, -3.5F, 10, 5, 7, face)
				.box(-4, -6, -2.5F, 8, 1, 5, plate);

		// Eyes on stalks.
		BuddyShape.Paint stalk = BuddyShape.fur(0xD0482E);
		// Two 1×3×1 stalks rise from the head pivot, with 3×3×3 eyeballs on top. The two eyeballs
		// get their pupils at different columns, 1 and 0.
		shape.part("head", "body", 0, -6, -1.5F)
				.box(-3, -3, -0.5F, 1, 3, 1, stalk)
				.box(2, -3, -0.5F, 1, 3, 1, stalk)
				.box(-4, -6, -1.5F, 3, 3, 3, eyeball(1))
				.box(1, -6, -1.5F, 3, 3, 3, eyeball(0));

		// Arms ending in pale-tipped pincers.
		BuddyShape.Paint armPaint = (f, x, y, w, h, in) ->
			BuddyShape.shade(shell, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 96));
		// The last row of every face except the top takes the pale pincer colour.
		BuddyShape.Paint claw = (f, x, y, w, h, in) ->
			y >= h - 1 && f != BuddyShape.Face.TOP ? BuddyShape.shade(arm, 1)
				: armPaint.at(f, x, y, w, h, in);
		// Each arm is an upper segment, a wider middle segment and a fixed lower jaw, with the
		// fixed jaw starting at y 6.
		shape.part("right_arm", "body", -5, -3, -1)
				.box(-2, 0, -1, 2, 3, 2, armPaint)
				.box(-3, 3, -1.5F, 4, 3, 3, armPaint)
				.box(-3, 6, -1, 2, 3, 2, claw);
		// The moving jaw pivots at y 6, the top of the fixed jaw, so the angle set in animate
		// opens it against the fixed jaw.
		shape.part("claw_r", "right_arm", 0, 6, 0)
				.box(-1, 0, -1, 2, 3, 2, claw);
		shape.part("left_arm", "body", 5, -3, -1)
				.box(0, 0, -1, 2, 3, 2, armPaint)
				.box(-1, 3, -1.5F, 4, 3, 3, armPaint)
				.box(1, 6, -1, 2, 3, 2, claw);
		shape.part("claw_l", "left_arm", 0, 6, 0)
				.box(-1, 0, -1, 2, 3, 2, claw);
		return shape;
	}

	/** A stalk eyeball, its pupil starting at the given column. */
	private static BuddyShape.Paint eyeball(int pupilX) {
		// The pupil is a 2×2 block from the given column, tested with BuddyBodies.in, with a white
		// texel at its top-left. The rest is cream, darker on the bottom face.
		return (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT && BuddyBodies.in(x, y, pupilX, 1, 2, 2))
				return x == pupilX && y == 1 ? WHITE : 0xFF1A1622;
			return BuddyShape.shade(0xFFFAF0, f == BuddyShape.Face.BOTTOM ? 0.85F : 0.98F);
		};
	}

	/**
	 * She steps sideways out and back while drawn at an offset, her claws clack and then snap, and
	 * the held item spins at the end.
	 */
	static final class Crab implements BuddyTrick {

		/**
		 * These must match the leg part names set in crab(), because animate looks each one up.
		 */
		private static final String[] LEGS =
				{"right_leg", "leg_r1", "leg_r2", "left_leg", "leg_l1", "leg_l2"};

		private static float stepping(float age) {
			return Ease.seg(age, 1.17F, 1.55F);
		}

		/** Her sideways step, out one way and back. */
		private static float scuttle(float age) {
			float hop = stepping(age);
			// One full sine cycle over the stepping stretch. For example, hop 0.25 gives
			// 0.11·sin(π/2) = 0.11, and hop 0.75 gives −0.11. Outside 0 to 1 the result is forced
			// to 0, so the offset ends exactly at rest.
			return hop <= 0 || hop >= 1 ? 0 : 0.11F * (float)Math.sin(2 * Math.PI * hop);
		}

		private static float walking(float age) {
			return Ease.window(age, 1.15F, 1.2099999F, 1.49F, 1.5699999F);
		}

		/** The claws clack, then snap shut once at the end. */
		private static float clack(float age) {
			// The first term is a raised-cosine pulse train at 6.5 cycles per unit of age, gated
			// by a window. It is 0, claws shut, where age − 1.05 is a multiple of 1/6.5, and 1
			// halfway between. The second window is a single snap from 1.61 to 1.74.
			return Math.max(
				Ease.window(age, 1.05F, 1.0999999F, 1.55F, 1.63F)
					* (0.5F - 0.5F * Ease.cos((age - 1.05F) * 2 * (float)Math.PI * 6.5F)),
				Ease.window(age, 1.61F, 1.67F, 1.71F, 1.74F));
		}

		@Override
		public float wobble(float age) {
			// The sway peaks with the cosine at the start, middle and end of each step, scaled by
			// walking.
			return 7 * walking(age) * Ease.cos(2 * (float)Math.PI * stepping(age));
		}

		/** While she steps, only her offset copy is drawn. */
		@Override
		public float solid(float age) {
			// The ghost flag is set only during draw's scene.body call. That call gets 1, while
			// any other call at the same age gets 0 whenever the step offset is non-zero, matching
			// the Javadoc.
			return ghost || Math.abs(scuttle(age)) < 0.0001F ? 1 : 0;
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			float age = state.age;
			float click = clack(age);
			// The moving jaws are assigned, not added, and take opposite signs. At click 1 they
			// reach ±0.7.
			parts.apply("claw_r").field_3674 = -0.7F * click;
			parts.apply("claw_l").field_3674 = 0.7F * click;
			// Keep the arms raised.
			for (String name : new String[] {"right_arm", "left_arm"}) {
				class_630 limb = parts.apply(name);
				// Math.min keeps the arm angle at −0.9 or further, so the arms stay raised
				// whatever pose came before.
				limb.field_3654 = Math.min(limb.field_3654, -0.9F);
			}
			float walk = walking(age);
			// Each leg's phase advances by 1.7 per index, giving a ripple along the six legs at
			// rate 45.
			for (int i = 0; i < LEGS.length; i++)
				parts.apply(LEGS[i]).field_3674 += 0.3F * walk * Ease.sin(age * 45 + i * 1.7F);
			parts.apply("head").field_3674 += 0.1F * walk * Ease.sin(age * 25);
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			// The held item is hidden outside 1.05 to 1.75.
			if (age < 1.05F || age >= 1.75F) return null;
			float[] at = scene.held(age);
			// The same scuttle offset times zoom as draw's ride, so the item moves with the offset
			// body.
			at[0] += scuttle(age) * scene.zoom(); // moves with her step
			return at;
		}

		/** A spin of the held item at the end. */
		@Override
		public float[] toolTurn(float age) {
			// The array's second value, the spin, goes from 0 to 360 between 1.72 and 1.85. The
			// other three values are fixed.
			if (age < 1.72F) return null;
			return new float[] {0, 360 * Ease.outCubic(Ease.seg(age, 1.72F, 1.85F)), -45, 1};
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			float depth = scene.zoom();
			float quality = ArsenalStage.quality();
			float[] at = Buddy.creature(age);

			float hop = scuttle(age);
			// The sand and the claw sparks are shifted by the same step offset as the drawn body.
			float reach = hop * depth;

			// Sand kicked up at her feet while she walks.
			float march = walking(age);
			// There is one roll per call for a single kind-3 sand chip, with the chance scaled by
			// step, quality and march.
			if (march > 0.1F
					&& stage.random.nextFloat() < step * 26 * quality * march) {
				// The chip starts just above the base at her stepped position, within ±0.15·depth
				// in x and ±0.1·depth in z.
				float[] foot = scene.at(stage, at[0] + reach + stage.spread(0.15F * depth),
					scene.base(age) + 0.02F, at[2] + stage.spread(0.1F * depth));
				ArsenalStage.Bit chip = stage.add(3, foot[0] + stage.camX,
					foot[1] + stage.camY, foot[2] + stage.camZ);
				chip.vx = stage.spread(0.4F);
				chip.vy = 0.5F + 0.4F * stage.random.nextFloat();
				chip.vz = stage.spread(0.4F);
				chip.gravity = -6;
				chip.drag = 0.5F;
				chip.look(0.45F, 0.035F * depth, 0.02F * depth, 0xFFE8D29A, 0xD8C080);
			}
			// Sand debris.
			if (march > 0.1F
					&& stage.random.nextFloat() < step * 5 * quality) {
				// A second, rarer roll adds a single debris piece at the stepped base, passing a
				// fixed block state.
				float[] dust = scene.at(stage, at[0] + reach, scene.base(age), at[2]);
				stage.debris(dust[0] + stage.camX, dust[1] + stage.camY, dust[2] + stage.camZ,
					1, class_2246.field_10102.method_9564(), 1.4F, 0.07F * depth, 0.08F * depth);
			}
			// Sparks at both claws on three clacks.
			for (int i = 1; i <= 3; i++) {
				// The clack times 1.05 + i/6.5 for i = 1 to 3 fall where the clack pulse is 0, so
				// the sparks come as the claws close.
				if (!Summoning.passed(stage, age, 1.05F + i / 6.5F)) continue;
				float unit = scene.tall(age) / 22F;
				for (int side = -1; side <= 1; side += 2) {
					// One spark at each claw, 9 units either side and 14 up, one unit forward of
					// her centre.
					glint(stage, scene.at(stage, at[0] + reach + side * 9 * unit,
						scene.base(age) + 14 * unit, at[2] - unit),
						0.25F, 0.07F * depth, WHITE, 0xFF6A4A);
				}
			}
			// A burst at the held item as it spins.
			if (Summoning.passed(stage, age, 1.73F)) {
				// The burst at 1.73 comes just after toolTurn starts the spin at 1.72. It uses the
				// scene's colour.
				float[] grip = scene.held(age);
				scene.burst(stage, scene.at(stage, grip[0], grip[1], grip[2]),
					6, scene.colour(), 0.7F);
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// Draws her body at the step offset; the flag keeps that copy solid.
			float ride = scuttle(age) * scene.zoom();
			// No offset copy is drawn while the step offset is effectively 0, because solid
			// already returns 1 then.
			if (Math.abs(ride) >= 0.0001F) {
				ghost = true;
				try {
					scene.body(stage, age, ride, 0, 0, 1);
				} finally {
					// The finally block clears the flag even if scene.body throws, so later calls
					// are not stuck solid.
					ghost = false;
				}
			}
		}

		/**
		 * Kept per instance. Each Crab from trick() has its own flag, set only around the body
		 * call in draw.
		 */
		private boolean ghost;
	}

	// ─── 8. SNAIL ────────────────────────────────────────────────────────────

	private static BuddyShape snail() {
		// The single RGB colour for the slug's skin.
		int shell = 0xA8E0C0;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint slug = BuddyShape.fur(shell);
		// The body part has no box and serves only as the pivot at 24 for the foot, head and
		// shell.
		shape.part("body", null, 0, 24, 0);
		// The foot, with a darker sole and a pale lower edge.
		BuddyShape.Paint sole = (f, x, y, w, h, in) -> f == BuddyShape.Face.BOTTOM
				? BuddyShape.shade(0x88C0A0, 1)
				: (f == BuddyShape.Face.TOP ? slug.at(f, x, y, w, h, in)
					: BuddyShape.shade(y == h - 1 ? 0xD8F4E4 : shell, 0.95F + 0.06F * BuddyShape.grain(x, y, 97)));
		// The foot is a 5×3×10 slab plus a 3×2×3 tail behind it at z 3, both using sole.
		shape.part("foot", "body", 0, 0, 1)
				.box(-2.5F, -3, -7, 5, 3, 10, sole)
				.box(-1.5F, -2, 3, 3, 2, 3, sole);

		// Face on the slug.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return slug.at(f, x, y, w, h, in);
			// With in set, the eyes are arches with top row 1 over columns 1–2 and 4–5, and the
			// mouth at (3,4) is pink.
			if (in) {
				if (arch(x, y, 1, 2, 1) || arch(x, y, 4, 2, 1)) return 0xFF1A1622;
				if (y == 4 && x == 3) return 0xFFFF7FA0;
			} else {
				// Otherwise the eyes come from BuddyBodies.eye and the mouth at (3,4) is dark
				// green. The cheeks below apply in both cases.
				int eye = BuddyBodies.eye(x, y, 1, 4, 1, 2, 2);
				if (eye != 0) return eye;
				if (y == 4 && x == 3) return 0xFF2E5A44;
			}
			if (y == 3 && (x == 0 || x == 6)) return 0xFFFFA8C0;
			return slug.at(f, x, y, w, h, in);
		};
		shape.part("head", "body", 0, -3, -4.5F).box(-3.5F, -6, -2.5F, 7, 6, 5, head);
		// Feelers with glowing tips.
		BuddyShape.Paint stalk = (f, x, y, w, h, in) ->
			x == 0 && y == 0 && f != BuddyShape.Face.BOTTOM
				? 0xFFF4E8FF : 0xFFC890FF;
		BuddyShape.Paint eye = BuddyShape.flat(0xFF8A5AD8);
		// Each feeler is a 1×4×1 slug-coloured stalk with a 2×2×2 tip that has a pale shine texel
		// and a flat purple second paint.
		shape.part("right_ear", "head", -1.5F, -6, -0.5F, 0, 0, -0.3F)
				.box(-0.5F, -4, -0.5F, 1, 4, 1, slug)
				.box(-1, -6, -1, 2, 2, 2, stalk, eye);
		shape.part("left_ear", "head", 1.5F, -6, -0.5F, 0, 0, 0.3F)
				.box(-0.5F, -4, -0.5F, 1, 4, 1, slug)
				.box(-1, -6, -1, 2, 2, 2, stalk, eye);

		// The amethyst shell with crystal nubs on top.
		BuddyShape.Paint shellPaint = (f, x, y, w, h, in) ->
			x == 0 && y == 0 && f != BuddyShape.Face.BOTTOM ? WHITE
				: BuddyShape.shade(0xD8B8FF, 0.92F + 0.1F * BuddyShape.grain(x, y, f.ordinal() + 98));
		BuddyShape.Paint spiralTip = BuddyShape.flat(0xFFC890FF);
		// The main 8×10×8 shell uses the amethyst pair, and four smaller nubs on top use the shine
		// paint with a flat purple second paint.
		shape.part("shell", "body", 0, -3, 1.5F)
				.box(-4, -10, -4, 8, 10, 8, amethyst(false), amethyst(true))
				.box(-3, -12, -2, 2, 2, 2, shellPaint, spiralTip)
				.box(-0.5F, -13, -0.5F, 2, 3, 2, shellPaint, spiralTip)
				.box(1.5F, -11.5F, 2, 2, 2, 2, shellPaint, spiralTip)
				.box(-3.5F, -11, 2.5F, 1, 1, 1, shellPaint, spiralTip);
		return shape;
	}

	/** Amethyst shell with flakes and seams, rings on the sides; the glow
	 * variant gives the same pattern in its own colours. */
	private static BuddyShape.Paint amethyst(boolean side) {
		return (f, x, y, w, h, in) -> {
			// ridge is set only on side faces, so the concentric rings appear only there.
			int ridge = 0;
			if (f == BuddyShape.Face.SIDE_A || f == BuddyShape.Face.SIDE_B) {
				// ring is the truncated Chebyshev distance from the face's centre. For an 8×10
				// face the centre is (3.5, 4.5), so (0,0) gives 4, which is even and therefore
				// ridged.
				int ring = (int)Math.max(Math.abs(x - (w - 1) / 2F), Math.abs(y - (h - 1) / 2F));
				ridge = Math.floorMod(ring, 2) == 0 ? 1 : 0;
			}
			// Flakes fall on every fourth diagonal and take priority over seams.
			boolean flake = Math.floorMod(x + y, 4) == 0;
			// Seams are ridges or the cross diagonals where x − y is a multiple of 5.
			boolean seam = !flake && (ridge != 0 || Math.floorMod(x - y, 5) == 0);
			// The glow variant returns fixed ARGB colours for the same pattern, without shading.
			if (side)
				return flake ? 0xFFD8B0FF : seam ? 0xFF3A2470 : 0xFF6A44B8;
			return BuddyShape.shade(flake ? 0xB890F0 : seam ? 0x6A44B0 : 0x8A5AD8, 0.95F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 99));
		};
	}

	/**
	 * He pulls his head into a glowing shell from about 1.08 to 1.67, shivers, shakes as he comes
	 * out, and the held item floats above the shell.
	 */
	static final class Snail implements BuddyTrick {

		/** How far he has pulled into his shell. */
		private static float hidden(float age) {
			return Ease.window(age, 1.0799999F, 1.23F, 1.55F, 1.67F);
		}

		/** The shell's glow. */
		private static float lit(float age) {
			return Ease.window(age, 1.13F, 1.3F, 1.65F, 1.95F);
		}

		@Override
		public float wobble(float age) {
			// The shiver, at rate 26, scales with hidden. The exit shake is an impulse at 1.6
			// multiplied by a rate-40 sine.
			return 3 * hidden(age) * Ease.sin(age * 26) // a shiver while hidden
				+ 6 * Ease.impulse(age, 1.5999999F, 1, 0.08F) * Ease.sin(age * 40); // a shake as he comes out
		}

		@Override
		public boolean otherFace(float age) {
			// The alternate face shows from 1.6 to 1.85, as he comes out.
			return age > 1.5999999F && age < 1.85F;
		}

		@Override
		public float glow(float age, float level) {
			// Glow is 0.15 at rest and, while lit, pulses between 0.85 and 1.0 at rate 14.
			return 0.15F + 0.85F * lit(age) * (0.85F + 0.15F * Ease.sin(age * 14));
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			float hide = hidden(state.age);
			// When hide is not positive, nothing is changed, so the head, feelers and foot keep
			// whatever pose they had.
			if (hide <= 0) return;
			// Pull the head back and shrink it into the shell.
			class_630 head = parts.apply("head");
			// The head moves by 5·hide and 1.5·hide along two axes, and its scale drops with
			// shrink.
			head.field_3655 += 5 * hide;
			head.field_3656 += 1.5F * hide;
			// At hide 1 the head is scaled to 0.25, and the feelers to 0.05 on one axis.
			float shrink = 1 - 0.75F * hide;
			head.field_37938 = shrink;
			head.field_37939 = shrink;
			head.field_37940 = shrink;
			// Feelers fold away.
			parts.apply("right_ear").field_37939 = 1 - 0.95F * hide;
			parts.apply("left_ear").field_37939 = 1 - 0.95F * hide;
			// The foot shortens.
			class_630 foot = parts.apply("foot");
			// The foot shortens by up to 45% on one axis and 15% on another.
			foot.field_37940 = 1 - 0.45F * hide;
			foot.field_37938 = 1 - 0.15F * hide;
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			// The held item is hidden from 1.75 on.
			if (age >= 1.75F) return null;
			// The held item floats above his shell, then eases back to the
			// usual grip.
			float[] crow = Buddy.creature(age);
			// One model unit is the height over 22, as in spot.
			float scale = scene.tall(age) / 22;
			float depth = scene.zoom();
			// The item floats 15.5 units up and 2 back, over the shell pivot at 1.5. It bobs at
			// rate 8 by lit, and element 3 of Buddy.creature scales an extra lift.
			float[] pos = {
				crow[0],
				scene.base(age) + 15.5F * scale + 0.14F * depth * crow[3]
					+ 0.012F * depth * lit(age) * Ease.sin(age * 8),
				crow[2] + 2 * scale
			};
			// From 1.63 to 1.75 the float point blends into the usual held position. Before that,
			// the float point is returned unchanged.
			float focus = Ease.inOutSine(Ease.seg(age, 1.63F, 1.75F));
			if (focus <= 0) return pos;
			float[] to = scene.held(age);
			return new float[] {
				Ease.mix(pos[0], to[0], focus),
				Ease.mix(pos[1], to[1], focus),
				Ease.mix(pos[2], to[2], focus)
			};
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			float depth = scene.zoom();
			// Motes drifting out around the shell while it glows.
			float lampLit = lit(age);
			// There is one roll per call for a mote, while lit is above 0.2.
			if (lampLit > 0.2F
					&& stage.random.nextFloat()
					< step * 26 * ArsenalStage.quality() * lampLit) {
				float[] out = stage.direction();
				// Motes start on a sphere of 7 units around (0, 8, 1.5), the shell's middle, and
				// drift outward along the same random direction with a small lift.
				float[] at = spot(scene, stage, age, out[0] * 7, 8 + out[1] * 7, 1.5F + out[2] * 7, 0);
				ArsenalStage.Bit mote = glint(stage, at, 0.45F, 0.08F * depth,
					stage.random.nextBoolean() ? WHITE : 0xFFD8B0FF, 0xC890FF);
				mote.vx = out[0] * 0.15F;
				mote.vy = out[1] * 0.15F + 0.1F;
				mote.vz = out[2] * 0.15F;
				mote.drag = 1;
			}
			// A burst above the shell as he comes out.
			if (Summoning.passed(stage, age, 1.6199999F))
				scene.burst(stage, spot(scene, stage, age, 0, 13, 1.5F, 0), 10, 0xFFC890FF, 0.9F);
		}

		/** The shell glows. */
		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float lampLit = lit(age);
			if (lampLit > 0.01F) {
				float scale = scene.near() * scene.zoom();
				// A purple light grows from 0.25 to 0.65 of the scale with lit, plus a fixed-size
				// white core whose alpha follows lit. Both sit at the shell's middle.
				float[] at = spot(scene, stage, age, 0, 8, 1.5F, 0);
				stage.light(at[0], at[1], at[2], (0.25F + 0.4F * lampLit) * scale,
					BuddyScene.alpha(0xFFC890FF, 0.45F * lampLit));
				stage.light(at[0], at[1], at[2], 0.1F * scale,
					BuddyScene.alpha(WHITE, 0.5F * lampLit));
			}
		}
	}

	// ─── 9. OWL ──────────────────────────────────────────────────────────────

	private static BuddyShape owl() {
		// fur, disc and chest are RGB for shade, and brass carries its own alpha for the glasses.
		int fur = 0x9A6A42, disc = 0xE2C08E, chest = 0xF4E4C8, brass = 0xFFE8B040;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint feathers = BuddyShape.fur(fur);
		BuddyShape.Paint legs = BuddyShape.flat(0xFFE8A040);
		shape.part("right_leg", null, -1.8F, 22, 0).box(-1, 0, -2, 2, 2, 2, legs);
		shape.part("left_leg", null, 1.8F, 22, 0).box(-1, 0, -2, 2, 2, 2, legs);
		// The front keeps feathers on its edge columns. The rest is the pale chest with marks at
		// (2,2), (4,2), (2,5), (4,5), (3,3) and (3,6).
		shape.part("body", null, 0, 22, 0).box(-3.5F, -7, -3, 7, 7, 6,
			(f, x, y, w, h, in) -> {
				if (f != BuddyShape.Face.FRONT || x == 0 || x == w - 1)
					return feathers.at(f, x, y, w, h, in);
				// Pale chest with little darker marks.
				boolean mark = (y == 2 || y == 5) && (x == 2 || x == 4)
					|| (y == 3 || y == 6) && x == 3;
				return BuddyShape.shade(mark ? 0xB08A60 : chest,
					0.97F + 0.04F * BuddyShape.grain(x, y, 100));
			});
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return feathers.at(f, x, y, w, h, in);
			// Eye texels win, then the cheeks. After that, the edge columns and the two outer
			// texels at each end of the bottom row keep feathers, and the rest of the front is the
			// pale disc.
			int eye = BuddyBodies.eye(x, y, 1, 6, 1, 2, 2);
			if (eye != 0) return eye;
			if (y == 4 && (x == 1 || x == 7)) return 0xFFFFA8B8;
			// Pale facial disc.
			if (x == 0 || x == w - 1 || y == h - 1 && (x <= 1 || x >= w - 2))
				return feathers.at(f, x, y, w, h, in);
			return BuddyShape.shade(disc, 0.97F + 0.05F * BuddyShape.grain(x, y, 101));
		};
		shape.part("head", "body", 0, -7, -0.5F).box(-4.5F, -7, -4, 9, 7, 8, head);

		// The beak.
		shape.part("beak", "head", 0, -3, -4).box(-0.5F, -1, -1, 1, 2, 1, BuddyShape.flat(0xFFFFB040));

		// Round glasses: two rims on a bridge.
		BuddyShape.Paint sideFrame = (f, x, y, w, h, in) ->
			f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK ? 0
				: f == BuddyShape.Face.TOP || f == BuddyShape.Face.BOTTOM ? x % 5 == 1 || x % 5 == 2 ? brass : 0
				: y == 1 || y == 2 ? brass : 0;
		// Front and back faces draw the lens pattern. Rim texels are brass, except those on a
		// rim's left column (x % 5 == 0) or top row, which are bright, and lens texels are a faint
		// translucent white.
		BuddyShape.Paint frame = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT || f == BuddyShape.Face.BACK) {
				int kind = lens(x, y);
				// The rim, kind 1, gets its bright edge where x % 5 is 0 or y is 0. The lens, kind
				// 2, gets 0x30FFFFFF.
				return kind == 1 ? (x % 5 != 0 && y != 0 ? brass : 0xFFFFF0B0) :
					kind == 2 ? 0x30FFFFFF : 0; // rim with a bright edge, faint glass
			}
			return sideFrame.at(f, x, y, w, h, in);
		};
		// The glow variant lights only the front: the rims glow gold, and each lens has one white
		// glint at x % 5 == 2, row 1.
		BuddyShape.Paint lensPaint = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return 0;
			int kind = lens(x, y);
			return kind == 1 ? 0xFFFFE080 : kind == 2 && x % 5 == 2 && y == 1 ? WHITE : 0;
		};
		// The 9×4×1 box matches lens(): columns 0–3 and 5–8 are the two rims, and column 4 is the
		// bridge.
		shape.part("glasses", "head", 0, -5, -4)
			.box(-4.5F, -2, -0.5F, 9, 4, 1, frame, lensPaint);

		// Ear tufts.
		shape.part("right_ear", "head", -3.5F, -7, -1, 0, 0, -0.6F).box(-1, -2, -0.5F, 2, 2, 1, feathers);
		shape.part("left_ear", "head", 3.5F, -7, -1, 0, 0, 0.6F).box(-1, -2, -0.5F, 2, 2, 1, feathers);

		// A flat cap with a button on top, and a hanging end.
		BuddyShape.Paint capPaint = (f, x, y, w, h, in) ->
			BuddyShape.shade(0x2A2A3A, (f == BuddyShape.Face.TOP ? 1.1F : 0.95F)
					+ 0.06F * BuddyShape.grain(x, y, f.ordinal() + 102));
		// The cap is tilted by 0.1 and made of a 6×1×6 base with a wider 9×1×9 brim above it and a
		// 1-unit button on top.
		shape.part("cap", "head", 0, -7, 0, 0, 0, 0.1F)
			.box(-3, -1, -3, 6, 1, 6, capPaint)
			.box(-4.5F, -2, -4.5F, 9, 1, 9, capPaint)
			.box(-0.5F, -2.5F, -0.5F, 1, 1, 1, BuddyShape.flat(0xFFFFD040));
		// The hanging end pivots on the cap's front corner and is named scarf_end, the name
		// Owl.animate looks up.
		shape.part("scarf_end", "cap", 3.5F, -1.5F, -3.5F).box(-0.5F, 0, -0.5F, 1, 3, 1, BuddyShape.flat(0xFFFFD040));

		// Wings in profile.
		BuddyShape.Paint wing = (f, x, y, w, h, in) ->
			y >= h - 1 && f != BuddyShape.Face.TOP
				? BuddyShape.shade(0x6A4428, 1) : feathers.at(f, x, y, w, h, in); // feather tips darker
		// The bottom row of every face except the top is darker, for the feather tips.
		shape.part("right_arm", "body", -3.5F, -6, -0.5F).box(-1, 0, -2, 1, 5, 4, wing);
		shape.part("left_arm", "body", 3.5F, -6, -0.5F).box(0, 0, -2, 1, 5, 4, wing);
		shape.part("tail", "body", 0, -1, 3, 0.5F, 0, 0).box(-1.5F, -0.5F, 0, 3, 1, 2, BuddyShape.fur(0x6A4428));
		return shape;
	}

	/** The glasses front in pixels: 0 off it, 1 rim, 2 lens. Two rims with
	 * cut corners, and a bridge between them. */
	private static int lens(int x, int y) {
		// Column 4 is the bridge, drawn only at row 1.
		if (x == 4) return y == 1 ? 1 : 0; // the bridge
		// x % 5 maps columns 0–3 and 5–8 to stripes 0–3, so both rims share one pattern. Stripe 4
		// reaches here only beyond column 8.
		int stripe = x % 5;
		if (stripe > 3) return 0;
		// The four corner texels of each rim are left out, which rounds it.
		if ((stripe == 0 || stripe == 3) && (y == 0 || y == 3)) return 0; // rounded corners
		// Rim texels are stripes 0 and 3 and rows 0 and 3. Inside them, stripes 1–2 on rows 1–2
		// are lens. For example, (6,2) gives stripe 1 off the frame, so 2.
		boolean frame = stripe == 0 || stripe == 3 || y == 0 || y == 3;
		return frame ? 1 : 2;
	}

	/**
	 * A full head turn between 1.15 and 1.6 with the cap's end flying out, then sparkles and
	 * flashes off both lenses at 1.65.
	 */
	static final class Owl implements BuddyTrick {

		/** One full turn of the head. */
		private static float turned(float age) {
			return Ease.inOutSine(Ease.seg(age, 1.15F, 1.5999999F));
		}

		private static float glinting(float age) {
			// Glinting is the max of a full flash at 1.65 and a weaker one, strength 0.6, at 1.1.
			return Math.max(Ease.flash(age, 1.65F, 1, 0.28F), Ease.flash(age, 1.0999999F, 0.6F, 0.2F));
		}

		@Override
		public float glow(float age, float level) {
			return 0.2F + 0.8F * glinting(age);
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			float spin = turned(state.age);
			// Adding 2π at the end of the turn brings the head back to its starting angle, so
			// nothing jumps when the turn holds at 1.
			parts.apply("head").field_3675 += 2 * (float)Math.PI * spin;

			// The cap's hanging end flies out during the turn.
			float whip = Ease.sin((float)Math.PI * spin);
			// The sine of π·spin is 0 at the start and end of the turn and 1 halfway, so the end
			// flies out mid-turn and falls back.
			class_630 scarf = parts.apply("scarf_end");
			scarf.field_3674 -= 0.9F * whip;
			scarf.field_3654 += 0.5F * whip;
		}

		/** Sparkles off both lenses after the turn. */
		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// On the call that crosses 1.65, each lens gets many(3) stars. The first of each group
			// is white and the rest gold.
			if (Summoning.passed(stage, age, 1.65F)) {
				float depth = scene.zoom();
				for (int side = -1; side <= 1; side += 2) {
					// The lens points are 2.5 units either side, 14 up and 5.2 forward, not
					// turned, because spin is 0.
					float[] at = spot(scene, stage, age, side * 2.5F, 14, -5.2F, 0);
					for (int i = 0; i < stage.many(3); i++) {
						ArsenalStage.Bit star = glint(stage, at, 0.4F, 0.08F * depth,
							i == 0 ? WHITE : 0xFFFFE080, 0xFFE080);
						float[] out = stage.direction();
						star.vx = out[0] * 0.4F;
						star.vy = out[1] * 0.4F + 0.1F;
						star.vz = out[2] * 0.4F;
						star.drag = 2;
					}
				}
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// The two lenses flash.
			float spark = glinting(age);
			// Each lens gets a small white core and a wider gold halo, both skipped at 0.01 and
			// below.
			if (spark > 0.01F) {
				float scale = scene.near() * scene.zoom();
				for (int side = -1; side <= 1; side += 2) {
					float[] at = spot(scene, stage, age, side * 2.5F, 14, -5.2F, 0);
					stage.light(at[0], at[1], at[2], 0.14F * scale * spark,
						BuddyScene.alpha(WHITE, 0.9F * spark));
					stage.light(at[0], at[1], at[2], 0.3F * scale * spark,
						BuddyScene.alpha(0xFFFFE080, 0.35F * spark));
				}
			}
		}
	}

	// ─── 10. BAT ─────────────────────────────────────────────────────────────

	private static BuddyShape bat() {
		// Both colours are RGB. pale is the belly and face band.
		int fur = 0x5A4A7A, pale = 0x9A88C0;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint coat = BuddyShape.fur(fur);
		BuddyShape.Paint dark = BuddyShape.fur(0x3A2E50);
		shape.part("right_leg", null, -1.2F, 22, 0.5F).box(-0.5F, 0, -0.5F, 1, 2, 1, dark);
		shape.part("left_leg", null, 1.2F, 22, 0.5F).box(-0.5F, 0, -0.5F, 1, 2, 1, dark);
		shape.part("body", null, 0, 22, 0).box(-3, -6, -2.5F, 6, 6, 5, BuddyBodies.belly(fur, pale));

		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f != BuddyShape.Face.FRONT) return coat.at(f, x, y, w, h, in);
			// Eye texels win, then the nose, mouth, fangs and cheeks at fixed texels.
			int bead = BuddyBodies.eye(x, y, 1, 6, 1, 2, 2);
			if (bead != 0) return bead;
			if (y == 3 && x == 4) return 0xFFFF9AB8;                 // nose
			if (y == 4 && x >= 3 && x <= 5) return 0xFF2A1A30;       // mouth
			if (y == 5 && (x == 3 || x == 5)) return WHITE;          // fangs
			// The tongue texel at (4,5), between the fangs, shows only when in is set.
			if (in && y == 5 && x == 4) return 0xFFFF7FA0;
			if (y == 4 && (x == 1 || x == 7)) return 0xFFFFA8C8;     // cheeks
			// A pale band covers columns 1–7 of rows 0–4. The outer columns and lower rows keep
			// the darker fur.
			return BuddyShape.shade(x >= 1 && x <= 7 && y <= 4 ? pale : fur,
				0.96F + 0.06F * BuddyShape.grain(x, y, 103));
		};
		shape.part("head", "body", 0, -6, -0.5F).box(-4.5F, -6, -4, 9, 6, 7, head);

		// Tall pointed ears.
		BuddyShape.Paint earLeather = pointed(coat, 0xFFFFB0C8);
		// The same taper as the cat's ears on a taller 3×5 box, with a pink tip line.
		shape.part("right_ear", "head", -2.5F, -6, -0.5F, 0, 0, -0.3F)
				.box(-1.5F, -5, -0.5F, 3, 5, 1, earLeather);
		shape.part("left_ear", "head", 2.5F, -6, -0.5F, 0, 0, 0.3F)
				.box(-1.5F, -5, -0.5F, 3, 5, 1, earLeather);

		// Wings: darker finger struts with membrane between, scalloped at
		// the bottom edge.
		BuddyShape.Paint wing = (f, x, y, w, h, in) -> {
			// On every face except top and bottom, the bottom row is empty except at every third
			// column, which leaves points under the struts.
			if (f != BuddyShape.Face.TOP && f != BuddyShape.Face.BOTTOM
					&& y == h - 1 && Math.floorMod(x, 3) != 0) return 0;
			// Struts are every third column, darker. On a 7-wide wing these are columns 0, 3 and
			// 6, the same columns kept on the bottom row.
			boolean strut = f != BuddyShape.Face.TOP && f != BuddyShape.Face.BOTTOM
				&& Math.floorMod(x, 3) == 0;
			return BuddyShape.shade(strut ? 0x4A3A6A : 0x7A5AA8,
				0.95F + 0.06F * BuddyShape.grain(x, y, f.ordinal() + 104));
		};
		// The wings pivot on the body's back edge and fold outward, mirrored through the signs of
		// the last two angles.
		shape.part("right_wing", "body", -3, -5, 1.5F, 0, 0.35F, -0.25F)
				.box(-7, 0, 0, 7, 5, 1, wing);
		shape.part("left_wing", "body", 3, -5, 1.5F, 0, -0.35F, 0.25F)
				.box(0, 0, 0, 7, 5, 1, wing);

		// Small arms.
		shape.part("right_arm", "body", -3, -5, -0.5F).box(-1, 0, -0.5F, 1, 3, 1, coat);
		shape.part("left_arm", "body", 3, -5, -0.5F).box(0, 0, -0.5F, 1, 3, 1, coat);
		return shape;
	}

	/** The bat: she rises, flips upside down, and sends out sound rings. */
	static final class Bat implements BuddyTrick {

		/** The ring texture, painted once on first use. */
		private static final class_2960 RING = BuddyBodies.own("sound_ring");
		/**
		 * This flag is static, so setUp paints the ring texture once however many Bat objects are
		 * created.
		 */
		private static boolean painted;
		/**
		 * Added to 1.05, these give ring starts at 1.35, 1.47, 1.59 and 1.71. They are 0.12 apart
		 * while each ring lives 0.45, so up to four show at once.
		 */
		private static final float[] RINGS = {0.3F, 0.42F, 0.54F, 0.66F};
		private static final float SPREAD = 0.45F;

		private static float up(float age) {
			// Drives the extra height in floating, up to 0.3.
			return Ease.window(age, 1.05F, 1.25F, 1.6F, 1.75F);
		}

		@Override
		public void setUp() {
			// The flag is set before painting, so later calls return at once.
			if (painted) return;
			painted = true;

			// A white ring texture: a soft Gaussian band at 0.8 of the radius.
			int px = 32;
			class_1043 image = new class_1043(() -> "ChronoKit buddy/sound_ring", px, px, false);
			class_1011 bitmap = image.method_4525();
			// Each texel's centre, offset by 0.5, is measured from the image centre and divided by
			// the radius 16, so 1 is the edge.
			float centre = px / 2F;
			for (int y = 0; y < px; y++)
				for (int x = 0; x < px; x++) {
					float dx = (x + 0.5F - centre) / centre;
					float dy = (y + 0.5F - centre) / centre;
					// Distance from radius 0.8 in units of 0.08. For example, r 0.8 gives 0, and r
					// 0.72 or 0.88 gives ±1.
					float ridge = ((float)Math.sqrt(dx * dx + dy * dy) - 0.8F) / 0.08F;
					// A Gaussian in ridge: 1 at r 0.8, about 0.37 at ±0.08, and about 0.018 at
					// ±0.16.
					float band = (float)Math.exp(-ridge * ridge);
					int alpha = Math.round(band * 255);
					// The alpha goes in the top byte over white, so the ring's colour comes from
					// the tint passed to stage.glow in draw.
					bitmap.method_61941(x, y, (alpha << 24) | 0xFFFFFF);
				}
			image.method_4524();
			class_310.method_1551().method_1531().method_4616(RING, image);
		}

		/**
		 * A light flutter of ±0.03 at rate 6 over a 0.08 base, rising by up to 0.3 with up().
		 */
		@Override
		public float floating(float age) {
			// A light flutter, rising while she is on.
			return 0.08F + 0.03F * Ease.sin(age * 6) + 0.3F * up(age);
		}

		/** Upside down through the middle of her turn. */
		@Override
		public float wobble(float age) {
			// The flip angle goes to 180 degrees, upside down, and back.
			return 180 * flipped(age);
		}

		private static float flipped(float age) {
			// The turn over runs from 1.15 to 1.33 and the turn back from 1.53 to 1.69. The
			// product holds her upside down in between.
			return Ease.inOutSine(Ease.seg(age, 1.15F, 1.3299999F))
				* (1 - Ease.inOutSine(Ease.seg(age, 1.53F, 1.69F)));
		}

		@Override
		public boolean otherFace(float age) {
			// The alternate face shows from 1.33 to 1.55, roughly the stretch she is fully
			// flipped.
			return age > 1.3299999F && age < 1.55F;
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			float upside = flipped(age);
			// The flap never drops below 0.35 and rises with on().
			state.flap = Math.max(0.35F, on(age));
			// While upside down, the arms blend toward 0.1 and the hop is scaled toward 0.
			state.arms = Ease.mix(state.arms, 0.1F, upside);
			state.hop *= 1 - upside;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age,
				float step) {
			// Sparkles drifting down off her wings.
			if (on(age) > 0.2F
					&& stage.random.nextFloat() < step * 8 * ArsenalStage.quality()) {
				// There is one roll per call. Wisps start within ±7 units sideways, 10 up and 2
				// behind, then fall slowly with drag.
				ArsenalStage.Bit wisp = glint(stage,
					spot(scene, stage, age, stage.spread(7), 10, 2, 0), 0.6F,
					0.06F * scene.zoom(), 0xFFC8B0FF, 0x9A70FF);
				wisp.vy = -0.25F;
				wisp.drag = 1;
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float scale = scene.near() * scene.zoom();
			// All rings are drawn at one point, 9.9 units up and one forward, recomputed each call
			// so they follow her.
			float[] above = spot(scene, stage, age, 0, 9.9F, -1, 0);
			for (float onset : RINGS) {
				// age2 is the time since this ring's start. Rings are drawn only while it lies
				// from 0 to SPREAD.
				float age2 = age - 1.05F - onset;
				if (age2 < 0 || age2 > SPREAD) continue;
				// ripe runs from 0 to 1 over the ring's life. At ripe 0.5 the fade is 0.5, so the
				// tinted ring's alpha is 0.45 and the white one's 0.225.
				float ripe = age2 / SPREAD;
				// Each ring grows and fades.
				float size = (0.12F + 0.55F * Ease.outCubic(ripe)) * scale;
				float fade = 1 - ripe;
				// A ring tinted with the scene's colour is drawn, then a white ring at 0.93 of its
				// size and half its alpha at the same point.
				stage.glow(RING, above[0], above[1], above[2], size, 0,
					BuddyScene.alpha(scene.colour(), 0.9F * fade));
				stage.glow(RING, above[0], above[1], above[2], size * 0.93F, 0,
					BuddyScene.alpha(WHITE, 0.45F * fade));
			}
		}

	}
}
