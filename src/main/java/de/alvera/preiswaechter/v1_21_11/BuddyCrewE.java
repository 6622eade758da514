/*
 * Builds the block models and timed tricks for ten buddies: shape assembles a BuddyShape from
 * parented parts whose boxes are coloured by per-texel Paint lambdas, and trick returns a
 * BuddyTrick whose hooks (swell, glow, solid, pose, events, draw and others) are called with the
 * buddy's age. Both switches return null for any other Buddy. Inside a trick, events fires
 * one-shot particles when Summoning.passed reports that a fixed age was crossed, and draw adds
 * props such as blocks, cubes, lights and rings only inside the age windows that the trick keeps.
 * Positions come from spot, given as offsets right, up and forward from the buddy. The Enderman
 * trick keeps a flag that its draw sets so that its own solid hook answers differently during a
 * nested body draw.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.function.Function;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_630;

/**
 * Shapes and tricks for the Creeper, Enderman, Allay, Warden, Blaze,
 * Iron Golem, Villager, Moth, Phoenix and Yeti buddies. The shared face,
 * limb, sparkle and cube helpers live in {@link BuddyCrewB}.
 */
final class BuddyCrewE {

	/**
	 * Only holds static factories and the nested trick classes, so it is never instantiated.
	 */
	private BuddyCrewE() {
	}

	/**
	 * Builds a new BuddyShape on every call, so callers may keep or change the result without
	 * affecting later calls.
	 */
	static BuddyShape shape(Buddy buddy) {
		return switch (buddy) {
			case CREEPER -> creeper();
			case ENDERMAN -> enderman();
			case ALLAY -> allay();
			case WARDEN -> warden();
			case BLAZE -> blaze();
			case IRON_GOLEM -> golem();
			case VILLAGER -> villager();
			case MOTH -> moth();
			case PHOENIX -> phoenix();
			case YETI -> yeti();
			default -> null;
		};
	}

	/**
	 * Creates a new trick per call; this matters for Enderman, whose ghost flag is per instance.
	 */
	static BuddyTrick trick(Buddy buddy) {
		return switch (buddy) {
			case CREEPER -> new Creeper();
			case ENDERMAN -> new Enderman();
			case ALLAY -> new Allay();
			case WARDEN -> new Warden();
			case BLAZE -> new Blaze();
			case IRON_GOLEM -> new Golem();
			case VILLAGER -> new Villager();
			case MOTH -> new Moth();
			case PHOENIX -> new Phoenix();
			case YETI -> new Yeti();
			default -> null;
		};
	}

	private static final int INK = BuddyCrewB.INK;

	/**
	 * Forwards to BuddyCrewB.spot. The result is read as x, y, z at indexes 0 to 2 and is passed
	 * straight to glint and burst, while debris, flame and blast receive it with the stage camera
	 * offset added.
	 */
	private static float[] spot(BuddyScene scene, ArsenalStage stage, float age, float right, float up, float forward) {
		return BuddyCrewB.spot(scene, stage, age, right, up, forward);
	}

	/** A texture of two shades in blotches, like the blocky mobs. */
	private static BuddyShape.Paint blotched(int light, int dark, int salt) {
		// A grain value above 0.6 picks the dark colour, and the grain is seeded with face ordinal
		// plus salt, so every face and every mob that uses a different salt gets its own blotches.
		// Brightness comes from a second grain with x and y swapped and salt + 1, so the shading
		// does not line up with the blotches.
		return (f, x, y, w, h, in) -> BuddyShape.shade(BuddyShape.grain(x, y, f.ordinal() + salt) > 0.6F ? dark : light,
				0.95F + 0.06F * BuddyShape.grain(y, x, salt + 1));
	}

	// ─── 1. CREEPER ──────────────────────────────────────────────────────────

	private static BuddyShape creeper() {
		BuddyShape shape = new BuddyShape();
		// Skin and feet use salts 300 and 302, while the other mobs use 310 and up, which keeps
		// their textures from repeating each other.
		BuddyShape.Paint skin = blotched(0x6FC060, 0x4A9A40, 300);
		// The well-known face; the other face opens the mouth wide in surprise.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT) {
				if (y >= 1 && y <= 2 && (x == 1 || x == 2 || x == 5 || x == 6)) return INK;
				if (y == 3 && (x == 3 || x == 4)) return INK;
				// The mouth covers x 2 to 5 in rows 4 and 5. With in set, the whole block is ink,
				// which makes the wide mouth. Otherwise only the middle columns 3 and 4 and the
				// bottom row are ink, which makes the familiar frown.
				if (y >= 4 && y <= 5 && x >= 2 && x <= 5 && (in || x == 3 || x == 4 || y == 5)) return INK;
			}
			return skin.at(f, x, y, w, h, in);
		};
		BuddyShape.Paint foot = blotched(0x5AAA4A, 0x3A7A30, 302);
		// The four legs sit at x ±2 and z ±2 under the body pivot at y 21. Boxes grow toward
		// negative y, so the body spans y 13 to 21, and the head, hung 8 higher on the body, sits
		// on top of it.
		shape.part("right_leg", null, -2, 21, -2).box(-1.5F, 0, -1, 3, 3, 2, foot);
		shape.part("left_leg", null, 2, 21, -2).box(-1.5F, 0, -1, 3, 3, 2, foot);
		shape.part("leg_rb", null, -2, 21, 2).box(-1.5F, 0, -1, 3, 3, 2, foot);
		shape.part("leg_lb", null, 2, 21, 2).box(-1.5F, 0, -1, 3, 3, 2, foot);
		shape.part("body", null, 0, 21, 0).box(-3, -8, -2, 6, 8, 4, skin);
		shape.part("head", "body", 0, -8, 0).box(-4, -8, -4, 8, 8, 8, head);
		return shape;
	}

	/** The creeper hisses, swells and flashes - and pops into fireworks instead of a crater. */
	static final class Creeper implements BuddyTrick {

		/**
		 * The moment of the pop. swell, glow and events all key off it.
		 */
		private static final float POP = 1.5F;

		@Override
		public float swell(float age) {
			// The first factor ramps over 1.1 to POP, so the creeper grows toward 1.25 times its
			// size. The second factor eases it back to 1 within 0.08 after the pop. Before 1.1 and
			// after POP + 0.08 the scale is 1.
			return 1 + 0.25F * Ease.seg(age, 1.1F, POP) * (1 - Ease.outCubic(Ease.seg(age, POP, POP + 0.08F)));
		}

		@Override
		public float glow(float age, float pulse) {
			// The fuse blinks white, faster as it burns down.
			float fuse = Ease.window(age, 1.1F, 1.12F, POP - 0.02F, POP);
			// (int)(age * rate) counts half-periods, and the rate climbs from 8 toward 24 as the
			// fuse segment fills. Near 1.1 the light toggles every 1/8 of an age unit, and near
			// POP it toggles every 1/24.
			boolean lit = (int) (age * (8 + 16 * Ease.seg(age, 1.1F, POP))) % 2 == 0;
			// Outside the fuse window the glow rests at 0.3. During the fuse, lit frames reach 1.0
			// and unlit frames drop back to 0.3.
			return 0.3F + 0.7F * fuse * (lit ? 1 : 0);
		}

		@Override
		public boolean otherFace(float age) {
			// The surprised face spans the pop, from 0.2 before it until 0.2 after it.
			return age > 1.3F && age < 1.7F;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			if (Summoning.passed(stage, age, POP)) {
				// Fourteen up puts the fireworks at about chest height. Four colours with 8 each
				// make 32 sparks in one burst.
				float[] at = spot(scene, stage, age, 0, 14, 0);
				for (int colour : new int[] {0xFF6FE060, 0xFFFF6FB0, 0xFFFFE050, 0xFF60C8FF})
					scene.burst(stage, at, 8, colour, 1.2F);
			}
			// A tenth after the pop, five white glints scatter within ±14 sideways around 16 up,
			// as falling sparkle.
			if (Summoning.passed(stage, age, 1.6F))
				for (int i = 0; i < 5; i++)
					BuddyCrewB.glint(stage, spot(scene, stage, age, stage.spread(14), 16 + stage.spread(6), stage.spread(4)),
							0.5F, 0.07F * scene.zoom(), BuddyCrewB.WHITE, 0xFFE060);
		}
	}

	// ─── 2. ENDERMAN ─────────────────────────────────────────────────────────

	private static BuddyShape enderman() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint black = (f, x, y, w, h, in) -> BuddyShape.shade(0x1A1A22, 0.9F + 0.2F * BuddyShape.grain(x, y, f.ordinal() + 310));
		// Row 3 of the front holds two three-texel eyes, x 0 to 2 and x 5 to 7. The outer texels x
		// 1 and 6 are paler, and every texel outside the eyes returns 0.
		BuddyShape.Paint eyes = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && y == 3 && (x <= 2 || x >= 5)
				? (x == 1 || x == 6 ? 0xFFE080FF : 0xFFB040F0) : 0;
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			int eye = eyes.at(f, x, y, w, h, in);
			return eye != 0 && !in ? eye : black.at(f, x, y, w, h, in);
		};
		BuddyCrewB.legs(shape, black, 1.2F, 8, 1);
		shape.part("body", null, 0, 16, 0).box(-2.5F, -6, -1.5F, 5, 6, 3, black);
		shape.part("head", "body", 0, -6, 0).box(-4, -7, -4, 8, 7, 8, head, eyes);
		shape.part("right_arm", "body", -2.5F, -6, 0).box(-1, 0, -0.5F, 1, 10, 1, black);
		shape.part("left_arm", "body", 2.5F, -6, 0).box(0, 0, -0.5F, 1, 10, 1, black);
		return shape;
	}

	/** The enderman blinks away with a grass block, and blinks back to set it down. */
	static final class Enderman implements BuddyTrick {

		/**
		 * The copy is away during [GONE, BACK), a span of 0.27.
		 */
		private static final float GONE = 1.17F, BACK = 1.44F;
		/**
		 * Set only while draw renders the far copy, so solid can tell that copy apart from the
		 * main body.
		 */
		private boolean ghost;

		/** How far away the other copy stands while it is over there. */
		private static float away(BuddyScene scene) {
			// Measured in scene units. Callers divide by BuddyCrewF.px to turn it into the offsets
			// that spot takes.
			return 0.45F * scene.zoom();
		}

		private static boolean there(float age) {
			return age >= GONE && age < BACK;
		}

		@Override
		public float solid(float age) {
			// While the far copy is drawn, solid returns 1 so that the copy shows fully. Otherwise
			// the main body fades out over the 0.04 before GONE, stays at 0 while away, and fades
			// back in over the 0.04 after BACK.
			if (ghost) return 1;
			// Fades out just before the jump and in again just after it.
			return there(age) ? 0 : 1 - Ease.window(age, GONE - 0.04F, GONE, BACK, BACK + 0.04F);
		}

		/**
		 * Math.max keeps any higher arm raise set elsewhere. The lift is 0.6 while the block is
		 * carried, from 1.26 to 1.58.
		 */
		@Override
		public void pose(BuddyModel.State state, float age) {
			// Both arms up while it carries the block.
			state.arms = Math.max(state.arms, 0.6F * Ease.window(age, 1.26F, 1.3F, 1.55F, 1.58F));
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Shifts the effects to the far copy while it is away. For example, with away
			// 0.45·zoom and px 0.05·zoom, dx is 9 model units.
			float dx = there(age) ? away(scene) / BuddyCrewF.px(scene, age) : 0;
			// The chance per frame is step × 40 × quality, so at step 0.01 and quality 1 a mote
			// appears in about 40% of frames.
			if (BuddyCrewF.on(age) > 0.1F && stage.random.nextFloat() < step * 40 * ArsenalStage.quality()) {
				ArsenalStage.Bit mote = BuddyCrewB.glint(stage, spot(scene, stage, age, dx + stage.spread(6), stage.spread(10) + 12, stage.spread(4)),
						0.7F, 0.05F * scene.zoom(), 0xFFD060FF, 0x6020A0);
				mote.vy = -0.2F;
			}
			// Dirt flies at the pickup (1.26) and at the set-down (1.58), on the ground 5 in front
			// of whichever copy is present.
			if (Summoning.passed(stage, age, 1.26F) || Summoning.passed(stage, age, 1.58F)) {
				float[] dig = spot(scene, stage, age, dx, 0, 5);
				stage.debris(dig[0] + stage.camX, dig[1] + stage.camY, dig[2] + stage.camZ, 4, ArsenalStage.block("minecraft:grass_block", class_2246.field_10340.method_9564()),
						1.2F, 0.07F * scene.zoom(), 0.1F * scene.zoom());
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// The try/finally resets ghost even if scene.body throws. Otherwise solid would keep
			// returning 1 and the main body would never fade again.
			if (there(age)) {
				ghost = true;
				try {
					scene.body(stage, age, away(scene), 0, 0, 1);
				} finally {
					ghost = false;
				}
			}
			// The grass block over its head while it carries it.
			if (age >= 1.26F && age < 1.58F) {
				// The block follows the far copy while it is away, so it appears to be carried
				// along.
				float dx = there(age) ? away(scene) / BuddyCrewF.px(scene, age) : 0;
				float[] at = spot(scene, stage, age, dx, 23, 0);
				// The size is 6 model units scaled by px and scene.near, and the rotation follows
				// scene.facing, so the block turns with the buddy.
				stage.block(ArsenalStage.block("minecraft:grass_block", class_2246.field_10340.method_9564()), at[0], at[1], at[2], 6 * BuddyCrewF.px(scene, age) * scene.near(),
						0, scene.facing(stage, age), 0, 0xF000F0);
			}
		}
	}

	// ─── 3. ALLAY ────────────────────────────────────────────────────────────

	private static BuddyShape allay() {
		int blue = 0x7FD8FF;
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint skin = BuddyShape.fur(blue);
		// A constant second paint for the body, hem and head.
		BuddyShape.Paint glow = (f, x, y, w, h, in) -> 0x60BFF0FF;
		shape.part("body", null, 0, 20, 0).box(-2, -5, -1.5F, 4, 5, 3, skin, glow);
		shape.part("hem", "body", 0, 0, 0).box(-2, 0, -1.5F, 4, 2, 3, skin, glow);
		shape.part("head", "body", 0, -5, 0).box(-3.5F, -6, -3, 7, 6, 6, BuddyCrewB.face(skin, 1, 4, 2, 3), glow);
		BuddyShape.Paint wing = (f, x, y, w, h, in) -> 0xC0E8FAFF;
		// Both wings hinge at the back of the body and are turned ±0.3 about y so that they splay
		// out.
		shape.part("right_wing", "body", -1, -4, 1.5F, 0, 0.3F, 0).box(-6, 0, 0, 6, 5, 1, wing);
		shape.part("left_wing", "body", 1, -4, 1.5F, 0, -0.3F, 0).box(0, 0, 0, 6, 5, 1, wing);
		BuddyCrewB.arms(shape, skin, 2, -5, 4);
		return shape;
	}

	/** The allay tosses the tool up and catches it to a rising scale of bells. */
	static final class Allay implements BuddyTrick {

		/**
		 * Four bells 0.12 apart. Each one is drawn bigger than the one before.
		 */
		private static final float[] BELLS = {1.17F, 1.29F, 1.41F, 1.53F};

		@Override
		public float floating(float age) {
			// Hovers at 0.18, swaying ±0.04.
			return 0.18F + 0.04F * Ease.sin(age * 4);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			state.flap = 0.4F + 0.6F * BuddyCrewF.on(age);
		}

		@Override
		public float[] tool(BuddyScene scene, float age) {
			// Outside the toss window from 1.13 to 1.6 it returns null.
			if (age < 1.13F || age >= 1.6F) return null;
			float[] held = scene.held(age);
			// The hop across the toss window lifts the held position by up to 0.4·zoom.
			held[1] += 0.4F * scene.zoom() * BuddyCrewF.hop(age, 1.13F, 1.6F);
			return held;
		}

		@Override
		public float[] toolTurn(float age) {
			if (age < 1.13F || age >= 1.6F) return null;
			// The second entry turns the tool one full 360° over the toss.
			return new float[] {0, 360 * Ease.seg(age, 1.13F, 1.6F), -45, 1};
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// The glint size is 0.06 + 0.015·i, so the four bells grow 0.06, 0.075, 0.09 and 0.105
			// (times zoom).
			for (int i = 0; i < BELLS.length; i++)
				if (Summoning.passed(stage, age, BELLS[i])) {
					float[] held = tool(scene, age);
					// When tool returns null, the chime falls back to a spot 20 up.
					float[] at = held == null ? spot(scene, stage, age, 0, 20, 0) : BuddyCrewF.at(scene, stage, held);
					BuddyCrewB.glint(stage, at, 0.6F, (0.06F + 0.015F * i) * scene.zoom(), 0xFFBFF0FF, 0x60C0FF);
				}
			// The catch at 1.6 bursts in the scene's own colour.
			if (Summoning.passed(stage, age, 1.6F))
				scene.burst(stage, spot(scene, stage, age, 0, 12, 2), 10, scene.colour(), 0.6F);
		}
	}

	// ─── 4. WARDEN ───────────────────────────────────────────────────────────

	private static final float[] BEATS = {1.13F, 1.35F, 1.57F};

	private static BuddyShape warden() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint hide = blotched(0x1E4A58, 0x143440, 320);
		// The souls in its chest glow through the ribs.
		BuddyShape.Paint chest = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && x >= 1 && x < w - 1 && y >= 1 && y <= 4
				&& (y % 2 == 1 || x % 3 == 0) ? 0xFF30E8E0 : hide.at(f, x, y, w, h, in);
		// Uses the same mask as chest, but returns 0 off the ribs. In rows 1 to 4 of the front,
		// away from the edge columns, odd rows are lit whole and even rows only every third
		// column, which draws ribs with gaps.
		BuddyShape.Paint souls = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && x >= 1 && x < w - 1 && y >= 1 && y <= 4
				&& (y % 2 == 1 || x % 3 == 0) ? 0xFF60FFF0 : 0;
		// Row 4 of the front, from x 2 to w−3, is the mouth line.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && y == 4 && x >= 2 && x <= w - 3
				? INK : hide.at(f, x, y, w, h, in);
		BuddyCrewB.legs(shape, hide, 2, 4, 2);
		shape.part("body", null, 0, 20, 0).box(-4, -7, -2.5F, 8, 7, 5, chest, souls);
		shape.part("head", "body", 0, -7, 0).box(-4, -6, -3.5F, 8, 6, 7, head);
		// The tendrils that twitch when it listens.
		BuddyShape.Paint tendril = (f, x, y, w, h, in) -> 0xFF40C8D0;
		shape.part("right_ear", "head", -4, -5, 0, 0, 0, -0.5F).box(-3, -1, -0.5F, 3, 2, 1, tendril, tendril);
		shape.part("left_ear", "head", 4, -5, 0, 0, 0, 0.5F).box(0, -1, -0.5F, 3, 2, 1, tendril, tendril);
		BuddyCrewB.arms(shape, hide, 4, -7, 6);
		return shape;
	}

	/** The warden's heart beats three times; each beat lights its chest and sends a ring out. */
	static final class Warden implements BuddyTrick {

		/**
		 * Each beat decays as exp(−14·t), and the strongest beat wins. For example, 0.05 after a
		 * beat gives about 0.50, and by the next beat 0.22 later it has fallen to about 0.046.
		 */
		private static float beat(float age) {
			float strongest = 0;
			for (float at : BEATS) strongest = Math.max(strongest, age >= at ? (float) Math.exp(-(age - at) * 14) : 0);
			return strongest;
		}

		@Override
		public float glow(float age, float pulse) {
			// Clamped to 1 because a fresh beat plus pulse can add up to 1.2.
			return Math.min(1, 0.3F + 0.7F * beat(age) + 0.2F * pulse);
		}

		@Override
		public float swell(float age) {
			// The chest swells by at most 5% on each beat.
			return 1 + 0.05F * beat(age);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			for (float at : BEATS)
				if (Summoning.passed(stage, age, at))
					scene.burst(stage, spot(scene, stage, age, 0, 10, 3), 6, 0xFF30E8E0, 0.5F);
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			// Each ring lives 0.35 after its beat. Its radius grows from 0.1 to 1.0 times zoom and
			// its alpha fades from 0.8 to 0. At 0.175 the alpha is 0.4.
			for (float at : BEATS) {
				float since = age - at;
				if (since < 0 || since > 0.35F) continue;
				float[] feet = spot(scene, stage, age, 0, 0.5F, 0);
				stage.groundRing(feet[0], feet[1], feet[2], (0.1F + 0.9F * Ease.outCubic(since / 0.35F)) * scene.zoom(),
						BuddyScene.alpha(0xFF30E8E0, 0.8F * (1 - since / 0.35F)));
			}
		}
	}

	// ─── 5. BLAZE ────────────────────────────────────────────────────────────

	private static BuddyShape blaze() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint skin = blotched(0xFFD040, 0xF0A020, 330);
		BuddyShape.Paint embers = (f, x, y, w, h, in) -> BuddyShape.grain(x, y, f.ordinal() + 332) > 0.7F ? 0xFFFFE080 : 0;
		// A tiny 2-by-2 core. The large head and the rod gear hang from it.
		shape.part("body", null, 0, 16, 0).box(-1, -2, -1, 2, 2, 2, skin);
		shape.part("head", "body", 0, -2, 0).box(-4, -8, -4, 8, 8, 8, BuddyCrewB.face(skin, 1, 5, 3, 4), embers);
		// The rods turn around it on the gear.
		BuddyShape.Paint rod = (f, x, y, w, h, in) -> BuddyShape.shade(0xFFB030, 0.9F + 0.1F * y / Math.max(1, h - 1));
		BuddyShape.Part gear = shape.part("gear", "body", 0, 0, 0);
		for (int i = 0; i < 4; i++) {
			// Four rods at 90° steps on a radius of 4. At i = 0 the rod spans x 3.5 to 4.5 and z
			// −0.5 to 0.5.
			float a = (float) (i * Math.PI / 2);
			gear.box(-0.5F + 4 * (float) Math.cos(a), -1, -0.5F + 4 * (float) Math.sin(a), 1, 6, 1, rod, embers);
		}
		shape.part("flame", "head", 0, -8, 0).box(-1, -3, -1, 2, 3, 2, BuddyShape.flat(0xFFFF9020), BuddyShape.flat(0xFFFFE080));
		return shape;
	}

	/** The blaze spins its rods faster and sets a ring of fire around itself. */
	static final class Blaze implements BuddyTrick {

		@Override
		public float floating(float age) {
			return 0.2F + 0.04F * Ease.sin(age * 5);
		}

		@Override
		public float glow(float age, float pulse) {
			// Clamped because 0.55 + 0.45·pulse passes 1 once pulse exceeds 1.
			return Math.min(1, 0.55F + 0.45F * pulse);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			float on = BuddyCrewF.on(age);
			state.spin = on;
			state.flare = on;
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Between 1.15 and 1.6, at about 30 per age unit at quality 1, flames appear at random
			// angles on a ring of radius 12, 4 below the pivot.
			if (age > 1.15F && age < 1.6F && stage.random.nextFloat() < step * 30 * ArsenalStage.quality()) {
				double a = stage.random.nextFloat() * Math.PI * 2;
				float[] at = spot(scene, stage, age, 12 * (float) Math.cos(a), -4, 12 * (float) Math.sin(a));
				stage.flame(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 0.12F * scene.zoom(), 0.5F);
			}
			// The blast that closes the ring of fire.
			if (Summoning.passed(stage, age, 1.5F))
				scene.burst(stage, spot(scene, stage, age, 0, 10, 0), 12, 0xFFFFA020, 0.8F);
		}
	}

	// ─── 6. IRON GOLEM ───────────────────────────────────────────────────────

	private static BuddyShape golem() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint iron = (f, x, y, w, h, in) -> {
			// Vines creep over the iron.
			if (f != BuddyShape.Face.BOTTOM && BuddyShape.grain(x, y / 2, f.ordinal() + 340) > 0.86F)
				return BuddyShape.shade(0x4A8A2A, 1);
			return BuddyShape.shade(0xD8D4CC, 0.9F + 0.1F * BuddyShape.grain(x, y, f.ordinal() + 341));
		};
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT) {
				if (y == 1 && x >= 1 && x <= w - 2) return BuddyShape.shade(0x9A968E, 1);    // brow
				if (y == 2 && (x == 2 || x == w - 3)) return 0xFF8A1A1A;                       // eyes
			}
			return iron.at(f, x, y, w, h, in);
		};
		BuddyCrewB.legs(shape, iron, 2, 4, 3);
		shape.part("body", null, 0, 20, 0).box(-4.5F, -7, -3, 9, 7, 6, iron);
		// The second box is the 1-by-3-by-1 nose, sticking out one unit in front of the face at z
		// −4.
		shape.part("head", "body", 0, -7, -1).box(-3, -6, -3, 6, 6, 5, head)
				.box(-0.5F, -3, -4, 1, 3, 1, BuddyShape.fur(0xC8C4BC));
		shape.part("right_arm", "body", -4.5F, -6, 0).box(-2, 0, -1, 2, 9, 2, iron);
		shape.part("left_arm", "body", 4.5F, -6, 0).box(0, 0, -1, 2, 9, 2, iron);
		return shape;
	}

	/** The golem holds out a poppy, mends itself with a gleam, and the petals fly. */
	static final class Golem implements BuddyTrick {

		/**
		 * The offer rises from 1.1 to 1.19, holds, and falls back from 1.6 to 1.7.
		 */
		private static float offered(float age) {
			return Ease.window(age, 1.1F, 1.19F, 1.6F, 1.7F);
		}

		@Override
		public void animate(Function<String, class_630> parts, BuddyModel.State state) {
			class_630 arm = parts.apply("right_arm");
			// parts.apply can give null. When it does not, the arm's field_3654 is mixed from its
			// current value toward −1.3 by the offer amount.
			if (arm != null) arm.field_3654 = Ease.mix(arm.field_3654, -1.3F, offered(state.age));
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// The mending gleam: six glints around 6 up.
			if (Summoning.passed(stage, age, 1.27F))
				for (int i = 0; i < 6; i++)
					BuddyCrewB.glint(stage, spot(scene, stage, age, stage.spread(5), 6 + stage.spread(6), stage.spread(3)),
							0.5F, 0.06F * scene.zoom(), BuddyCrewB.WHITE, 0xC0C0C0);
			if (Summoning.passed(stage, age, 1.57F)) {
				// The same spot that draw places the poppy at when the offer is full. draw stops
				// at 1.57, so the flower turns into petals right there.
				float[] flower = spot(scene, stage, age, -6, 12, 9);
				for (int i = 0; i < stage.many(10); i++) {
					ArsenalStage.Bit petal = stage.add(ArsenalStage.Bit.LEAF, flower[0] + stage.camX, flower[1] + stage.camY, flower[2] + stage.camZ);
					petal.texture = ArsenalTextures.petal();
					petal.vx = stage.spread(0.5F);
					petal.vy = 0.3F + 0.5F * stage.random.nextFloat();
					petal.vz = stage.spread(0.5F);
					petal.gravity = -1;
					petal.spin = stage.spread(5);
					petal.look(1.2F, 0.05F * scene.zoom(), 0.04F * scene.zoom(), 0xFFE0302A, 0xFFE0302A);
				}
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float offer = offered(age);
			// Hidden while the offer is at 0.05 or below, and from 1.57 on, when the petals take
			// over.
			if (offer <= 0.05F || age >= 1.57F) return;
			class_2680 poppy = ArsenalStage.block("minecraft:poppy", class_2246.field_10340.method_9564());
			// Both the forward reach and the size scale with the offer, so the poppy grows out of
			// the hand as the arm rises.
			float[] at = spot(scene, stage, age, -6, 12, 9 * offer);
			stage.block(poppy, at[0], at[1], at[2], 7 * BuddyCrewF.px(scene, age) * scene.near() * offer, 0,
					scene.facing(stage, age), 0, 0xF000F0);
		}
	}

	// ─── 7. VILLAGER ─────────────────────────────────────────────────────────

	private static BuddyShape villager() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint robe = BuddyShape.fur(0x8A5A3A);
		BuddyShape.Paint skin = BuddyShape.fur(0xC8927A);
		BuddyShape.Paint head = (f, x, y, w, h, in) -> {
			if (f == BuddyShape.Face.FRONT) {
				if (y == 2 && x >= 1 && x <= w - 2) return 0xFF4A2A1A;                                  // the one brow
				// With in set, the eye texels take the brow colour instead of green.
				if (y == 3 && (x == 1 || x == w - 2)) return in ? 0xFF4A2A1A : 0xFF3AA040;            // green eyes
			}
			return skin.at(f, x, y, w, h, in);
		};
		BuddyCrewB.legs(shape, BuddyShape.fur(0x5A3A2A), 1.5F, 2, 2);
		shape.part("body", null, 0, 22, 0).box(-3, -7, -2.5F, 6, 7, 5, robe);
		// The second box is the long nose, reaching from z −5.5 out in front of the face.
		shape.part("head", "body", 0, -7, 0).box(-3.5F, -8, -3.5F, 7, 8, 7, head)
				.box(-1, -4, -5.5F, 2, 4, 2, BuddyShape.fur(0xB87A64));
		// The arms folded across the front.
		shape.part("arms", "body", 0, -5, -2.5F).box(-3.5F, 0, -2, 7, 2, 2, robe);
		return shape;
	}

	/** The villager offers an emerald, thinks, and nods: deal. */
	static final class Villager implements BuddyTrick {

		private static float emerald(float age) {
			return Ease.window(age, 1.15F, 1.22F, 1.62F, 1.7F);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// The nod shakes between 1.53 and 1.65. The sine starts at phase 0 at 1.53, so the
			// head begins level. The thinking tilt of 0.15 runs from 1.3 to 1.5.
			state.nod = 0.3F * Ease.window(age, 1.53F, 1.55F, 1.62F, 1.65F) * Ease.sin((age - 1.53F) * 50);
			state.tilt = 0.15F * Ease.window(age, 1.3F, 1.35F, 1.45F, 1.5F);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// The green burst seals the deal as the emerald fades.
			if (Summoning.passed(stage, age, 1.65F)) {
				float[] at = spot(scene, stage, age, 0, 16, 6);
				scene.burst(stage, at, 8, 0xFF3AE060, 0.6F);
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float shown = emerald(age);
			if (shown <= 0.01F) return;
			// The emerald bobs ±1 around 16 up, spins at 180° per age unit, and scales with shown
			// along with its light of radius 6 px.
			float[] at = spot(scene, stage, age, 0, 16 + Ease.sin(age * 6), 6);
			float px = BuddyCrewF.px(scene, age) * scene.near();
			BuddyCrewB.cube(stage.solid(ShowEffects.FLAT), at, 1.6F * px * shown, age * 180, 45, 0xFF3AD060);
			stage.light(at[0], at[1], at[2], 6 * px * shown, BuddyScene.alpha(0xFF3AE060, 0.4F * shown));
		}
	}

	// ─── 8. MOTH ─────────────────────────────────────────────────────────────

	private static BuddyShape moth() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint fuzz = BuddyShape.fur(0xE8DCC0);
		// Wings with eye spots.
		BuddyShape.Paint wing = (f, x, y, w, h, in) -> {
			// Texels that BuddyBodies.in finds around (w/2−1, h/2−1), which is (3, 2) on the
			// 8-by-7 wings, take the dark eye-spot shade.
			boolean spot = BuddyBodies.in(x, y, w / 2 - 1, h / 2 - 1, 2, 2);
			return BuddyShape.shade(spot ? 0x6A4A8A : 0xD8C8A8, 0.93F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 350));
		};
		BuddyCrewB.legs(shape, BuddyShape.fur(0x8A7A60), 1.2F, 2, 1);
		shape.part("body", null, 0, 22, 0).box(-2.5F, -6, -2, 5, 6, 4, fuzz);
		shape.part("head", "body", 0, -6, 0).box(-3.5F, -5, -3, 7, 5, 6, BuddyCrewB.face(fuzz, 1, 4, 1, 3));
		shape.part("antenna", "head", 0, -5, -2).box(-2.5F, -3, 0, 1, 3, 1, BuddyShape.fur(0x6A5A40))
				.box(1.5F, -3, 0, 1, 3, 1, BuddyShape.fur(0x6A5A40));
		shape.part("right_wing", "body", -2, -5, 1.5F, 0, 0.2F, 0).box(-8, 0, 0, 8, 7, 1, wing);
		shape.part("left_wing", "body", 2, -5, 1.5F, 0, -0.2F, 0).box(0, 0, 0, 8, 7, 1, wing);
		BuddyCrewB.arms(shape, fuzz, 2.5F, -5, 3);
		return shape;
	}

	/** A light comes on; the moth flutters up and circles it, then settles. */
	static final class Moth implements BuddyTrick {

		private static float lamp(float age) {
			return Ease.window(age, 1.1F, 1.16F, 1.7F, 1.8F);
		}

		@Override
		public float floating(float age) {
			// Rises from 0.06 to 0.31 while it circles the lamp.
			return 0.06F + 0.25F * Ease.window(age, 1.12F, 1.25F, 1.6F, 1.75F);
		}

		@Override
		public float twirl(float age) {
			// One full turn, eased in and out, between 1.17 and 1.65.
			return 360 * Ease.inOutSine(Ease.seg(age, 1.17F, 1.65F));
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			state.flap = 0.3F + 0.7F * BuddyCrewF.on(age);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Dust falls at about 10 per age unit while the trick is more than 0.2 on.
			if (BuddyCrewF.on(age) > 0.2F && stage.random.nextFloat() < step * 10 * ArsenalStage.quality()) {
				ArsenalStage.Bit dust = BuddyCrewB.glint(stage, spot(scene, stage, age, stage.spread(8), 8, stage.spread(2)),
						0.8F, 0.04F * scene.zoom(), 0xFFF0E0B0, 0xA08860);
				dust.vy = -0.2F;
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			float lamp = lamp(age);
			if (lamp <= 0.01F) return;
			float[] at = spot(scene, stage, age, 6, 26, 3);
			// The flicker varies from 0.8 to 1.0. A wide warm halo that flickers sits around a
			// small steady white core.
			float flicker = 0.9F + 0.1F * Ease.sin(age * 37);
			stage.light(at[0], at[1], at[2], 0.35F * scene.zoom() * lamp, BuddyScene.alpha(0xFFFFE8A0, 0.8F * lamp * flicker));
			stage.light(at[0], at[1], at[2], 0.12F * scene.zoom() * lamp, BuddyScene.alpha(BuddyCrewB.WHITE, lamp));
		}
	}

	// ─── 9. PHOENIX ──────────────────────────────────────────────────────────

	private static BuddyShape phoenix() {
		BuddyShape shape = new BuddyShape();
		// The upper half of each box is orange and the lower half red.
		BuddyShape.Paint plumage = (f, x, y, w, h, in) -> BuddyShape.shade(y < h / 2 ? 0xFF6A20 : 0xE8301A,
				0.94F + 0.08F * BuddyShape.grain(x, y, f.ordinal() + 360));
		BuddyShape.Paint embers = (f, x, y, w, h, in) -> BuddyShape.grain(x, y, f.ordinal() + 361) > 0.75F ? 0xFFFFD060 : 0;
		BuddyCrewB.legs(shape, BuddyShape.fur(0xE8A020), 1.2F, 2, 1);
		shape.part("body", null, 0, 22, 0).box(-3, -6, -2.5F, 6, 6, 5, plumage, embers);
		shape.part("head", "body", 0, -6, -0.5F).box(-3, -5, -3, 6, 5, 5, BuddyCrewB.face(plumage, 0, 4, 1, 3), embers)
				.box(-1, -3, -4.5F, 2, 1, 2, BuddyShape.fur(0xFFC030));
		shape.part("flame", "head", 0, -5, 0).box(-1, -3, -1, 2, 3, 2, BuddyShape.flat(0xFFFFA020), BuddyShape.flat(0xFFFFE080));
		// Even and odd columns alternate, which gives striped feathers.
		BuddyShape.Paint wing = (f, x, y, w, h, in) -> BuddyShape.shade(x % 2 == 0 ? 0xFF8A20 : 0xFFC040, 0.95F);
		shape.part("right_wing", "body", -3, -5, 0.5F, 0, 0.3F, -0.2F).box(-6, 0, 0, 6, 5, 1, wing, embers);
		shape.part("left_wing", "body", 3, -5, 0.5F, 0, -0.3F, 0.2F).box(0, 0, 0, 6, 5, 1, wing, embers);
		// The tail is tipped 0.7 about x so that it trails down and back.
		shape.part("tail", "body", 0, -1, 2.5F, 0.7F, 0, 0).box(-1.5F, 0, 0, 3, 1, 6, plumage, embers);
		return shape;
	}

	/** The phoenix bursts into flame, sinks to embers and is born again in a fireball. */
	static final class Phoenix implements BuddyTrick {

		private static final float REBORN = 1.45F;

		private static float ash(float age) {
			// The ash phase runs from 1.23 to REBORN, and solid and swell both follow it.
			return Ease.window(age, 1.23F, 1.3F, 1.4F, REBORN);
		}

		@Override
		public float solid(float age) {
			// At full ash only 15% of the body remains solid.
			return 1 - 0.85F * ash(age);
		}

		@Override
		public float swell(float age) {
			// Before REBORN, ash shrinks the bird to 0.4 times its size, with a floor of 0.4. From
			// REBORN on, the ash window has closed, and the size follows outBack over 0.15 with
			// strength 2, so it overshoots before settling at 1.
			float rise = age < REBORN ? 1 : Ease.outBack(Ease.seg(age, REBORN, REBORN + 0.15F), 2);
			return Math.max(0.4F, 1 - 0.6F * ash(age)) * (age < REBORN ? 1 : rise);
		}

		@Override
		public float glow(float age, float pulse) {
			return Math.min(1, 0.5F + 0.5F * pulse);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// The wings flap from 1.5 to 1.8, after the rebirth.
			state.flare = BuddyCrewF.on(age);
			state.flap = Ease.window(age, 1.5F, 1.55F, 1.7F, 1.8F);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Small flames rise from the body while it burns, from 1.11 until REBORN.
			if (age > 1.11F && age < REBORN && stage.random.nextFloat() < step * 30 * ArsenalStage.quality()) {
				float[] at = spot(scene, stage, age, stage.spread(4), 2 + stage.spread(4), stage.spread(3));
				stage.flame(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 0.08F * scene.zoom(), 0.4F);
			}
			// The rebirth fireball: a blast in absolute coordinates plus 12 orange sparks.
			if (Summoning.passed(stage, age, REBORN)) {
				float[] at = spot(scene, stage, age, 0, 8, 0);
				stage.blast(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 0.12F * scene.zoom(), 0xFFFFE080, 0xFFFF4010);
				scene.burst(stage, at, 12, 0xFFFF8A20, 0.9F);
			}
		}
	}

	// ─── 10. YETI ────────────────────────────────────────────────────────────

	private static BuddyShape yeti() {
		BuddyShape shape = new BuddyShape();
		BuddyShape.Paint fur = BuddyShape.fur(0xF4F8FF);
		// A blue face inside the white fur.
		BuddyShape.Paint face = BuddyCrewB.face(BuddyShape.fur(0x8AB0E0), 2, 5, 2, 4);
		// Front texels inside a one-texel border of white fur use the blue face paint. Everything
		// else is fur.
		BuddyShape.Paint head = (f, x, y, w, h, in) -> f == BuddyShape.Face.FRONT && x >= 1 && x < w - 1 && y >= 1
				? face.at(f, x - 0, y - 0, w, h, in) : fur.at(f, x, y, w, h, in);
		BuddyCrewB.legs(shape, fur, 2, 3, 3);
		shape.part("body", null, 0, 21, 0).box(-4.5F, -7, -3, 9, 7, 6, BuddyBodies.belly(0xF4F8FF, 0xDDE8F8));
		shape.part("head", "body", 0, -7, -0.5F).box(-4, -7, -3.5F, 8, 7, 7, head);
		shape.part("right_arm", "body", -4.5F, -6, 0).box(-2, 0, -1, 2, 7, 2, fur);
		shape.part("left_arm", "body", 4.5F, -6, 0).box(0, 0, -1, 2, 7, 2, fur);
		return shape;
	}

	/** The yeti scoops snow, shakes it off, and throws a snowball that bursts on the ground. */
	static final class Yeti implements BuddyTrick {

		/**
		 * The snowball flies from THROW to SPLAT, 0.22 in all.
		 */
		private static final float THROW = 1.25F, SPLAT = 1.47F;

		private static float[] ball(BuddyScene scene, float age) {
			// The arc starts at the hand (5 left, 18 up) and lands 14 right and 14 forward on the
			// ground. It rises to 10 px at the top. The result is in BuddyCrewF space, so callers
			// pass it through BuddyCrewF.at.
			float[] hand = BuddyCrewF.spot(scene, age, -5, 18, 2);
			float[] land = BuddyCrewF.spot(scene, age, 14, 0, 14);
			return BuddyCrewF.arc(hand, land, Ease.seg(age, THROW, SPLAT), 10 * BuddyCrewF.px(scene, age));
		}

		@Override
		public float wobble(float age) {
			// A fast shake of ±12 that lasts about a tenth from 1.31.
			return 12 * Ease.window(age, 1.31F, 1.33F, 1.38F, 1.42F) * Ease.sin(age * 70);
		}

		@Override
		public void pose(BuddyModel.State state, float age) {
			// Arms go up from 1.1 to 1.2 and drop in the 0.05 after the throw. Math.max keeps any
			// higher raise.
			state.arms = Math.max(state.arms, Ease.window(age, 1.1F, 1.2F, THROW, THROW + 0.05F));
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float age, float step) {
			// Snow shaken off at the start of the shake. Each flake gets random sideways speed and
			// a fixed vertical speed.
			if (Summoning.passed(stage, age, 1.31F))
				for (int i = 0; i < stage.many(10); i++) {
					ArsenalStage.Bit flake = BuddyCrewB.glint(stage, spot(scene, stage, age, stage.spread(6), 10 + stage.spread(6), stage.spread(3)),
							0.6F, 0.04F * scene.zoom(), BuddyCrewB.WHITE, 0xC8E0FF);
					flake.vx = stage.spread(0.6F);
					flake.vy = 0.3F;
					flake.gravity = -2;
				}
			if (Summoning.passed(stage, age, SPLAT)) {
				// ball at SPLAT is the end of the arc, so the splash lands exactly where the ball
				// came down.
				float[] at = BuddyCrewF.at(scene, stage, ball(scene, SPLAT));
				stage.debris(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 6, ArsenalStage.block("minecraft:snow_block", class_2246.field_10340.method_9564()),
						1.3F, 0.06F * scene.zoom(), 0.08F * scene.zoom());
				scene.burst(stage, at, 8, 0xFFE8F4FF, 0.5F);
			}
		}

		@Override
		public void draw(BuddyScene scene, ArsenalStage stage, float age) {
			if (age < THROW - 0.05F || age >= SPLAT) return;
			// Clamping to THROW holds the ball at the hand for the 0.05 before the throw. The ball
			// is no longer drawn once it reaches SPLAT.
			float[] at = BuddyCrewF.at(scene, stage, ball(scene, Math.max(age, THROW)));
			float px = BuddyCrewF.px(scene, age) * scene.near();
			// The snowball is a 1.5 px white cube spinning at 400° per age unit.
			BuddyCrewB.cube(stage.solid(ShowEffects.FLAT), at, 1.5F * px, age * 400, 30, 0xFFF4F8FF);
		}
	}
}
