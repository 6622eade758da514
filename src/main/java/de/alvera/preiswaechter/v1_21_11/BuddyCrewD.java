package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.function.Function;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4608;
import net.minecraft.class_630;

/**
 * The fourth crew of buddies: Panda, Otter, Bumblebee, Chick, Duck, Flamingo, Parrot, Goat, Red Panda and Dolphin, each with its shape and its trick.
 */
final class BuddyCrewD {
	/**
	 * Holds only static helpers and the factories below, so it is never instantiated.
	 */
	private BuddyCrewD() {}

	/** Eye colour, the closed eye arches. */
	private static final int EYE = 0xFF1A1622;
	/** The highlight in an eye. */
	private static final int SHINE = 0xFFFFFFFF;
	/**
	 * Same value as SHINE, kept apart so sprite pixels and eye highlights can change
	 * independently.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	/** metres per body pixel at the default size */
	private static final float PIXEL = 0.03875f;
	/** body model zero is this many px above the feet */
	private static final float MIDDLE = 9.9f;

	// Own sprites, painted once on first use.
	static final class_2960 FEATHER = BuddyBodies.own("crewd_feather");
	static final class_2960 BUBBLE = BuddyBodies.own("crewd_bubble");
	/** the Minecraft leaf particle tiles */
	private static final class_2960[] LEAVES = new class_2960[12];

	static {
		// Fills the twelve tiles leaf_0 to leaf_11; LEAVES.length sets how many names are built,
		// so growing the array asks for more tile files.
		for (int i = 0; i < LEAVES.length; i++) {
			LEAVES[i] = class_2960.method_60656("textures/particle/leaf_" + i + ".png");
		}
	}
	/** leaf tints */
	private static final int[] GREENS = { 0xFF7CC850, 0xFF5AA83C, 0xFF9AD860, 0xFF4E9A34 };

	/**
	 * Set before painting in pictures(), so the two sprites are uploaded once per run no matter
	 * how many tricks call setUp().
	 */
	private static boolean painted;

	/**
	 * Buddies outside this crew return null, so callers must try the other crews or handle null.
	 */
	static BuddyShape shape(Buddy buddy) {
		return switch (buddy) {
			case PANDA -> panda();
			case OTTER -> otter();
			case BUMBLEBEE -> bumblebee();
			case CHICK -> chick();
			case DUCK -> duck();
			case FLAMINGO -> flamingo();
			case PARROT -> parrot();
			case GOAT -> goat();
			case RED_PANDA -> redPanda();
			case DOLPHIN -> dolphin();
			default -> null;
		};
	}

	/**
	 * Builds a fresh trick on every call, because tricks keep per-instance state such as
	 * Trick.copy and Panda.bamboo.
	 */
	static BuddyTrick trick(Buddy buddy) {
		return switch (buddy) {
			case PANDA -> new Panda();
			case OTTER -> new Otter();
			case BUMBLEBEE -> new Bumblebee();
			case CHICK -> new Chick();
			case DUCK -> new Duck();
			case FLAMINGO -> new Flamingo();
			case PARROT -> new Parrot();
			case GOAT -> new Goat();
			case RED_PANDA -> new RedPanda();
			case DOLPHIN -> new Dolphin();
			default -> null;
		};
	}

	/** 0..1 while the buddy is out on stage */
	private static float on(float time) {
		// Ramps up from 1.05 to 1.15, holds to 1.75 and fades out by 1.9.
		return Ease.window(time, 1.05f, 1.15f, 1.75f, 1.9f);
	}

	/** a body pixel to metres */
	private static float px(BuddyScene scene, float time) {
		// The buddy is 22 body pixels tall, so a scene 0.88 m tall gives 0.04 m per body pixel.
		return scene.tall(time) / 22f;
	}

	/**
	 * a one shot jump, a sine arch, zero outside its window
	 *
	 * @param time timeline second
	 * @param from window start
	 * @param to window end
	 * @param height peak height
	 * @return jump height
	 */
	private static float arc(float time, float from, float to, float height) {
		// The arc is zero at both ends and outside them, so several arcs can be summed without
		// jumps.
		if (time <= from || time >= to) {
			return 0f;
		}

		// Peaks at the middle of the window: arc(t, 1.36, 1.42, 2.5) is 2.5 at 1.39.
		return height * Ease.sin((float) Math.PI * (time - from) / (to - from));
	}

	/**
	 * fixed noise per particle, for scatter.
	 *
	 * @param index particle index
	 * @param salt  which per particle value
	 * @return 0..1
	 */
	private static float rnd(int index, int salt) {
		// Index and salt are spread apart before hashing, so the same index gives unrelated values
		// for each salt; the same inputs always give the same value, which keeps scatter steady
		// from frame to frame.
		return BuddyShape.grain(index * 7 + 5, salt * 11 + 3, 113);
	}

	/**
	 * Blends only the first three entries, so inputs must hold at least three and any fourth is
	 * dropped.
	 */
	private static float[] mix(float[] a, float[] b, float t) {
		return new float[]{ Ease.mix(a[0], b[0], t), Ease.mix(a[1], b[1], t), Ease.mix(a[2], b[2], t) };
	}

	/**
	 * A spot on the ground under the buddy, offset in body pixels.
	 *
	 * @param scene summon
	 * @param time  second
	 * @param right body pixels to the right
	 * @param up    body pixels above the ground
	 * @param front body pixels to the front
	 * @return the spot, ready for {@link BuddyScene#at}
	 */
	private static float[] ground(BuddyScene scene, float time, float right, float up, float front) {
		// Uses the creature's x and z but works out its own height: base minus the trick's
		// floating and the hop, so the spot stays on the ground while the body bobs or sinks.
		float[] at = Buddy.creature(time);
		float scale = px(scene, time);
		float height = scene.base(time) - scene.floating(time) - Buddy.hop(time);

		// Front is subtracted from z because the buddy faces negative z here.
		return new float[]{ at[0] + right * scale, height + up * scale, at[2] - front * scale };
	}

	/** a closed eye arch: a row plus the corner pixels below its ends */
	private static boolean arch(int o, int y, int end, int mouth, int eye) {
		// Lights `mouth` pixels from `end` on row `eye`, plus one pixel on the row below just
		// outside each end, which gives the downturned curve of a closed eye.
		return (y == eye && o >= end && o < end + mouth) || (y == eye + 1 && (o == end - 1 || o == end + mouth));
	}

	/** one bright point */
	private static ArsenalStage.Bit glint(ArsenalStage stage, float[] at, float size, float life, int flame, int glow) {
		// Particle positions are built camera-relative and the camera offset is added back here;
		// every particle spawn in this class follows the same rule.
		ArsenalStage.Bit bit = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
		// The fade time is set to 30 % of the life.
		bit.look(size, life, life * 0.30f, flame, glow);

		return bit;
	}

	/** a star burst at a point, dots alternating between the flame and the glow */
	private static void sparkle(ArsenalStage stage, float[] at, int count, float power, float scale, int flame, int glow) {
		// stage.many scales the requested count, so the real number can differ from `count`.
		for (int index = 0; index < stage.many(count); index++) {
			// Even dots take the flame colour and odd dots the glow; the glow tint has its alpha
			// dropped so it serves as a colour only.
			ArsenalStage.Bit bit = glint(stage, at, 0.45f + 0.35f * stage.random.nextFloat(), 0.08f * scale, index % 2 == 0 ? flame : glow, glow & 0xFFFFFF);
			float[] d = stage.direction();
			bit.vx = d[0] * power;
			// Adds a quarter of the power upward, so bursts lean up even when the random direction
			// points down.
			bit.vy = d[1] * power + 0.25f * power;
			bit.vz = d[2] * power;
			bit.drag = 1.8f;
		}
	}

	/** a camera facing picture at a point, skipped when too small or too faint */
	private static void picture(ArsenalStage stage, class_2960 texture, float[] at, float size, float spin, int color) {
		// Skips quads smaller than 1 mm or with alpha of 2 or less out of 255, because they would
		// not show.
		if (size <= 0.001f || (color >>> 24) <= 2) {
			return;
		}

		WorldQuads.billboard(stage.shaded(texture), at[0], at[1], at[2], 0.5f * size, spin, stage.right, stage.up, color);
	}

	/** a splash of falling water drops */
	private static void drops(ArsenalStage stage, float[] at, int count, float power, float scale) {
		for (int index = 0; index < stage.many(count); index++) {
			// Spreads the start a little in x and z only; every drop starts at the same height.
			ArsenalStage.Bit bit = stage.add(3, at[0] + stage.camX + stage.spread(0.04f * scale), at[1] + stage.camY, at[2] + stage.camZ + stage.spread(0.04f * scale));
			float[] d = stage.direction();
			bit.vx = d[0] * 0.7f * power;
			bit.vy = (0.7f + 0.6f * stage.random.nextFloat()) * power;
			bit.vz = d[2] * 0.7f * power;
			// Strong gravity together with the upward start speed of 0.7 to 1.3 times power gives
			// a short rise and fall.
			bit.gravity = -8.0f;
			bit.drag = 0.4f;
			bit.look(0.45f + 0.3f * stage.random.nextFloat(), 0.035f * scale, 0.02f * scale, 0xFFE8FBFF, 0x604FA8FF);
		}
	}

	/** a handful of tinted feathers tumbling out from a point */
	private static void feathers(ArsenalStage stage, float[] at, int count, int[] colors, float scale, float power) {
		for (int index = 0; index < stage.many(count); index++) {
			ArsenalStage.Bit bit = stage.add(10, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
			float[] d = stage.direction();
			bit.vx = d[0] * power;
			// Absolute value of the vertical direction plus 0.25, so feathers always start upward
			// before gravity pulls them down.
			bit.vy = Math.abs(d[1]) * 0.8f * power + 0.25f;
			bit.vz = d[2] * power;
			bit.gravity = -1.4f;
			bit.drag = 2.4f;
			bit.spin = stage.spread(5.0f);
			bit.texture = FEATHER;

			// Each feather picks a random tint from the given palette, which must not be empty.
			int color = colors[stage.random.nextInt(colors.length)];
			// Uses the same colour for flame and glow, dropping alpha from the glow copy.
			bit.look(0.90f + 0.5f * stage.random.nextFloat(), 0.055f * scale, 0.055f * scale, color, color & 0xFFFFFF);
		}
	}

	/**
	 * A water pool under the buddy, with a ripple ring spreading from each of the given seconds.
	 *
	 * @param scene  summon
	 * @param time   second
	 * @param amount pool size, 0 none .. 1 fully
	 * @param reach  pool size in body pixels
	 * @param toward body pixels to the front
	 * @param rings  start seconds of the ripple rings
	 */
	private static void pool(BuddyScene scene, ArsenalStage stage, float time, float amount, float reach, float toward, float[] rings) {
		// Nothing is drawn below 1 % so the pool does not flicker in while its amount ramps up.
		if (amount <= 0.01f) {
			return;
		}

		// Sits 2.5 body pixels above the ground, over the buddy's feet.
		float[] walk = ground(scene, time, 0f, 2.5f, toward);
		float[] at = scene.at(stage, walk[0], walk[1], walk[2]);
		// The pool starts at 60 % of its size and reaches full size at amount 1: reach 15, amount
		// 0.5 gives 15 × 0.8 = 12 body pixels.
		float size = reach * px(scene, time) * scene.near() * (0.6f + 0.4f * amount);

		WorldQuads.ground(stage.shaded(ShowEffects.SOFT), at[0], at[1], at[2], size, BuddyScene.alpha(0xFF2A78D0, 0.70f * amount));
		// Each layer is raised a few millimetres above the one before, so the flat quads do not
		// fight for depth.
		WorldQuads.ground(stage.glowing(ShowEffects.SOFT), at[0], at[1] + 0.003f, at[2], size * 0.8f, BuddyScene.alpha(0xFF6FC8FF, 0.22f * amount));

		stage.groundRing(at[0], at[1] + 0.006f, at[2], size * 0.55f, BuddyScene.alpha(0xFFBFEFFF, 0.30f * amount));

		for (float spot : rings) {
			float age = time - spot;
			// Each ring lives 0.5 s from its start second; earlier or later seconds are skipped.
			if (age < 0f || age > 0.5f) {
				continue;
			}

			float spread = age / 0.5f;

			// A ring grows from 0.15 to 0.65 of the pool size as it fades to zero.
			stage.groundRing(at[0], at[1] + 0.008f, at[2], (0.15f + 0.50f * Ease.outCubic(spread)) * size, BuddyScene.alpha(0xFFFFFFFF, 0.55f * (1f - spread) * amount));
		}
	}

	/** paints the own sprites once */
	private static void pictures() {
		// Guarded so the textures are registered once; later calls return at once.
		if (painted) {
			return;
		}

		// Set before painting, so a second call while painting is running returns without painting
		// again.
		painted = true;

		// a feather: grey spine, half clear rim, clear outside
		int[] fromRow = { 3, 2, 2, 1, 1, 2, 3, 4 };
		// Per row y (0 to 7) the feather covers columns fromRow[y] to toRow[y]; both arrays need
		// one entry for each of the 8 rows.
		int[] toRow = { 4, 5, 5, 6, 6, 5, 4, 4 };
		paint(FEATHER, 8, (x, y) -> {
			if (x < fromRow[y] || x > toRow[y]) {
				return 0;
			}

			// Column 4 is the spine and is drawn even on rows where it lies on an edge.
			if (x == 4) {
				return 0xFFD8D8D8;
			}

			// Edge pixels of each row are about 78 % opaque, the inside is opaque white.
			return x == fromRow[y] || x == toRow[y] ? 0xC8FFFFFF : WHITE;
		});

		// a soap bubble: a near transparent centre, a bright rim, a highlight upper left
		paint(BUBBLE, 16, (x, y) -> {
			// Maps the pixel centre to -1..1 around the middle of the 16×16 tile.
			float dx = (x + 0.5f - 8f) / 8f;
			float dy = (y + 0.5f - 8f) / 8f;
			float radius = (float) Math.sqrt(dx * dx + dy * dy);

			if (radius > 1f) {
				return 0;
			}

			// A small white dot about 0.38 up and to the left of the centre, with a radius of
			// about 0.17.
			float high = dx + 0.38f, highY = dy + 0.38f;
			if (high * high + highY * highY < 0.03f) {
				return WHITE;
			}

			// A Gaussian band centred at radius 0.86 with width 0.10; at the centre ring is -8.6,
			// so the exponential is near zero and alpha falls to the 0.10 floor.
			float ring = (radius - 0.86f) / 0.10f;
			float alpha = Math.min(1f, 0.10f + 0.90f * (float) Math.exp(-ring * ring));

			// a rainbow around it, the hue shifting with the angle and the radius
			double around = Math.atan2(dy, dx);
			// The hue goes once around the circle and shifts with the radius; the cosines three
			// thirds apart give each channel in 0.56..1.0 times 255.
			double hue = around / (2 * Math.PI) + 0.5 + 0.35 * radius;

			int r8 = (int) (255 * (0.78 + 0.22 * Math.cos(2 * Math.PI * hue)));
			int g8 = (int) (255 * (0.78 + 0.22 * Math.cos(2 * Math.PI * (hue - 1.0 / 3.0))));
			int b8 = (int) (255 * (0.78 + 0.22 * Math.cos(2 * Math.PI * (hue - 2.0 / 3.0))));

			// Packs as ARGB, the same layout as the colour constants in this class.
			return (Math.round(alpha * 255f) << 24) | (r8 << 16) | (g8 << 8) | b8;
		});
	}

	private interface Pixel {
		int at(int x, int y);
	}

	private static void paint(class_2960 texture, int size, Pixel pixel) {
		// A size by size image, with the texture path in its debug label.
		class_1043 pixels = new class_1043(() -> "ChronoKit " + texture.method_12832(), size, size, false);

		class_1011 target = pixels.method_4525();
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Every pixel is written, including the zero (clear) ones, so no cell is left
				// uninitialised.
				target.method_61941(x, y, pixel.at(x, y));
			}
		}

		// The pixels must be uploaded before the texture is registered under its id below.
		pixels.method_4524();

		// Registers under the same id that FEATHER and BUBBLE hold, so particles and quads using
		// those ids draw these images.
		class_310.method_1551().method_1531().method_4616(texture, pixels);
	}

	/**
	 * The shared base: a trick whose body flies away draws it as a copy, while the buddy at home stays hidden.
	 */
	private abstract static class Trick implements BuddyTrick {
		/** true while the flown copy is drawn */
		private boolean copy;

		/**
		 * where the body has flown to, in body pixels; {@code null} means the body is home.
		 */
		float[] away(float time) {
			// By default the body never leaves home, so solid and glow stay as they are.
			return null;
		}

		/** how much the body glows */
		float shine(float time) {
			return 0f;
		}

		/** what to draw besides the body */
		void show(BuddyScene scene, ArsenalStage stage, float time) {
		}

		@Override
		public final float solid(float time) {
			// While the body is away the home body draws fully clear, and only the copy drawn in
			// draw() sets copy and so stays solid.
			return !copy && away(time) != null ? 0f : 1f;
		}

		@Override
		public final float glow(float time, float amount) {
			// Same rule as solid: the home body gives no glow while away.
			return !copy && away(time) != null ? 0f : shine(time);
		}

		@Override
		public final void draw(BuddyScene scene, ArsenalStage stage, float time) {
			// Asked once per frame; the same time must give the same answer, because solid, glow
			// and point each ask it again.
			float[] xz = away(time);

			if (xz != null) {
				float scale = px(scene, time);
				// Set so solid and glow report the copy as visible while scene.body draws it.
				copy = true;

				// The finally makes sure copy is reset even if drawing throws, otherwise the home
				// body would show and glow next frame.
				try {
					// The offset goes from body pixels to metres; the home body itself stays
					// hidden by the solid rule.
					scene.body(stage, time, xz[0] * scale, xz[1] * scale, xz[2] * scale, 1f);
				} finally {
					copy = false;
				}
			}

			// Extras are drawn whether or not the body is away.
			show(scene, stage, time);
		}

		/**
		 * a body pixel in metres, following the body's swell, tilt, roll, turn and trip.
		 */
		final float[] point(BuddyScene scene, float time, float x, float y, float z) {
			// Follows the same transforms as the body so attached effects stay on it: swell, then
			// the vertical factor at[5], then tilt, roll, turn and finally the away offset.
			float[] at = Buddy.creature(time);
			float scale = px(scene, time);

			float grow = swell(time);
			float px = x * grow;
			// Shifts by MIDDLE so the rotations pivot about the body's middle, 9.9 px above the
			// feet, not about the feet.
			float py = (y * grow) * at[5] - MIDDLE;
			float pz = z * grow;

			double tilt = Math.toRadians(wobble(time));
			// Tilt turns in the x-y plane, in degrees from wobble().
			float xr = (float) (px * Math.cos(tilt) + py * Math.sin(tilt));
			float yr = (float) (py * Math.cos(tilt) - px * Math.sin(tilt));

			// Roll is given in full turns: 0.25 is a quarter turn about the x axis.
			double roll = 2d * Math.PI * roll(time);
			float yr2 = (float) (yr * Math.cos(roll) + pz * Math.sin(roll));
			float zr = (float) (pz * Math.cos(roll) - yr * Math.sin(roll));

			double twist = Math.toRadians(twirl(time));
			float cosY = (float) Math.cos(twist), sinY = (float) Math.sin(twist);
			float x2 = xr * cosY - zr * sinY;
			// Negates z, so the body's front (positive z here) points to negative world z,
			// matching ground().
			float z2 = -xr * sinY - zr * cosY;

			float[] xz = away(time);
			// The flown offset is added after the rotations, so it moves the body without turning
			// it.
			if (xz != null) {
				x2 += xz[0];
				yr2 += xz[1];
				z2 += xz[2];
			}

			// Adds MIDDLE back to undo the shift made before the rotations.
			return new float[]{ at[0] + x2 * scale, scene.base(time) + (MIDDLE + yr2) * scale, at[2] + z2 * scale };
		}

		/** a body pixel projected, {@link #point} then {@link BuddyScene#at} */
		final float[] seen(BuddyScene scene, ArsenalStage stage, float time, float x, float y, float z) {
			// Gives a world spot; callers that spawn particles or lights need the projected spot
			// from seen().
			float[] at = point(scene, time, x, y, z);

			return scene.at(stage, at[0], at[1], at[2]);
		}
	}

	/**
	 * Panda: tumbles over with the held item, then sits and munches a bamboo in three bites while leaves swirl around.
	 */
	private static BuddyShape panda() {
		final int fur = 0xF4F2EC;
		final int muzzle = 0xFFFBF0;
		final int dark = 0x2E2B34;
		final int paw = 0x5A5562;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint fluff = BuddyShape.fur(fur);
		BuddyShape.Paint charcoal = BuddyShape.fur(dark);

		BuddyShape.Paint p = BuddyBodies.paw(dark, paw);

		s.part("right_leg", null, -1.8f, 21, 0.5f)
				.box(-1, 0, -1.5f, 2, 3, 3, p);
		s.part("left_leg", null, 1.8f, 21, 0.5f)
				.box(-1, 0, -1.5f, 2, 3, 3, p);

		// A light belly below a dark shoulder band.
		BuddyShape.Paint tummy = BuddyBodies.belly(fur, muzzle);

		// Top and the two upper rows of the sides are dark, which gives the shoulder band; the
		// bottom face is always belly.
		BuddyShape.Paint torso = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.TOP || (face != BuddyShape.Face.BOTTOM && y <= 1)
				? charcoal.at(face, o, y, sx, sy, front) : tummy.at(face, o, y, sx, sy, front);
		s.part("body", null, 0, 21, 0)
				.box(-3.5f, -6, -3, 7, 6, 6, torso);

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return fluff.at(face, o, y, sx, sy, front);
			}

			// Distance from the nearer edge, so one rule paints both halves the same.
			int mirror = Math.min(o, sx - 1 - o);

			// The dark eye patches
			boolean patch = y == 1 && (mirror == 2 || mirror == 3)
					|| y == 2 && mirror >= 1 && mirror <= 3
					|| y == 3 && (mirror == 1 || mirror == 2)
					|| (y == 4 && mirror == 1);

			if (patch) {
				// `front` picks the closed-eye face: the patches get a light arch in place of an
				// eye.
				if (front) {
					if ((y == 1 && mirror == 2) || (y == 2 && (mirror == 1 || mirror == 3))) {
						return 0xFFC8C4D2;
					}
					return BuddyShape.shade(dark, 1.0f);
				}

				// The open eye: a highlight at row 2 and a grey lower pupil at row 3, with the
				// patch around them.
				if (y == 2 && mirror == 2) {
					return 0xFFFFFFFF;
				}

				if (y == 3 && mirror == 2) {
					return 0xFF6E6A7A;
				}

				return BuddyShape.shade(dark, 0.95f + 0.06f * BuddyShape.grain(o, y, 61));
			}

			// Blush on the outermost columns, under the patches.
			if (y == 4 && mirror == 0) {
				return 0xFFFFB0C4;
			}

			return fluff.at(face, o, y, sx, sy, front);
		};

		s.part("head", "body", 0, -6, -0.5f)
				.box(-4.5f, -6, -4, 9, 6, 7, headSkin);

		BuddyShape.Paint snout = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.FRONT && o == 1) {
				if (y == 0) {
					return 0xFF1E1A22;
				}
				return front ? 0xFFFF7FA0 : 0xFF6A5A62;
			}

			return BuddyShape.shade(muzzle, 0.97f + 0.05f * BuddyShape.grain(o, y, face.ordinal() + 62));
		};

		s.part("snout", "head", 0, -1.5f, -4)
				.box(-1.5f, -1.5f, -1, 3, 2, 1, snout);

		// Round ears: the outer top corners of the front and back are cut away.
		BuddyShape.Paint discs = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK
				? (y == 0 && (o == 0 || o == sx - 1) ? 0 : charcoal.at(face, o, y, sx, sy, front)) : charcoal.at(face, o, y, sx, sy, front);
		s.part("right_ear", "head", -3.3f, -6, 0, 0, 0, -0.20f)
				.box(-1.5f, -2.5f, -1, 3, 3, 2, discs);
		s.part("left_ear", "head", 3.3f, -6, 0, 0, 0, 0.20f)
				.box(-1.5f, -2.5f, -1, 3, 3, 2, discs);

		s.part("right_arm", "body", -3.5f, -5, -0.5f)
				.box(-2, 0, -1, 2, 4, 2, p);
		s.part("left_arm", "body", 3.5f, -5, -0.5f)
				.box(0, 0, -1, 2, 4, 2, p);

		s.part("tail", "body", 0, -1.5f, 3)
				.box(-1, -1, 0, 2, 2, 1, fluff);

		return s;
	}

	private static final class Panda extends Trick {
		/** The tumble. */
		private static final float ROLL = 1.0899999f;
		private static final float ROLLED = 1.39f;
		/** The three bites */
		private static final float[] BITES = { 0.43f, 0.51f, 0.59f };
		private static final int LEAF_COUNT = 10;

		/**
		 * Starts as the empty stack and is only filled in setUp(), so the item is made when the
		 * trick is set up.
		 */
		private class_1799 bamboo = class_1799.field_8037;

		@Override
		public void setUp() {
			bamboo = new class_1799(class_1802.field_8648);
		}

		/** The tumble progress, for roll() */
		private static float rolling(float time) {
			// 0 before ROLL, 1 after ROLLED, eased between.
			return Ease.inOutSine(Ease.seg(time, ROLL, ROLLED));
		}

		/** The body tucks in for the tumble. */
		private static float curl(float time) {
			return Ease.window(time, 1.05f, 1.1299999f, 1.33f, 1.41f);
		}

		/** The arms hug the item through the tumble. */
		private static float hug(float time) {
			return Ease.window(time, 1.03f, 1.1099999f, 1.38f, 1.46f);
		}

		/** The sitting meal */
		private static float eating(float time) {
			return Ease.window(time, 1.37f, 1.4499999f, 1.64f, 1.72f);
		}

		/** The mouth open amount, a short pulse at each bite. */
		private static float chomp(float time) {
			float amount = 0f;
			for (float bite : BITES) {
				float at = 1.05f + bite;
				// A short pulse around each bite: open over 40 ms before it, shut 30 ms after; max
				// keeps the pulses from adding up.
				amount = Math.max(amount, Ease.window(time, at - 0.045f, at - 0.005f, at + 0.005f, at + 0.035f));
			}

			return amount;
		}

		/** Bites taken so far, for shrinking the bamboo. */
		private static int bitten(float time) {
			int count = 0;
			for (float bite : BITES) {
				// Counts bites whose time has passed, 0 to 3.
				count += time >= 1.05f + bite ? 1 : 0;
			}

			return count;
		}

		@Override
		public float roll(float time) {
			// Negative turns the tumble the other way; a full value of 1 is a complete turn.
			return -rolling(time);
		}

		@Override
		public float floating(float time) {
			float hop = rolling(time);
			// A 4.5 px hop that peaks halfway through the tumble; nothing before or after.
			float pop = hop > 0f && hop < 1f ? 4.5f * Ease.sin((float) Math.PI * hop) : 0f;

			// Sinks 1.5 px while eating, which reads as sitting down.
			return (pop - 1.5f * eating(time)) * PIXEL;
		}

		@Override
		public float swell(float time) {
			return 1f - 0.08f * curl(time);
		}

		@Override
		public boolean otherFace(float time) {
			return curl(time) > 0.5f || chomp(time) > 0.3f;
		}

		@Override
		public float lift() {
			return 0.4f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float curl = curl(time);
			float eating = eating(time);

			state.hop = Math.max(state.hop, curl);
			state.nod += 0.55f * curl;

			// Blends toward the hug pose first and then toward the eating pose, so eating wins
			// when both are active.
			state.arms = Ease.mix(Ease.mix(state.arms, 0.30f, hug(time)), 0.38f, eating);
			state.tilt = Ease.mix(state.tilt, 0.14f, eating);

			for (float bite : BITES) {
				float at = 1.05f + bite;
				// One nod impulse on each bite.
				state.nod += Ease.impulse(time, at, 0.18f, 0.04f);
			}
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;
			float eating = eating(age);

			// Leaves every part as the model set it outside the meal.
			if (eating <= 0f) {
				return;
			}

			// Seated: the legs swing forward.
			for (String name : new String[]{ "right_leg", "left_leg" }) {
				class_630 leg = part.apply(name);
				// Blending by the eating amount lets the legs swing in and out smoothly.
				leg.field_3654 = Ease.mix(leg.field_3654, -1.4f, eating);
			}

			// The right paw lifts the bamboo to the mouth.
			class_630 right = part.apply("right_arm");
			right.field_3654 = Ease.mix(right.field_3654, -2.15f - 0.25f * chomp(age), eating);
			right.field_3675 = Ease.mix(right.field_3675, -0.55f, eating);
			right.field_3674 = Ease.mix(right.field_3674, 0f, eating);
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			// The item is taken from 1.03 s and given back by 1.73 s; outside that the default
			// hold is used.
			if (time < 1.03f || time >= 1.73f) {
				return null;
			}

			float[] sky = scene.held(time);
			float[] mouth = point(scene, time, 0f, 8.5f, 5.5f);

			// Set aside beside the body while eating.
			float[] chew = point(scene, time, 5.5f, 7.5f + 0.4f * Ease.sin(time * 9f), 3.5f);
			float lift = Ease.inOutSine(Ease.seg(time, 1.03f, 1.1099999f));
			float eat = Ease.inOutSine(Ease.seg(time, 1.37f, 1.47f));
			float lower = Ease.inOutSine(Ease.seg(time, 1.63f, 1.73f));

			// Held to mouth on the lift, mouth to side while eating, side back to held at the end;
			// each stage eases in its own window.
			return mix(mix(mix(sky, mouth, lift), chew, eat), sky, lower);
		}

		@Override
		public float[] toolTurn(float time) {
			// Spins the item one turn with the tumble and tilts it in the hug.
			if (time < ROLL || time >= 1.47f) {
				return null;
			}

			float hug = hug(time);
			// The last value shrinks the item by up to 10 % while hugged.
			return new float[]{ 0f, 360f * rolling(time), -45f + 25f * hug, 1f - 0.10f * hug };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			// a burst on the ground when the tumble ends
			if (Summoning.passed(stage, time, ROLLED)) {
				float[] belly = ground(scene, time, 0f, 1.0f, 0f);
				sparkle(stage, scene.at(stage, belly[0], belly[1], belly[2]), 6, 0.6f, scale, 0xFFFFFFFF, 0xFF9AE8A0);
			}

			for (int index = 0; index < BITES.length; index++) {
				if (Summoning.passed(stage, time, 1.05f + BITES[index])) {

					// Crumbs and a leaf scrap at the mouth on each bite.
					float[] muzzle = seen(scene, stage, time, 0f, 11.0f, 5.5f);

					for (int dust = 0; dust < stage.many(5); dust++) {
						ArsenalStage.Bit crumb = stage.add(3, muzzle[0] + stage.camX, muzzle[1] + stage.camY, muzzle[2] + stage.camZ);
						float[] d = stage.direction();
						crumb.vx = d[0] * 0.5f;
						crumb.vy = 0.4f + 0.4f * stage.random.nextFloat();
						crumb.vz = d[2] * 0.5f;
						crumb.gravity = -5;
						crumb.drag = 0.6f;

						crumb.look(0.45f, 0.035f * scale, 0.025f * scale, 0xFFC8F08A, 0x405AA83C);
					}

					ArsenalStage.Bit scrap = stage.add(10, muzzle[0] + stage.camX, muzzle[1] + stage.camY, muzzle[2] + stage.camZ);
					scrap.vx = stage.spread(0.3f);
					scrap.vy = 0.35f;
					scrap.vz = stage.spread(0.3f);
					scrap.gravity = -1.2f;
					scrap.drag = 1.4f;
					scrap.spin = stage.spread(4.0f);
					// Bites 0, 1, 2 pick leaf tiles 0, 5, 10.
					scrap.texture = LEAVES[(index * 5) % LEAVES.length];

					int leaf = GREENS[index % GREENS.length];
					scrap.look(0.90f, 0.05f * scale, 0.05f * scale, leaf, leaf & 0xFFFFFF);
				}
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			float scale = scene.near() * scene.zoom();

			// The bamboo pops in at the mouth and gets shorter with every bite
			float grow = Ease.outBack(Ease.seg(time, ROLLED, 1.47f), 1.5f) * (1f - Ease.seg(time, 1.65f, 1.7f));

			if (grow > 0.01f && time < 1.75f) {
				// Moves toward the mouth as it opens on each bite.
				float[] mouth = seen(scene, stage, time, -2.2f + 0.8f * chomp(time), 11.5f, 5.5f + 0.6f * chomp(time));
				// Each bite takes 15 %: three bites leave 55 % of the length.
				float size = 0.55f * scale * grow * (1f - 0.15f * bitten(time));

				stage.item(91, bamboo, mouth[0], mouth[1], mouth[2], size, stage.facing(), 20f, 15f + 10f * chomp(time), class_4608.field_21444);
			}

			// Leaves swirling up around the tumble
			float[] at = Buddy.creature(time);
			float near = px(scene, time);
			float foot = ground(scene, time, 0f, 0f, 0f)[1];

			for (int index = 0; index < LEAF_COUNT; index++) {
				// Leaves start 25 ms apart from the start of the tumble.
				float age = time - (ROLL + 0.025f * index);
				float life = 0.50f + 0.20f * rnd(index, 1);
				// Each leaf lives 0.5 to 0.7 s and is skipped outside that.
				if (age < 0f || age > life) {
					continue;
				}

				float spread = age / life;
				// A fixed starting angle per leaf plus 10 radians per second of swirl.
				double angle = rnd(index, 2) * 2f * Math.PI + 10f * age;
				float ring = (7f + 6f * spread + 2f * rnd(index, 3)) * near;
				float up = (2f + 8f * rnd(index, 4) + 14f * spread) * near;

				float[] leaf = scene.at(stage, at[0] + ring * (float) Math.cos(angle), foot + up, at[2] + ring * (float) Math.sin(angle));

				// Fades in over 60 ms and fades out over the last 35 % of life.
				float alpha = Math.min(1f, age / 0.06f) * (1f - Ease.seg(spread, 0.65f, 1f));

				WorldQuads.billboard(stage.shaded(LEAVES[index % LEAVES.length]), leaf[0], leaf[1], leaf[2], 0.05f * scale, (float) angle * 1.3f + rnd(index, 5) * 6f, stage.right, stage.up, BuddyScene.alpha(GREENS[index % GREENS.length], alpha));
			}
		}
	}

	/**
	 * Otter: lies back in a pool, knocks a clam three times with the held item, cracks it open to a glowing pearl and stands up again.
	 */
	private static BuddyShape otter() {
		final int fur = 0x8A5A3A;
		final int belly = 0xB48458;
		final int muzzle = 0xE6D6BE;
		final int paw = 0x4E3222;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint dark = BuddyShape.fur(fur);
		BuddyShape.Paint lighter = BuddyShape.fur(muzzle);

		BuddyShape.Paint p = BuddyBodies.paw(fur, paw);

		s.part("right_leg", null, -1.8f, 22, 0.5f)
				.box(-1, 0, -2, 2, 2, 3, p);
		s.part("left_leg", null, 1.8f, 22, 0.5f)
				.box(-1, 0, -2, 2, 2, 3, p);

		s.part("body", null, 0, 22, 0)
				.box(-3.5f, -7, -3, 7, 7, 6, BuddyBodies.belly(fur, belly));

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.BACK) {
				return dark.at(face, o, y, sx, sy, front);
			}

			if (face != BuddyShape.Face.FRONT) {
				return lighter.at(face, o, y, sx, sy, front);
			}

			if (front) {
				// With the other face the eyes become closed arches at columns 1 and 6.
				if (arch(o, y, 1, 2, 2) || arch(o, y, 6, 2, 2)) {
					return EYE;
				}
			} else {
				// A zero result means no eye pixel there, so the head paint continues.
				int eye = BuddyBodies.eye(o, y, 1, 6, 2, 2, 2);
				if (eye != 0) {
					return eye;
				}
			}

			if (y == 4 && (o == 0 || o == 8)) {
				return 0xFFFFB0B8;
			}

			return lighter.at(face, o, y, sx, sy, front);
		};
		s.part("head", "body", 0, -7, -0.5f)
				.box(-4.5f, -6, -4, 9, 6, 7, headSkin);

		BuddyShape.Paint snout = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.FRONT) {
				if (y == 0 && (o == 1 || o == 2)) {
					return 0xFF2A1E1A;
				}

				if (y == 1 && (o == 0 || o == 3)) {
					return 0xFF8A7A68;
				}

				if (y == 1) {
					return front ? 0xFFFF8AA0 : 0xFF6A4A38;
				}
			}

			if (face == BuddyShape.Face.TOP && y == sy - 1 && (o == 1 || o == 2)) {
				return 0xFF2A1E1A;
			}

			return BuddyShape.shade(0xF6EEE2, 0.97f + 0.05f * BuddyShape.grain(o, y, face.ordinal() + 64));
		};
		s.part("snout", "head", 0, -1.5f, -4)
				.box(-2, -1.5f, -1.5f, 4, 2, 2, snout);

		s.part("right_ear", "head", -3.8f, -5.5f, 0)
				.box(-1, -1.5f, -0.5f, 2, 2, 1, dark);
		s.part("left_ear", "head", 3.8f, -5.5f, 0)
				.box(-1, -1.5f, -0.5f, 2, 2, 1, dark);

		s.part("right_arm", "body", -3.5f, -6, -0.5f)
				.box(-2, 0, -1, 2, 3, 2, p);
		s.part("left_arm", "body", 3.5f, -6, -0.5f)
				.box(0, 0, -1, 2, 3, 2, p);

		// Flat broad tail
		s.part("tail", "body", 0, -1, 3, -0.45f, 0, 0)
				.box(-1.5f, -0.5f, 0, 3, 1, 5, BuddyShape.fur(0x6E4630));

		// Striped shell, darker along the bottom edge of the sides.
		BuddyShape.Paint pelt = (face, o, y, sx, sy, front) -> {
			// The bottom row of the sides is darker, 0.86 of the shade, giving the shell a dark
			// lower edge.
			float close = (y == sy - 1 && face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM) ? 0.86f : 1f;

			// Alternating columns give the stripes.
			return BuddyShape.shade(Math.floorMod(o, 2) == 1 ? 0xFFE4EC : 0xF0BCCC, close + 0.04f * BuddyShape.grain(o, y, face.ordinal() + 65));
		};

		// The clam held at the belly, with a pearl in the front and a hinged lid on top.
		BuddyShape.Paint clam = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return pelt.at(face, o, y, sx, sy, front);
			}

			return o == 1 && y == 1 ? 0xFFFFFAFF : BuddyShape.shade(0xFFEEF4, 0.97f);
		};
		// A second layer: only the pearl pixel is set, every other cell is clear (0).
		BuddyShape.Paint clamEye = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.FRONT && o == 1 && y == 1 ? 0xFFFFF0FF : 0;
		s.part("clam", "body", 0, -3.5f, -3)
				.box(-1.5f, -1.5f, -1, 3, 3, 1, clam, clamEye);

		BuddyShape.Paint lid = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.BACK ? BuddyShape.shade(0xFFEEF4, 0.97f) : pelt.at(face, o, y, sx, sy, front);
		s.part("clam_lid", "clam", 0, -1.5f, -1)
				.box(-1.5f, 0, -1, 3, 3, 1, lid);

		return s;
	}

	private static final class Otter extends Trick {
		/**
		 * Lying down takes from 1.05 to 1.21 s, and lying holds until UP.
		 */
		private static final float LYING = 1.2099999f;
		/** The knocks on the clam. */
		private static final float[] KNOCKS = { 0.24f, 0.37f, 0.50f };
		private static final float CRACK = 1.55f;
		private static final float UP = 1.62f;
		private static final float STOOD = 1.73f;
		/** Ripple ring start seconds. */
		private static final float[] RINGS = { 1.17f, 1.29f, 1.42f, 1.55f };

		private static float lying(float time) {
			return Ease.window(time, 1.05f, LYING, UP, STOOD);
		}

		/** The arm swing: held up at rest, each knock a lift and a sharp strike down. */
		private static float swing(float time) {
			// Resting arm value; each knock lifts it by up to 0.30 and then strikes 0.15 below the
			// rest.
			float amount = 0.55f;

			for (float knock : KNOCKS) {
				float at = 1.05f + knock;
				float reach = Ease.inOutSine(Ease.seg(time, at - 0.10f, at - 0.03f));
				float fall = Ease.seg(time, at - 0.03f, at);

				// The lift rises 100 ms before the knock, falls in the last 30 ms, and the strike
				// undershoot recovers within 45 ms after.
				amount += 0.30f * reach * (1f - fall) - 0.15f * fall * (1f - Ease.inOutSine(Ease.seg(time, at + 0.005f, at + 0.05f)));
			}

			return amount;
		}

		/** The clam grows in after lying down and shrinks away at the stand up. */
		private static float clamSize(float time) {
			return Ease.outBack(Ease.seg(time, 1.13f, 1.23f), 1.6f) * (1f - Ease.seg(time, UP, 1.7f));
		}

		/** The lid opens at the crack. */
		private static float opened(float time) {
			return Ease.outBack(Ease.seg(time, CRACK, 1.63f), 1.5f);
		}

		/** The arm pose, blended from the idle to the knocking swing while lying. */
		private static float arms(float time) {
			return Ease.mix(Buddy.arms(time), swing(time), lying(time));
		}

		@Override
		public float roll(float time) {
			return 0.25f * lying(time);
		}

		@Override
		public float floating(float time) {
			// Sunk into the pool, bobbing a little.
			return (-5.5f + 0.5f * Ease.sin(time * 7f)) * PIXEL * lying(time);
		}

		@Override
		public float wobble(float time) {

			// A lazy rock in the water.
			return 4.0f * lying(time) * Ease.sin(time * 4.5f);
		}

		@Override
		float shine(float time) {
			// Glows only while the clam is both open and grown; the bob gives 0.5 to 1.0 of that.
			return opened(time) * clamSize(time) * (0.75f + 0.25f * Ease.sin(time * 10f));
		}

		@Override
		public boolean otherFace(float time) {
			// The other face runs from just after the crack until standing.
			return time > 1.5699999f && time < STOOD;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float lying = lying(time);

			state.arms = arms(time);
			// Damps the hop to zero while lying.
			state.hop *= 1f - lying;
			state.nod += 0.3f * lying;
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;

			class_630 clam = part.apply("clam");
			float size = clamSize(age);

			// Hidden when tiny; the scale is still kept at 0.01 or above so it never goes to zero.
			clam.field_3665 = size > 0.01f;
			size = Math.max(0.01f, size);

			clam.field_37938 = size;
			clam.field_37939 = size;
			clam.field_37940 = size;

			float knock = 0f;
			for (float at : KNOCKS) {
				knock += Ease.impulse(age, 1.05f + at, 0.25f, 0.03f);
			}

			// The knocks slam the lid down briefly on top of the crack opening.
			part.apply("clam_lid").field_3654 = -1.9f * opened(age) - knock;

			// Paddling legs and a raised tail while lying.
			float lying = lying(age);

			part.apply("right_leg").field_3654 += 0.35f * lying * Ease.sin(age * 9f);
			part.apply("left_leg").field_3654 -= 0.35f * lying * Ease.sin(age * 9f);
			part.apply("tail").field_3654 -= 1.05f * lying;
		}

		private float[] paws(BuddyScene scene, float time) {
			// An arm value of 0 points the paws down and 0.5 points them straight forward.
			double arms = Math.PI * arms(time);

			float body0 = 8.0f;
			float reach = 7.8f;

			float forward = reach * (float) Math.sin(arms);
			float drop = reach * (float) Math.cos(arms);

			// The paws sit 7.8 px along the swung arm from a shoulder 8 px up.
			return point(scene, time, 0f, body0 - drop, 0.5f + forward);
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {

			// Held in the paws while lying.
			float windIn = Ease.window(time, 1.03f, 1.17f, 1.64f, STOOD);

			if (windIn <= 0f) {
				return null;
			}

			return mix(scene.held(time), paws(scene, time), windIn);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			// A splash as it lies down in the pool
			if (Summoning.passed(stage, time, 1.17f)) {
				float[] jet = ground(scene, time, 0f, 3f, 0f);
				// Drops 3 px above the ground at the lying down splash.
				drops(stage, scene.at(stage, jet[0], jet[1], jet[2]), 12, 1.1f * scale, scale);
			}

			// The knocks splash and spark at the clam, the crack sparks brighter
			float[] mesh = seen(scene, stage, time, 0f, 5.5f, 4.5f);

			for (float knock : KNOCKS) {
				if (Summoning.passed(stage, time, 1.05f + knock)) {
					drops(stage, mesh, 7, 0.9f * scale, scale);
					sparkle(stage, mesh, 3, 0.5f, scale, 0xFFFFFFFF, 0xFFFFC8D8);
				}
			}

			// The crack sparkles at 1.57 s, after the opened() ramp starts at CRACK.
			if (Summoning.passed(stage, time, 1.5699999f)) {
				sparkle(stage, mesh, 14, 1.0f, scale, 0xFFFFFFFF, 0xFFFFC8E0);
			}

		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			// The pool sits 1 px behind centre and grows with lying.
			pool(scene, stage, time, lying(time), 15, -1f, RINGS);

			// The pearl glow in the open clam
			float bloom = opened(time) * clamSize(time);

			if (bloom > 0.01f) {
				float size = scene.near() * scene.zoom();

				float[] mouth = seen(scene, stage, time, 0f, 5.5f, 4.6f);

				// A wide pink glow with a small bright core.
				stage.light(mouth[0], mouth[1], mouth[2], 0.20f * size * bloom, BuddyScene.alpha(0xFFFFC8E8, 0.50f * bloom));
				stage.light(mouth[0], mouth[1], mouth[2], 0.07f * size * bloom, BuddyScene.alpha(0xFFFFFFFF, 0.90f * bloom));
			}
		}
	}

	/**
	 * Bumblebee: hovers, then flies a figure eight with the held item, leaving a golden trail and dripping honey.
	 */
	private static BuddyShape bumblebee() {
		final int yellow = 0xFFD23C;
		final int black = 0x2E2824;
		final int cheek = 0xFFF0CC;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint yellowFur = BuddyShape.fur(yellow);
		BuddyShape.Paint blackFur = BuddyShape.fur(black);

		s.part("right_leg", null, -1.5f, 21, 0)
				.box(-0.5f, 0, -0.5f, 1, 2, 1, blackFur);
		s.part("left_leg", null, 1.5f, 21, 0)
				.box(-0.5f, 0, -0.5f, 1, 2, 1, blackFur);

		// Striped body: black bands across the yellow, a pale belly
		BuddyShape.Paint abdomen = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.TOP) {
				return yellowFur.at(face, o, y, sx, sy, front);
			}

			if (face == BuddyShape.Face.BOTTOM || y == sy - 1) {
				return BuddyShape.shade(cheek, 0.94f + 0.06f * BuddyShape.grain(o, y, face.ordinal() + 70));
			}

			return y == 2 || y == 3 || y == 5 ? blackFur.at(face, o, y, sx, sy, front) : yellowFur.at(face, o, y, sx, sy, front);
		};
		s.part("body", null, 0, 21, 0.5f)
				.box(-3.5f, -7, -3, 7, 7, 6, abdomen);

		s.part("stinger", "body", 0, -1.5f, 3)
				.box(-0.5f, -0.5f, 0, 1, 1, 1, BuddyShape.flat(0xFF2A2420));

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return yellowFur.at(face, o, y, sx, sy, front);
			}

			if (front) {
				if (arch(o, y, 1, 2, 3) || arch(o, y, 5, 2, 3)) {
					return EYE;
				}
			} else {
				int eye = BuddyBodies.eye(o, y, 1, 5, 2, 2, 3);
				if (eye != 0) {
					return eye;
				}
			}

			if (y == 5 && (o == 0 || o == 7)) {
				return 0xFFFF9A9A;
			}

			if (y == 5 && (o == 3 || o == 4)) {
				return front ? 0xFFFF7FA0 : 0xFF6A3A1E;
			}

			return BuddyShape.shade(0xFFDE5A, 0.97f + 0.05f * BuddyShape.grain(o, y, 71));
		};
		s.part("head", "body", 0, -7, -0.5f)
				.box(-4, -7, -3.5f, 8, 7, 7, headSkin);

		// Antennae: a dark stem with a ball tip.
		BuddyShape.Paint nub = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.BOTTOM || o != 0 || y != 0 ? BuddyShape.shade(black, 1.05f) : 0xFFFFE070;
		s.part("antenna", "head", 0, -7, -1)
				.box(-2.5f, -3, -0.5f, 1, 3, 1, blackFur)
				.box(1.5f, -3, -0.5f, 1, 3, 1, blackFur)
				.box(-3.5f, -5, -1, 2, 2, 2, nub)
				.box(1.5f, -5, -1, 2, 2, 2, nub);

		// See-through wings: cut corners, a brighter rim and faint diagonal veins.
		BuddyShape.Paint vane = (face, o, y, sx, sy, front) -> {
			boolean edgeX = o == 0 || o == sx - 1;
			boolean edgeY = y == 0 || y == sy - 1;

			if (edgeX && edgeY) {
				return 0;
			}

			boolean rim = edgeX || edgeY;
			boolean vein = (face == BuddyShape.Face.FRONT || face == BuddyShape.Face.BACK) && Math.floorMod(o - y, 3) == 0;

			return rim ? 0xD8FFFFFF : vein ? 0xB0D8F0FF : 0x80E8F8FF;
		};
		s.part("right_wing", "body", -1.5f, -7, 2, 0, 0.45f, -0.30f)
				.box(-6, -5, 0, 6, 5, 1, vane);
		s.part("left_wing", "body", 1.5f, -7, 2, 0, -0.45f, 0.30f)
				.box(0, -5, 0, 6, 5, 1, vane);

		s.part("right_arm", "body", -3.5f, -6, -1)
				.box(-1, 0, -0.5f, 1, 3, 1, blackFur);
		s.part("left_arm", "body", 3.5f, -6, -1)
				.box(0, 0, -0.5f, 1, 3, 1, blackFur);

		return s;
	}

	private static final class Bumblebee extends Trick {
		/**
		 * The flight runs from 1.09 to 1.69 s.
		 */
		private static final float FROM = 1.0899999f;
		private static final float TO = 1.69f;
		/** body pixels out to either side of the eight */
		private static final float WIDE = 13f;
		/** body pixels of the loops up and down */
		private static final float LOOP = 6.5f;
		/**
		 * How far the whole eight is raised above the hover, in body pixels.
		 */
		private static final float RAISE = 7f;
		/**
		 * Number of trail lights behind the bee.
		 */
		private static final int TRAIL = 14;

		/** The eased progress around the eight. */
		private static float round(float time) {
			return Ease.inOutSine(Ease.seg(time, FROM, TO));
		}

		/** How far the flight is raised above the hover. */
		private static float raised(float time) {
			return Ease.window(time, FROM, 1.2099999f, 1.57f, TO);
		}

		/** The figure eight: x = W sin, y = raise + L sin 2. */
		private static float[] eight(float time) {
			// One full turn over the flight: x goes out and back once while y makes two loops,
			// which traces the eight.
			float turn = 2f * (float) Math.PI * round(time);

			return new float[]{ WIDE * Ease.sin(turn), RAISE * raised(time) + LOOP * Ease.sin(2f * turn) };
		}

		/** The sideways direction of travel: +1 heading out, -1 on the way back. */
		private static float heading(float time) {
			float turn = 2f * (float) Math.PI * round(time);

			// The cosine is the sign of dx/dt, scaled to zero at the ends of the flight by
			// raised().
			return Ease.cos(turn) * raised(time);
		}

		@Override
		float[] away(float time) {
			// Outside the flight the body stays home and is drawn there.
			if (time <= FROM || time >= TO) {
				return null;
			}

			float[] xy = eight(time);

			return new float[]{ xy[0], xy[1], 0f };
		}

		@Override
		public float floating(float time) {
			return (5.0f + 1.2f * Ease.sin(time * 6f)) * PIXEL;
		}

		@Override
		public float twirl(float time) {
			// Yaws and leans into the direction of travel.
			return -32f * heading(time);
		}

		@Override
		public float wobble(float time) {
			return 14f * heading(time);
		}

		@Override
		public boolean otherFace(float time) {
			return raised(time) > 0.40f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			// The wings always flap, at the hover and in flight.
			state.flap = 1f;
			state.hop = 0.5f;
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			// Twitching antennae.
			part.apply("antenna").field_3654 += 0.15f * Ease.sin(state.age * 17f) * (0.3f + on(state.age));
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {

			// The item rides along the eight, leaning into the turns.
			float[] xy = away(time);

			// The item only leaves the hand while the body flies.
			if (xy == null) {
				return null;
			}

			float[] sword = scene.held(time);
			float scale = px(scene, time);

			// Trails 2.5 px behind the direction of travel.
			float lean = -2.5f * heading(time);

			return new float[]{ sword[0] + (xy[0] + lean) * scale, sword[1] + xy[1] * scale, sword[2] };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			// Honey drips below the item during the flight.
			float weight = raised(time);

			float[] lead = tool(scene, time);
			// A chance per frame scaled by power and quality, so drips thin out at low quality.
			if (lead != null && weight > 0.1f && stage.random.nextFloat() < power * 22f * ArsenalStage.quality()) {
				// The drip starts 2.5 px below the item.
				float[] behind = scene.at(stage, lead[0], lead[1] - 2.5f * px(scene, time), lead[2]);

				ArsenalStage.Bit spark = stage.add(3, behind[0] + stage.camX + stage.spread(0.03f * scale), behind[1] + stage.camY, behind[2] + stage.camZ + stage.spread(0.03f * scale));
				spark.vy = -0.15f;
				spark.gravity = -6;
				spark.drag = 0.3f;
				spark.look(0.6f + 0.3f * stage.random.nextFloat(), 0.05f * scale, 0.035f * scale, 0xFFFFC23A, 0x80E08A10);
			}

			// A burst at the held spot when the flight ends.
			if (Summoning.passed(stage, time, 1.6800001f)) {
				float[] sword = scene.held(time);
				sparkle(stage, scene.at(stage, sword[0], sword[1], sword[2]), 12, 0.9f, scale, 0xFFFFFFFF, 0xFFFFC840);
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			float near = scene.near() * scene.zoom();

			// A fading trail of lights along the eight behind the bee
			float[] at = Buddy.creature(time);
			float scale = px(scene, time);

			for (int index = 1; index <= TRAIL; index++) {
				float behind = time - 0.022f * index;

				// Trail samples outside the flight are skipped, so the trail grows in at the start
				// and shrinks at the end.
				if (behind <= FROM || behind >= TO) {
					continue;
				}

				float[] xy = eight(behind);

				// Older samples are dimmer: index 1 is 14/15 bright, index 14 is 1/15.
				float fade = (1f - index / 15f) * raised(behind);

				// 11.9 px lifts the trail from the ground to about the middle of the flown body.
				float[] seen = scene.at(stage, at[0] + xy[0] * scale, scene.base(time) + (11.9f + xy[1]) * scale, at[2]);

				stage.light(seen[0], seen[1], seen[2], 0.07f * near * fade, BuddyScene.alpha(0xFFFFC840, 0.55f * fade));
			}

			// A glow around the carried item.
			float up = raised(time);
			float[] dot = tool(scene, time);

			if (dot != null && up > 0.01f) {
				float[] mark = scene.at(stage, dot[0], dot[1], dot[2]);

				stage.light(mark[0], mark[1], mark[2], 0.30f * near * up, BuddyScene.alpha(0xFFFFC23A, 0.30f * up));
			}
		}
	}

	/**
	 * Chick: sits in an egg shell, hops out to the side with the held item, dances, peeps and hops back into its shell.
	 */
	private static BuddyShape chick() {
		final int yellow = 0xFFE45A;
		final int light = 0xFFF4B0;
		final int orange = 0xFFFF9A2A;
		final int eggShell = 0xF4EEDE;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint baby = (face, o, y, sx, sy, front) -> {
			float j = BuddyShape.grain(o, y, face.ordinal() + 66);
			int tone = j > 0.86f ? light : yellow;

			float shade = 0.95f + 0.08f * j + (face == BuddyShape.Face.TOP ? 0.04f : face == BuddyShape.Face.BOTTOM ? -0.12f : 0f);

			return BuddyShape.shade(tone, shade);
		};
		BuddyShape.Paint toe = BuddyShape.flat(orange);
		s.part("right_leg", null, -1.3f, 22, 0)
				.box(-0.5f, 0, -0.5f, 1, 1, 1, toe)
				.box(-1, 1, -1.5f, 2, 1, 2, toe);
		s.part("left_leg", null, 1.3f, 22, 0)
				.box(-0.5f, 0, -0.5f, 1, 1, 1, toe)
				.box(-1, 1, -1.5f, 2, 1, 2, toe);

		s.part("body", null, 0, 22, 0)
				.box(-3.5f, -6, -3, 7, 6, 6, baby);

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return baby.at(face, o, y, sx, sy, front);
			}

			if (front) {
				if (arch(o, y, 1, 2, 3) || arch(o, y, 6, 2, 3)) {
					return EYE;
				}
			} else {
				int eye = BuddyBodies.eye(o, y, 1, 6, 3, 2, 2);
				if (eye != 0) {
					return eye;
				}
			}

			if (y == 5 && (o == 0 || o == 8)) {
				return 0xFFFFA0A8;
			}

			return baby.at(face, o, y, sx, sy, front);
		};
		s.part("head", "body", 0, -6, -0.5f)
				.box(-4.5f, -8, -4, 9, 8, 8, headSkin);

		s.part("beak", "head", 0, -3, -4)
				.box(-1, -1, -1.5f, 2, 1, 2, BuddyShape.flat(orange));
		s.part("beak_low", "beak", 0, 0, -0.5f)
				.box(-1, 0, -1, 2, 1, 1, BuddyShape.flat(0xFFE07A20));

		// A tuft on the crown.
		BuddyShape.Paint fluff = BuddyShape.fur(light);
		s.part("tuft", "head", 0, -8, -1, 0.2f, 0, 0)
				.box(-0.5f, -2, -0.5f, 1, 2, 1, fluff)
				.box(0.5f, -1.5f, -0.5f, 1, 1, 1, fluff);

		// Small wings.
		s.part("right_arm", "body", -3.5f, -5, -0.5f)
				.box(-1, 0, -1.5f, 1, 3, 3, baby);
		s.part("left_arm", "body", 3.5f, -5, -0.5f)
				.box(0, 0, -1.5f, 1, 3, 3, baby);

		s.part("tail", "body", 0, -2, 3, 0.6f, 0, 0)
				.box(-1, -0.5f, 0, 2, 1, 2, baby);

		// The lower egg shell: four walls and a floor, with a jagged top edge and a few speckles.
		BuddyShape.Paint shell = (face, o, y, sx, sy, front) -> {
			boolean top = face == BuddyShape.Face.TOP;
			// Top faces lose a checkerboard; side walls lose every other pixel of the top row,
			// which gives the jagged rim.
			if (top ? Math.floorMod(o + y, 2) == 1 : face != BuddyShape.Face.BOTTOM && y == 0 && Math.floorMod(o, 2) == 1) {
				return 0;
			}

			float j = BuddyShape.grain(o, y, face.ordinal() + 67);

			// About 7 % of side pixels become brown speckles.
			if (j > 0.93f && !top) {
				return BuddyShape.shade(0xC8A880, 1f);
			}

			// Sides darken a little toward the bottom; tiny faces of 2 rows or less skip that,
			// which also avoids dividing by zero.
			float shade = (top ? 1.04f : 0.97f) + 0.05f * j - (!top && sy > 2 ? 0.08f * y / (sy - 1) : 0f);

			return BuddyShape.shade(eggShell, shade);
		};
		// Four walls and a floor left open at the top, so the body sits inside.
		s.part("shell", null, 0, 24, 0)
				.box(-4.5f, -6, -4.5f, 9, 6, 1, shell)
				.box(-4.5f, -6, 3.5f, 9, 6, 1, shell)
				.box(-4.5f, -6, -3.5f, 1, 6, 7, shell)
				.box(3.5f, -6, -3.5f, 1, 6, 7, shell)
				.box(-3.5f, -1, -3.5f, 7, 1, 7, shell);

		return s;
	}

	private static final class Chick extends Trick {
		/**
		 * Out from 1.15 to 1.33 s, dancing until 1.53 s, home by 1.7 s.
		 */
		private static final float OUT = 1.15f;
		private static final float LANDED = 1.3299999f;
		private static final float IN = 1.53f;
		private static final float HOME = 1.7f;
		/** Body pixels to the side of the hop. */
		private static final float SIDE = 9.0f;
		/** Body pixels to the front of the hop. */
		private static final float NEAR = 6.0f;
		/** The peeps. */
		private static final float[] PEEPS = { 0.03f, 0.33f, 0.41f, 0.49f };

		private static final int[] YELLOWS = { 0xFFFFE45A, 0xFFFFF4B0, 0xFFFFD040, 0xFFFFFFFF };

		@Override
		public void setUp() {
			// The feathers use the painted FEATHER sprite, so it must be painted before the first
			// event.
			pictures();
		}

		private static float peep(float time) {
			float stretch = 0f;

			for (float chirp : PEEPS) {
				float at = 1.05f + chirp;
				// Each peep opens over 20 ms, holds 30 ms and closes over 30 ms.
				stretch = Math.max(stretch, Ease.window(time, at, at + 0.02f, at + 0.05f, at + 0.08f));
			}

			return stretch;
		}

		private static float dance(float time) {
			// Two 2.5 px hops while landed, back to back.
			return arc(time, 1.3599999f, 1.42f, 2.5f) + arc(time, 1.43f, 1.4899999f, 2.5f);
		}

		/** The two hops, out and back in. */
		private static float flying(float time) {
			// Sums the two hop windows; they do not overlap, so the result stays in 0..1.
			return Ease.window(time, 1.13f, 1.18f, 1.3f, 1.3499999f) + Ease.window(time, 1.51f, 1.56f, 1.6700001f, 1.72f);
		}

		/**
		 * The hop out to the side, the little dance there and the hop back.
		 */
		@Override
		float[] away(float time) {
			if (time <= OUT || time >= HOME) {
				return null;
			}

			if (time < LANDED) {
				float walk = Ease.seg(time, OUT, LANDED);
				// A 10 px arch at the middle of the hop, both out and back.
				float hop = 10f * Ease.sin((float) Math.PI * walk);

				// Moves right and toward the front (negative z is front here); both end values are
				// held through the dance.
				return new float[]{ SIDE * Ease.inOutSine(walk), hop, -NEAR * Ease.inOutSine(walk) };
			}

			if (time < IN) {
				return new float[]{ SIDE, dance(time), -NEAR };
			}

			float home = Ease.seg(time, IN, HOME);
			float down = 10f * Ease.sin((float) Math.PI * home);

			return new float[]{ SIDE * (1f - Ease.inOutSine(home)), down, -NEAR * (1f - Ease.inOutSine(home)) };
		}

		@Override
		public boolean otherFace(float time) {
			return peep(time) > 0.30f;
		}

		@Override
		public float lift() {
			return 0.30f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float flying = flying(time);

			// The dance height is brought back to 0..1 by dividing by its 2.5 px peak.
			state.hop = Math.max(state.hop, Math.min(1f, flying + dance(time) / 2.5f));

			// Wings flap on the hops and a little during the dance.
			state.armFlap = Math.max(flying, 0.6f * Ease.window(time, LANDED, 1.3599999f, 1.5f, IN));

			state.nod -= 0.20f * peep(time);
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;

			part.apply("beak_low").field_3654 += 0.7f * peep(age);

			// The shell stays where it was while the body hops away.
			float[] goneTo = away(age);
			if (goneTo != null) {
				class_630 shell = part.apply("shell");

				// Moves the shell the other way by the same offset, so while the whole body is
				// drawn away the shell stays at home.
				shell.field_3657 -= goneTo[0];
				shell.field_3656 += goneTo[1];
				shell.field_3655 -= goneTo[2];
			}
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {

			// The item travels with the chick, a little higher on the way out.
			float[] goneTo = away(time);
			if (goneTo == null) {
				return null;
			}

			float[] sword = scene.held(time);
			float scale = px(scene, time);
			// An extra 5 px arch on the way out only.
			float start = time < LANDED ? 5.0f * Ease.sin((float) Math.PI * Ease.seg(time, OUT, LANDED)) : 0f;

			return new float[]{ sword[0] + goneTo[0] * scale, sword[1] + (goneTo[1] + start) * scale, sword[2] + goneTo[2] * scale };
		}

		@Override
		public float[] toolTurn(float time) {
			if (time <= OUT || time >= LANDED) {
				return null;
			}

			float walk = Ease.inOutSine(Ease.seg(time, OUT, LANDED));

			// One full item spin during the hop out.
			return new float[]{ 0f, 360f * walk, -45f, 1f };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			// Feathers and shell dust as it jumps out.
			if (Summoning.passed(stage, time, 1.17f)) {
				// Puffs come 7 px above the ground, at the shell rim.
				float[] behindTail = ground(scene, time, 0f, 7, 0f);
				float[] fluff = scene.at(stage, behindTail[0], behindTail[1], behindTail[2]);
				feathers(stage, fluff, 8, YELLOWS, scale, 0.9f);

				for (int puff = 0; puff < stage.many(6); puff++) {
					ArsenalStage.Bit dust = stage.add(3, fluff[0] + stage.camX, fluff[1] + stage.camY, fluff[2] + stage.camZ);
					float[] d = stage.direction();
					dust.vx = d[0] * 0.6f;
					dust.vy = 0.6f + 0.5f * stage.random.nextFloat();
					dust.vz = d[2] * 0.6f;
					dust.gravity = -7;
					dust.drag = 0.5f;
					dust.look(0.5f, 0.035f * scale, 0.025f * scale, 0xFFFFFAEC, 0x40D8C8A8);
				}
			}

			// Feathers where it lands.
			if (Summoning.passed(stage, time, LANDED)) {
				// Lands at the same offset away() gives for the dance.
				float[] landing = ground(scene, time, SIDE, 4, NEAR);
				feathers(stage, scene.at(stage, landing[0], landing[1], landing[2]), 6, YELLOWS, scale, 0.7f);
			}

			// Back in the shell.
			if (Summoning.passed(stage, time, HOME)) {
				float[] lap = ground(scene, time, 0f, 7, 0f);
				float[] nest = scene.at(stage, lap[0], lap[1], lap[2]);
				feathers(stage, nest, 4, YELLOWS, scale, 0.6f);
				sparkle(stage, nest, 6, 0.6f, scale, 0xFFFFFFFF, 0xFFFFF080);
			}

			// A small glint at the beak for each peep.
			for (float chirp : PEEPS) {
				if (Summoning.passed(stage, time, 1.05f + chirp + 0.02f)) {
					// Rises from the beak and drifts against the facing direction, with strong
					// drag.
					ArsenalStage.Bit peepKept = glint(stage, seen(scene, stage, time, 0f, 11, NEAR), 0.4f, 0.07f * scale, 0xFFFFFFFF, 0xFFF080);
					peepKept.vy = 0.5f;
					peepKept.vx = (float) -stage.aheadX * 0.3f;
					peepKept.vz = (float) -stage.aheadZ * 0.3f;
					peepKept.drag = 2.0f;
				}
			}
		}
	}

	/**
	 * Duck: floats in a pool, squeaks three times while the held item hops and spins on its head, and blows bubbles.
	 */
	private static BuddyShape duck() {
		final int feather = 0xFFD83A;
		final int bill = 0xFFFF8A1E;

		BuddyShape s = new BuddyShape();

		// Shade goes top 1.06, sides 1.03 down to 0.90, bottom 0.80; 2-row faces skip the
		// gradient, which avoids dividing by zero.
		BuddyShape.Paint quack = (face, o, y, sx, sy, front) -> BuddyShape.shade(feather, (face == BuddyShape.Face.TOP ? 1.06f : face == BuddyShape.Face.BOTTOM ? 0.80f : sy > 2 ? 1.03f - 0.13f * y / (sy - 1) : 1f) + 0.02f * BuddyShape.grain(o, y, face.ordinal() + 68));

		// A small light patch on the back.
		BuddyShape.Paint torso = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.TOP && (o == 2 && y >= 2 && y <= 4 || o == 3 && y == 3)
				? 0xFFFFFDE8 : quack.at(face, o, y, sx, sy, front);
		s.part("body", null, 0, 24, 0)
				.box(-5, -8, -5.5f, 10, 8, 11, torso);

		s.part("tail", "body", 0, -6, 5, 0.8f, 0, 0)
				.box(-2, -1, 0, 4, 2, 3, quack);

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return torso.at(face, o, y, sx, sy, front);
			}

			if (front) {
				if (arch(o, y, 1, 2, 3) || arch(o, y, 6, 2, 3)) {
					return EYE;
				}
			} else {
				int eye = BuddyBodies.eye(o, y, 1, 6, 2, 2, 3);
				if (eye != 0) {
					return eye;
				}
			}

			if (y == 5 && (o == 0 || o == 8)) {
				return 0xFFFFA890;
			}

			return quack.at(face, o, y, sx, sy, front);
		};
		s.part("head", "body", 0, -8, -2)
				.box(-4.5f, -9, -4.5f, 9, 9, 9, headSkin);

		// The bill, with a hinged lower half.
		s.part("beak", "head", 0, -3.5f, -4.5f)
				.box(-2.5f, -1, -3, 5, 1, 3, BuddyShape.fur(bill));
		s.part("beak_low", "beak", 0, 0, -0.5f)
				.box(-2, 0, -2.5f, 4, 1, 3, BuddyShape.fur(0xE87410));

		// Wings folded against the body.
		BuddyShape.Paint wing = (face, o, y, sx, sy, front) -> BuddyShape.shade(feather, (y == sy - 1 && face != BuddyShape.Face.TOP ? 0.86f : 0.96f) + 0.04f * BuddyShape.grain(o, y, 69));
		s.part("right_arm", "body", -5, -7, 0)
				.box(-1, 0, -3, 1, 4, 6, wing);
		s.part("left_arm", "body", 5, -7, 0)
				.box(0, 0, -3, 1, 4, 6, wing);

		return s;
	}

	private static final class Duck extends Trick {
		/** The three squeaks and the length of the item's hop on each. */
		private static final float[] SQUEAKS = { 0.12f, 0.31f, 0.50f };
		private static final float[] HOPS = { 0.15f, 0.17f, 0.19f };

		private static final float[] RINGS = { 1.17f, 1.3599999f, 1.55f };
		/**
		 * 12 stream bubbles plus 4 per squeak: 24 in all.
		 */
		private static final int STREAM = 12;
		private static final int PUFF = 4;

		@Override
		public void setUp() {
			// The bubbles use the painted BUBBLE sprite.
			pictures();
		}

		private static float bath(float time) {
			// In the water from 1.01 to 2.0 s, fully from 1.15 to 1.75 s.
			return Ease.window(time, 1.01f, 1.15f, 1.75f, 2.0f);
		}

		private static float squeeze(float time) {
			float press = 0f;

			for (float squeak : SQUEAKS) {
				float at = 1.05f + squeak;
				// Presses 50 ms before each squeak and lets go over 80 ms after it.
				press = Math.max(press, Ease.window(time, at - 0.05f, at - 0.005f, at + 0.01f, at + 0.09f));
			}

			return press;
		}

		/** The item's hops, each squeak a higher one. */
		private static float bounce(float time) {
			float total = 0f;
			for (int index = 0; index < SQUEAKS.length; index++) {
				float at = 1.05f + SQUEAKS[index];
				// Each hop is higher: 4, 6.5 and 9 px.
				total += arc(time, at, at + HOPS[index], 4f + 2.5f * index);
			}

			return total;
		}

		/** The item sits on the head. */
		private static float carried(float time) {
			return Ease.window(time, 1.03f, 1.13f, 1.68f, 1.74f);
		}

		@Override
		public float floating(float time) {
			// Bobbing in the pool.
			return (0.7f * Ease.sin(time * 5f) - 1.2f) * PIXEL * bath(time);
		}

		@Override
		public float wobble(float time) {
			return 5.0f * bath(time) * Ease.sin(time * 3.3f) + 7.0f * squeeze(time) * Ease.sin(time * 45f);
		}

		@Override
		public float twirl(float time) {
			return 16f * bath(time) * Ease.sin((time - 1.05f) * 4.5f);
		}

		@Override
		public boolean otherFace(float time) {
			return squeeze(time) > 0.25f;
		}

		@Override
		public float lift() {
			return 0.30f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float squeak = squeeze(time);

			state.arms = Ease.mix(state.arms, 0.10f + 0.25f * squeak, bath(time));

			state.armFlap = 0.7f * squeak;
			state.nod -= 0.25f * squeak;
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float squeak = squeeze(state.age);
			if (squeak <= 0f) {
				return;
			}

			// Squashed on each squeak, bill open, tail up.
			class_630 body = part.apply("body");
			// Squashes to 80 % height and widens by 10 % in x and z.
			body.field_37939 = 1f - 0.2f * squeak;
			body.field_37938 = 1f + 0.1f * squeak;
			body.field_37940 = 1f + 0.1f * squeak;
			part.apply("beak_low").field_3654 += 0.7f * squeak;

			part.apply("tail").field_3654 += 0.3f * squeak;
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			float in = carried(time);
			if (in <= 0f) {
				return null;
			}

			// On top of the head, dipping with the squeeze and hopping on each squeak.
			float[] water = point(scene, time, 0f, 17f * (1f - 0.2f * squeeze(time)) + 5.5f + bounce(time), 2f);

			float[] sword = mix(scene.held(time), water, in);

			// a little arc on the way up
			if (time < 1.13f) {
				sword[1] += 4f * px(scene, time) * Ease.sin((float) Math.PI * in);
			}

			return sword;
		}

		/** The item flips on each hop, a full turn on the last. */
		@Override
		public float[] toolTurn(float time) {
			float carried = carried(time);
			if (carried <= 0f) {
				return null;
			}

			float turns = 0f;
			for (int index = 0; index < SQUEAKS.length; index++) {
				float at = 1.05f + SQUEAKS[index];
				// Half turns on the first two hops and a full turn on the last: 180 + 180 + 360 =
				// 720 degrees in all.
				turns += (index == SQUEAKS.length - 1 ? 360f : 180f) * Ease.inOutSine(Ease.seg(time, at, at + HOPS[index]));
			}

			float at = 1.05f + SQUEAKS[2];
			// The second axis spins one extra turn on the last hop only.
			return new float[]{ turns, 360f * Ease.inOutSine(Ease.seg(time, at, at + HOPS[2])), -45f, 1f };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			for (float squeak : SQUEAKS) {
				if (Summoning.passed(stage, time, 1.05f + squeak)) {
					float[] splash = ground(scene, time, 0f, 3, 0f);
					drops(stage, scene.at(stage, splash[0], splash[1], splash[2]), 6, 0.8f * scale, scale);
				}
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			pool(scene, stage, time, bath(time), 16, 0f, RINGS);

			// Bubbles: a stream rising around the duck, and a puff out of the bill on each squeak. Each pops at the end of its life.
			float[] at = Buddy.creature(time);
			float pixel = px(scene, time);
			float near = scene.near();
			float scale = scene.zoom();

			float surface = ground(scene, time, 0f, 0f, 0f)[1];

			for (int index = 0; index < STREAM + SQUEAKS.length * PUFF; index++) {
				float push = 0f;
				float start;
				float x, y, z;

				// The first STREAM bubbles rise from scattered spots around the duck, starting 50
				// ms apart from 1.07 s.
				if (index < STREAM) {
					start = 1.0699999f + 0.05f * index;
					x = at[0] + (rnd(index, 1) - 0.5f) * 20f * pixel;
					y = surface + (3f + 5f * rnd(index, 2)) * pixel;
					z = at[2] + (rnd(index, 3) - 0.5f) * 12f * pixel;
				} else {
					int puff = index - STREAM;
					// puff / PUFF gives the squeak; puff % PUFF spaces the bubbles 12 ms apart.
					start = 1.05f + SQUEAKS[puff / PUFF] + 0.012f * (puff % PUFF);

					// Placed from the bill at the bubble's start time, so it does not follow the
					// head afterwards.
					float[] bill = point(scene, start, (rnd(index, 1) - 0.5f) * 3f, 11, 9);
					x = bill[0];
					y = bill[1];
					z = bill[2];
					push = 0.35f * scale;
				}

				float age = time - start;
				// Each bubble lives 0.75 to 1.1 s.
				float life = 0.75f + 0.35f * rnd(index, 4);

				if (age < 0f || age > life) {
					continue;
				}

				float heave = (0.28f + 0.12f * rnd(index, 5)) * scale * age;
				// Sways sideways and drifts forward; push is nonzero only for bill bubbles.
				float[] p = scene.at(stage, x + 0.03f * scale * Ease.sin(age * 6f + index), y + heave, z - push * age * (1f - 0.5f * age));

				// Grows from 30 % to full size in the first 105 ms.
				float size = (0.06f + 0.05f * rnd(index, 6)) * scale * near * Math.min(1f, 0.3f + age / 0.15f);
				// The last 60 ms show a growing flash that fades in place of the bubble sprite.
				if (age > life - 0.06f) {
					float pop = (life - age) / 0.06f;
					stage.light(p[0], p[1], p[2], size * (1.6f - pop), BuddyScene.alpha(0xFFFFFFFF, 0.60f * pop));
				} else {
					stage.glow(BUBBLE, p[0], p[1], p[2], size, 0f, BuddyScene.alpha(0xFFFFFFFF, 0.85f));
				}
			}
		}
	}

	/**
	 * Flamingo: tucks one leg up, tosses the held item onto its beak and balances it there, wobbling, then hands it back.
	 */
	private static BuddyShape flamingo() {
		final int pink = 0xFF9EC4;
		final int deep = 0xFF6A9C;
		final int light = 0xFFF0E4;
		final int shin = 0xF07AA0;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint quill = BuddyShape.fur(pink);

		// Long legs with a darker knee.
		BuddyShape.Paint leg = (face, o, y, sx, sy, front) -> BuddyShape.shade(shin, (y == sy / 2 && face != BuddyShape.Face.TOP && face != BuddyShape.Face.BOTTOM ? 0.78f : 0.96f) + 0.06f * BuddyShape.grain(o, y, face.ordinal() + 72));
		BuddyShape.Paint toe = BuddyShape.fur(0xE06A90);
		// The legs hang from 15 px, 8 px lower than the body, so the long legs reach the ground.
		s.part("right_leg", null, -1.3f, 15, 0.5f)
				.box(-0.5f, 0, -0.5f, 1, 8, 1, leg)
				.box(-1, 8, -2, 2, 1, 3, toe);
		s.part("left_leg", null, 1.3f, 15, 0.5f)
				.box(-0.5f, 0, -0.5f, 1, 8, 1, leg)
				.box(-1, 8, -2, 2, 1, 3, toe);

		s.part("body", null, 0, 15, 0)
				.box(-3.5f, -5, -3.5f, 7, 5, 7, BuddyBodies.belly(pink, 0xFFC4DA));

		s.part("tail", "body", 0, -3.5f, 3.5f, 0.5f, 0, 0)
				.box(-1.5f, -1, 0, 3, 2, 2, BuddyShape.fur(deep));

		s.part("neck", "body", 0, -5, -1.5f)
				.box(-1, -3, -1, 2, 3, 2, quill);

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return quill.at(face, o, y, sx, sy, front);
			}

			if (front) {
				if (arch(o, y, 1, 2, 2) || arch(o, y, 4, 2, 2)) {
					return EYE;
				}
			} else {
				int eye = BuddyBodies.eye(o, y, 1, 4, 1, 2, 2);
				if (eye != 0) {
					return eye;
				}
			}

			if (y == 4 && (o == 0 || o == 6)) {
				return 0xFFFF6A9A;
			}

			return quill.at(face, o, y, sx, sy, front);
		};
		s.part("head", "neck", 0, -3, 0)
				.box(-3.5f, -6, -3.5f, 7, 6, 6, headSkin);

		// A light beak with a dark, bent down tip.
		s.part("beak", "head", 0, -2.5f, -3.5f)
				.box(-1, -1, -2, 2, 2, 2, BuddyShape.fur(light));
		s.part("beak_tip", "beak", 0, 0, -2, 0.8f, 0, 0)
				.box(-1, -1, -2, 2, 2, 2, BuddyShape.fur(0x2A2026));

		// Wings with dark flight feathers along the bottom edge.
		BuddyShape.Paint wing = (face, o, y, sx, sy, front) -> y == sy - 1 && face != BuddyShape.Face.TOP ? BuddyShape.shade(0x3A2A30, 1f) : BuddyShape.shade(pink, 0.94f + 0.06f * BuddyShape.grain(o, y, face.ordinal() + 73));
		s.part("right_arm", "body", -3.5f, -4.5f, 0)
				.box(-1, 0, -2, 1, 4, 4, wing);
		s.part("left_arm", "body", 3.5f, -4.5f, 0)
				.box(0, 0, -2, 1, 4, 4, wing);

		return s;
	}

	private static final class Flamingo extends Trick {
		/**
		 * The item lands on the beak, gets a big wobble, and comes off again.
		 */
		private static final float ON = 1.23f;
		private static final float WHOA = 1.4699999f;
		private static final float OFF = 1.68f;
		private static final int[] PINKS = { 0xFFFF9EC4, 0xFFFFC4DA, 0xFFFF6A9C };

		@Override
		public void setUp() {
			// Pink feathers use the painted FEATHER sprite.
			pictures();
		}

		/** The leg is tucked up. */
		private static float tucked(float time) {
			return Ease.window(time, 1.0799999f, 1.2099999f, 1.63f, 1.72f);
		}

		/** The item is balanced on the beak. */
		private static float balancing(float time) {
			return Ease.window(time, 1.2f, 1.26f, 1.66f, 1.7199999f);
		}

		/** The big wobble. */
		private static float whoa(float time) {
			return Ease.window(time, 1.3899999f, WHOA, 1.4999999f, 1.6099999f);
		}

		/**
		 * The balanced item's tip angle in degrees: a steady sway plus the big wobble.
		 */
		private static float tip(float time) {
			// A 6 degree sway plus up to 26 degrees in the big wobble, only while balancing.
			return balancing(time) * (6f * Ease.sin((time - ON) * 12f) + 26f * whoa(time));
		}

		/** The spot on the beak the item stands on, tipped by {@link #tip}. */
		private float[] onBeak(BuddyScene scene, float time) {
			double tilt = Math.toRadians(tip(time));
			float arm = 5.5f;
			float side0 = -1.3f;

			// The beak is 22.5 px up; the item stands 5.5 px along the tipped direction and
			// follows the body's shift over the standing leg.
			return point(scene, time, side0 * tucked(time) + arm * (float) Math.sin(tilt), 22.5f + arm * (float) Math.cos(tilt), 5.5f);
		}

		@Override
		public float wobble(float time) {
			// The body follows the tip a moment later.
			return 0.60f * tip(time - 0.035f) + 2.5f * tucked(time) * Ease.sin(time * 6f);
		}

		@Override
		public boolean otherFace(float time) {
			return balancing(time) > 0.50f && whoa(time) < 0.20f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float balancing = balancing(time);

			state.arms = Ease.mix(state.arms, 0.12f, tucked(time));
			// An extra nod impulse as the item comes off.
			state.nod -= 0.30f * balancing + Ease.impulse(time, OFF, 0.4f, 0.05f);
			state.tilt -= 0.008f * tip(time);
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;

			float tucked = tucked(age);
			if (tucked > 0f) {

				// The left leg folds up and the body shifts over the standing leg.
				class_630 leg = part.apply("left_leg");
				leg.field_3654 = 2.2f * tucked;
				// Shortens the folded leg to half its height.
				leg.field_37939 = 1f - 0.5f * tucked;

				// Moves the body 1.3 px toward the standing leg.
				part.apply("body").field_3657 -= 1.3f * tucked;
			}

			// The wings spread for balance, flapping hard in the big wobble.
			float balancing = balancing(age);
			if (balancing > 0f) {
				float steel = 0.18f * Ease.sin(age * 16f) + 0.5f * whoa(age) * Ease.sin(age * 40f);

				part.apply("right_arm").field_3674 -= (1.1f + steel) * balancing;
				part.apply("left_arm").field_3674 += (1.1f + steel) * balancing;
			}
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			if (time < 1.05f || time >= 1.75f) {
				return null;
			}

			// Tossed up onto the beak, balanced, then eased back down.
			if (time < ON) {
				float over = Ease.outCubic(Ease.seg(time, 1.05f, ON));
				// Starts from the hold at 1.05 s, not the moving hold, so the toss begins from a
				// fixed spot.
				float[] sword = mix(scene.held(1.05f), onBeak(scene, time), over);
				// A 7 px toss arch on the way up.
				sword[1] += 7f * px(scene, time) * Ease.sin((float) Math.PI * over);
				return sword;
			}

			if (time < OFF) {
				return onBeak(scene, time);
			}

			return mix(onBeak(scene, time), scene.held(time), Ease.inOutSine(Ease.seg(time, OFF, 1.75f)));
		}

		@Override
		public float[] toolTurn(float time) {
			if (time < 1.05f || time >= ON) {
				return null;
			}

			return new float[]{ 0f, 360f * Ease.outCubic(Ease.seg(time, 1.05f, ON)), -45f, 1f };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();
			float[] balancer = tool(scene, time);
			if (balancer == null) {
				return;
			}

			float[] at = scene.at(stage, balancer[0], balancer[1], balancer[2]);

			if (Summoning.passed(stage, time, ON)) {
				sparkle(stage, at, 8, 0.7f, scale, 0xFFFFFFFF, 0xFFFF9EC4);
			}

			if (Summoning.passed(stage, time, 1.5199999f)) {
				sparkle(stage, at, 6, 0.9f, scale, 0xFFFFFFFF, 0xFFFFE07A);
			}

			// Now and then a pink feather drifts off the wings, more during the big wobble.
			if (balancing(time) > 0.20f && stage.random.nextFloat() < power * (5f + 20f * whoa(time)) * ArsenalStage.quality()) {
				float[] plume = seen(scene, stage, time, stage.random.nextBoolean() ? -7.0f : 7.0f, 12, 0f);
				feathers(stage, plume, 1, PINKS, scale, 0.4f);
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			// A glow at the beak while balancing.
			float torch = balancing(time);
			if (torch > 0.01f) {
				float size = scene.near() * scene.zoom();

				// Uses the same base spot as onBeak() with no tip, so the glow stays on the beak
				// while the item sways.
				float[] spot = seen(scene, stage, time, -1.3f * tucked(time), 22.5f, 5.5f);
				stage.light(spot[0], spot[1], spot[2], 0.25f * size * torch, BuddyScene.alpha(0xFFFF9EC4, 0.35f * torch));

				// And a glow at the item during the big wobble.
				float halo = whoa(time);
				float[] beak = tool(scene, time);
				if (halo > 0.01f && beak != null) {
					float[] seen = scene.at(stage, beak[0], beak[1], beak[2]);

					stage.light(seen[0], seen[1], seen[2], 0.35f * size * halo, BuddyScene.alpha(0xFFFFE07A, 0.35f * halo));
				}
			}
		}
	}

	/**
	 * Parrot: holds the item up in one foot, bobs and dances, then puffs up and spreads its wings in a burst of feathers.
	 */
	private static BuddyShape parrot() {
		final int sage = 0x3CC04E;
		final int bellyTab = 0x9AE06A;
		final int yellow = 0xFFE040;
		final int crest = 0xF04A3A;
		final int tail = 0x3A7AF0;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint feather = BuddyShape.fur(sage);
		BuddyShape.Paint claw = BuddyShape.fur(0x8A8A92);
		s.part("right_leg", null, -1.3f, 22, 0)
				.box(-0.5f, 0, -0.5f, 1, 1, 1, claw)
				.box(-1, 1, -1.5f, 2, 1, 2, claw);
		s.part("left_leg", null, 1.3f, 22, 0)
				.box(-0.5f, 0, -0.5f, 1, 1, 1, claw)
				.box(-1, 1, -1.5f, 2, 1, 2, claw);

		s.part("body", null, 0, 22, 0)
				.box(-3.5f, -7, -3, 7, 7, 6, BuddyBodies.belly(sage, bellyTab));

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.TOP) {
				return BuddyShape.shade(y >= sy - 3 ? yellow : sage, 0.98f + 0.05f * BuddyShape.grain(o, y, 74));
			}

			if (face != BuddyShape.Face.FRONT) {
				return feather.at(face, o, y, sx, sy, front);
			}

			if (front) {
				// With the other face the eyes become small sideways V shapes.
				if ((o == 1 && (y == 2 || y == 4)) || (o == 2 && y == 3) || (o == 6 && (y == 2 || y == 4)) || (o == 5 && y == 3)) {
					return EYE;
				}
			} else {
				int eye = BuddyBodies.eye(o, y, 1, 5, 2, 2, 2);
				if (eye != 0) {
					return eye;
				}
			}

			if (y >= 4 && (o <= 1 || o >= 6)) {
				return BuddyShape.shade(crest, 0.97f + 0.05f * BuddyShape.grain(o, y, 75));
			}

			return y <= 1 ? BuddyShape.shade(yellow, 0.97f + 0.05f * BuddyShape.grain(o, y, 76)) : feather.at(face, o, y, sx, sy, front);
		};

		s.part("head", "body", 0, -7, -0.5f)
				.box(-4, -6, -3.5f, 8, 6, 7, headSkin);

		// Hooked beak with a hinged lower half.
		BuddyShape.Paint beak = BuddyShape.fur(0xF2EADA);
		s.part("beak", "head", 0, -2.5f, -3.5f)
				.box(-1, -1.5f, -2, 2, 2, 2, beak)
				.box(-1, 0.5f, -2, 2, 1, 1, BuddyShape.fur(0x6A6460));
		s.part("beak_low", "beak", 0, 0.5f, -0.5f)
				.box(-1, 0, -1, 2, 1, 1, BuddyShape.fur(0xA8A098));

		// The crest: three red feathers with light tips.
		BuddyShape.Paint crestPeak = (face, o, y, sx, sy, front) -> y == 0 && face != BuddyShape.Face.BOTTOM ? 0xFFFFC040 : BuddyShape.shade(crest, 0.96f + 0.06f * BuddyShape.grain(o, y, face.ordinal() + 77));
		s.part("crest", "head", 0, -6, 0, -0.3f, 0, 0)
				.box(-1.5f, -3, -0.5f, 1, 3, 1, crestPeak)
				.box(-0.5f, -4, -0.5f, 1, 4, 1, crestPeak)
				.box(0.5f, -3, -0.5f, 1, 3, 1, crestPeak);

		// Wings: green with red and blue bands along the bottom.
		BuddyShape.Paint spread = (face, o, y, sx, sy, front) -> face != BuddyShape.Face.TOP && y == sy - 1 ? BuddyShape.shade(crest, 1f) : face != BuddyShape.Face.TOP && y == sy - 2 ? BuddyShape.shade(tail, 1f) : feather.at(face, o, y, sx, sy, front);
		s.part("right_arm", "body", -3.5f, -6, -0.5f)
				.box(-1, 0, -2, 1, 5, 4, spread);
		s.part("left_arm", "body", 3.5f, -6, -0.5f)
				.box(0, 0, -2, 1, 5, 4, spread);

		// The long tail: blue with a red end.
		s.part("tail", "body", 0, -1.5f, 3, -0.5f, 0, 0)
				.box(-1.5f, -0.5f, 0, 3, 1, 4, BuddyShape.fur(tail))
				.box(-1, -0.5f, 4, 2, 1, 3, BuddyShape.fur(crest));

		return s;
	}

	private static final class Parrot extends Trick {
		/** Three bobs. */
		private static final float[] BOBS = { 0.14f, 0.24f, 0.34f };
		private static final float SQUAWK = 1.5f;
		private static final float BIG = 1.6199999f;

		private static final int[] COLOURS = { 0xFFF04A3A, 0xFFFFD43A, 0xFF3A8AFF, 0xFF4AD860, 0xFFFF8A2A };

		@Override
		public void setUp() {
			pictures();
		}

		private static float holding(float time) {
			return Ease.window(time, 1.03f, 1.17f, BIG, 1.73f);
		}

		/** Feather puff: small at the squawk, full at the big finish. */
		private static float puff(float time) {
			// A 0.4 puff at the squawk, then a full puff at the finish; max keeps them from
			// adding.
			return Math.max(0.4f * Ease.window(time, 1.47f, SQUAWK, 1.54f, 1.6f), Ease.window(time, 1.5799999f, BIG, 1.6799998f, 1.7799999f));
		}

		private static float wide(float time) {
			return Ease.window(time, 1.5799999f, BIG, 1.6999999f, 1.8199999f);
		}

		private static float dancing(float time) {
			return Ease.window(time, 1.13f, 1.17f, 1.43f, 1.49f);
		}

		@Override
		public float swell(float time) {
			return 1f + 0.16f * puff(time);
		}

		@Override
		public float wobble(float time) {
			// 31.4 rad per second is about 5 sways per second, in phase with the first bob.
			float phase = (time - 1.05f - BOBS[0]) * 31.4f;

			return 5f * dancing(time) * Ease.sin(phase);
		}

		@Override
		public boolean otherFace(float time) {
			return puff(time) > 0.30f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			for (float bob : BOBS) {
				state.nod += Ease.impulse(time, 1.05f + bob, 0.35f, 0.035f);
			}

			state.nod -= 0.30f * puff(time);

			state.arms = Ease.mix(state.arms, 0.15f, holding(time));
			state.armFlap = wide(time);
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;

			// The left foot lifts to hold the item.
			float steady = holding(age);
			if (steady > 0f) {
				class_630 left = part.apply("left_leg");
				left.field_3654 = Ease.mix(left.field_3654, -1.5f, steady);
			}

			float crested = puff(age);

			// Crest up and beak open when puffed.
			part.apply("crest").field_3654 += 0.6f * crested;
			part.apply("beak_low").field_3654 += 0.6f * crested;

			// Wings spread wide at the finish.
			float mirror = wide(age);
			part.apply("right_arm").field_3674 -= 1.2f * mirror;
			part.apply("left_arm").field_3674 += 1.2f * mirror;

			part.apply("tail").field_3654 += 0.3f * crested;
		}

		/** The spot where the raised foot holds the item. */
		private float[] foot(BuddyScene scene, float time) {
			float bobbed = 0f;

			for (float bob : BOBS) {
				float at = 1.05f + bob;

				// A small lift on each bob.
				bobbed += arc(time, at - 0.04f, at + 0.05f, 1.2f);
			}

			// The foot holds the item 7.5 px up, lifting 4 px more when puffed.
			float height = 7.5f + bobbed + 4.0f * puff(time);

			return point(scene, time, 1.5f, height, 5.5f);
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			float held = holding(time);
			if (held <= 0f) {
				return null;
			}

			return mix(scene.held(time), foot(scene, time), held);
		}

		@Override
		public float[] toolTurn(float time) {
			float wide = wide(time);
			if (wide <= 0f) {
				return null;
			}

			// Shakes the item back and forth ±25 degrees while the wings spread.
			return new float[]{ 25f * wide * Ease.sin(time * 45f), 0f, -45f, 1f };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			if (Summoning.passed(stage, time, SQUAWK)) {
				feathers(stage, seen(scene, stage, time, 0f, 10f, 0f), 5, COLOURS, scale, 0.8f);
			}

			if (Summoning.passed(stage, time, BIG)) {
				float[] burst = seen(scene, stage, time, 0f, 10f, 0f);
				feathers(stage, burst, 16, COLOURS, scale, 1.6f);
				sparkle(stage, burst, 8, 1.2f, scale, 0xFFFFFFFF, 0xFFFFD43A);
			}

			// A glint at the foot on each bob.
			for (float bob : BOBS) {
				if (Summoning.passed(stage, time, 1.05f + bob)) {
					float[] claw = foot(scene, time);
					glint(stage, scene.at(stage, claw[0], claw[1], claw[2]), 0.3f, 0.06f * scale, 0xFFFFFFFF, 0xFFE070);
				}
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			float crested = puff(time);
			if (crested > 0.01f) {
				float size = scene.near() * scene.zoom();

				float[] head = seen(scene, stage, time, 0f, 14f, 6f);
				stage.light(head[0], head[1], head[2], 0.3f * size * crested, BuddyScene.alpha(0xFFFFE07A, 0.35f * crested));
			}
		}
	}

	/**
	 * Goat: sets the held item down beside it, backs off at a trot, stamps, lowers its head and charges the item, then flips it back into the hand.
	 */
	private static BuddyShape goat() {
		final int wool = 0xF2EEE4;
		final int muzzle = 0xDCD6CA;
		final int hoof = 0x5A4E44;
		final int horn = 0xC8BCA8;
		final int pink = 0xFFE8B4B8;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint quill = BuddyShape.fur(wool);
		BuddyShape.Paint shin = BuddyBodies.paw(wool, hoof);
		s.part("right_leg", null, -1.8f, 21, 0.5f)
				.box(-1, 0, -1.5f, 2, 3, 3, shin);
		s.part("left_leg", null, 1.8f, 21, 0.5f)
				.box(-1, 0, -1.5f, 2, 3, 3, shin);

		s.part("body", null, 0, 21, 0)
				.box(-3.5f, -6, -3, 7, 6, 6, BuddyBodies.belly(wool, 0xFFFBF4));

		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face != BuddyShape.Face.FRONT) {
				return quill.at(face, o, y, sx, sy, front);
			}

			if (front) {

				// Frowning eyes: a dark line with grey brows slanting above.
				if (y == 3 && (o == 1 || o == 2 || o == 5 || o == 6)) {
					return EYE;
				}

				if ((y == 2 && (o == 2 || o == 5)) || (y == 1 && (o == 1 || o == 6))) {
					return 0xFF9A8A7A;
				}
			} else {
				int raised = BuddyBodies.eye(o, y, 1, 5, 2, 2, 2);
				if (raised != 0) {
					return raised;
				}
			}

			if (y == 4 && (o == 0 || o == 7)) {
				return 0xFFFFB8C0;
			}

			return quill.at(face, o, y, sx, sy, front);
		};
		s.part("head", "body", 0, -6, -0.5f)
				.box(-4, -6, -3.5f, 8, 6, 7, headSkin);

		// The muzzle: pink nostrils and a mouth.
		BuddyShape.Paint snout = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.FRONT && y == 0 && (o == 0 || o == 2)) {
				return pink;
			}

			if (face == BuddyShape.Face.FRONT && y == 1 && o == 1) {
				return 0xFF8A6A60;
			}

			return BuddyShape.shade(muzzle, 0.97f + 0.05f * BuddyShape.grain(o, y, face.ordinal() + 78));
		};
		s.part("snout", "head", 0, -1.5f, -3.5f)
				.box(-1.5f, -1.5f, -2, 3, 2, 2, snout);
		s.part("beard", "snout", 0, 0.5f, -1.5f)
				.box(-0.5f, 0, -0.5f, 1, 2, 1, BuddyShape.fur(0xE4DED2));

		// The horns: ringed, curving back.
		BuddyShape.Paint horns = (face, o, y, sx, sy, front) -> BuddyShape.shade(horn, (Math.floorMod(y + o, 2) == 0 ? 0.90f : 1.02f) + 0.03f * BuddyShape.grain(o, y, 79));
		s.part("horns", "head", 0, -6, -1)
				.box(-2.5f, -2, -0.5f, 1, 2, 1, horns)
				.box(-2.5f, -3, 0.5f, 1, 1, 2, horns)
				.box(1.5f, -2, -0.5f, 1, 2, 1, horns)
				.box(1.5f, -3, 0.5f, 1, 1, 2, horns);

		// Side ears, pink underneath and in the middle of the front.
		BuddyShape.Paint petal = (face, o, y, sx, sy, front) -> face != BuddyShape.Face.BOTTOM && (face != BuddyShape.Face.FRONT || o != 1) ? quill.at(face, o, y, sx, sy, front) : pink;
		s.part("right_ear", "head", -4, -4.5f, -0.5f, 0, 0, -0.35f)
				.box(-3, -0.5f, -1, 3, 1, 2, petal);
		s.part("left_ear", "head", 4, -4.5f, -0.5f, 0, 0, 0.35f)
				.box(0, -0.5f, -1, 3, 1, 2, petal);

		s.part("right_arm", "body", -3.5f, -5, -0.5f)
				.box(-2, 0, -1, 2, 4, 2, shin);
		s.part("left_arm", "body", 3.5f, -5, -0.5f)
				.box(0, 0, -1, 2, 4, 2, shin);

		s.part("tail", "body", 0, -5, 3, 0.9f, 0, 0)
				.box(-0.5f, -0.5f, 0, 1, 1, 2, quill);

		return s;
	}

	private static final class Goat extends Trick {
		/** Set the item down, back off, charge, ram, come home. */
		private static final float SET = 1.1899999f;
		private static final float BACK = 1.3499999f;
		private static final float CHARGE = 1.4699999f;
		private static final float RAM = 1.5999999f;
		private static final float HOME = 1.71f;
		/** body pixels of the run up, x y z */
		private static final float[] RUN_UP = { -9f, 0f, 8f };
		/** the turn toward the item, degrees */
		private static final float AIM = -48f;
		/** the stamps before the charge */
		private static final float[] STAMPS = { 0.31f, 0.37f };

		/**
		 * Where the item stands on the ground while the goat backs off and charges.
		 */
		private static float[] stood(BuddyScene scene, float time) {
			// The same spot for every call, so the set-down, ram flash and pickup all meet there.
			return ground(scene, time, 6.3f, 4.5f, 5.7f);
		}

		/** The lowered head for the charge. */
		private static float lowered(float time) {
			return Ease.window(time, 1.31f, 1.3899999f, 1.6099999f, 1.68f);
		}

		/** The trotting legs, backing off and charging. */
		private static float running(float time) {
			return Math.max(Ease.window(time, SET, 1.2199999f, 1.3199999f, BACK), Ease.window(time, 1.4499999f, 1.4899999f, RAM, 1.6299999f));
		}

		/** The front hoof stamps. */
		private static float stamping(float time) {
			float settle = 0f;
			for (float stamp : STAMPS) {
				// Each stamp lifts over the 50 ms before its time.
				settle += arc(time, 1.05f + stamp - 0.05f, 1.05f + stamp, 1.0f);
			}

			return settle;
		}

		/**
		 * Backing off along the run up, charging back and bouncing a little off the item.
		 */
		@Override
		float[] away(float time) {
			// Leaves home from 1.17 s, just before the item is set down.
			if (time <= 1.17f || time >= HOME) {
				return null;
			}

			float progress = Ease.inOutSine(Ease.seg(time, 1.17f, BACK));
			float charging = Ease.seg(time, CHARGE, RAM);
			// Squaring the charge makes it start slow and end fast; an 18 % bounce back follows
			// the ram.
			float away = progress * (1f - charging * charging) + 0.18f * Ease.sin((float) Math.PI * Ease.seg(time, RAM, HOME));

			// Returns null at the home spot so the home body is drawn.
			if (away < 0.0001f) {
				return null;
			}

			// The absolute sine gives a little hop on every stride.
			float trot = 0.8f * Math.abs(Ease.sin((time - SET) * 38f)) * running(time);

			// The run up has no y part; its middle entry is not used.
			return new float[]{ RUN_UP[0] * away, trot, RUN_UP[2] * away };
		}

		@Override
		public float twirl(float time) {
			// Turned toward the item from setting it down until after the ram.
			return AIM * Ease.window(time, SET, 1.29f, 1.6199999f, 1.75f);
		}

		@Override
		public float roll(float time) {
			return -0.07f * Ease.window(time, 1.05f, 1.12f, 1.16f, 1.2199999f) - 0.06f * Ease.window(time, 1.4399999f, 1.5099999f, RAM, 1.6599998f);
		}

		@Override
		public boolean otherFace(float time) {
			return lowered(time) > 0.4f;
		}

		@Override
		public float lift() {
			return 0.4f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float outbound = Ease.window(time, 1.05f, 1.1099999f, 1.17f, 1.2299999f);
			float running = running(time);

			state.arms = Ease.mix(Ease.mix(state.arms, 0.30f, outbound), 0.12f, Math.max(running, lowered(time)));
			// Nods down with the lowered head and jerks back at the ram.
			state.nod += 0.50f * lowered(time) + 0.25f * outbound - Ease.impulse(time, RAM, 0.5f, 0.06f);
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;

			// The trot, diagonal legs in phase.
			float trot = running(age);
			if (trot > 0f) {
				// Same 38 rad/s as the trot hop, so steps line up with the bounce.
				float stride = 0.7f * trot * Ease.sin(age * 38f);
				part.apply("right_leg").field_3654 += stride;
				part.apply("left_leg").field_3654 -= stride;
				part.apply("right_arm").field_3654 -= stride;
				part.apply("left_arm").field_3654 += stride;
			}

			float settle = stamping(age);
			if (settle > 0f) {
				// Raises the front right hoof for each stamp.
				part.apply("right_arm").field_3654 -= 0.8f * settle;
			}
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			if (time < 1.05f || time >= 1.85f) {
				return null;
			}

			// Set down on the ground, left there, then knocked up and back into the hand after the ram.
			float[] iron = stood(scene, time);

			if (time < SET) {
				return mix(scene.held(time), iron, Ease.inOutSine(Ease.seg(time, 1.05f, SET)));
			}

			if (time < RAM) {
				return iron;
			}

			// Returns to the hand over 0.25 s with a 6 px arch.
			float settled = Ease.outCubic(Ease.seg(time, RAM, 1.85f));
			float[] back = mix(iron, scene.held(time), settled);
			back[1] += 6.0f * px(scene, time) * Ease.sin((float) Math.PI * settled);

			return back;
		}

		@Override
		public float[] toolTurn(float time) {
			if (time < RAM || time >= 1.85f) {
				return null;
			}

			// Two full spins on the way back.
			return new float[]{ 0f, 720f * Ease.outCubic(Ease.seg(time, RAM, 1.85f)), -45f, 1f };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();
			float quality = ArsenalStage.quality();

			// A small burst where the item is set down.
			if (Summoning.passed(stage, time, SET)) {
				float[] jaws = ground(scene, time, 6.3f, 0.5f, 5.7f);
				sparkle(stage, scene.at(stage, jaws[0], jaws[1], jaws[2]), 4, 0.4f, scale, 0xFFFFFFFF, 0xFFE8E0D0);
			}

			// Dust at each stamp.
			float[] gate = away(time);
			for (float beat : STAMPS) {
				if (gate != null && Summoning.passed(stage, time, 1.05f + beat)) {
					// The hoof spot is 2 px right and 3 px back.
					float[] hoof = point(scene, time, -2f, 0.5f, 3f);
					dust(stage, scene.at(stage, hoof[0], hoof[1], hoof[2]), 5, scale);
				}
			}

			// Dust kicked up while running.
			if (gate != null && running(time) > 0.3f && stage.random.nextFloat() < power * 30f * quality) {
				float[] hoof = point(scene, time, stage.spread(2.5f), 0.5f, -1f);
				dust(stage, scene.at(stage, hoof[0], hoof[1], hoof[2]), 1, scale);
			}

			// The ram: stars and dust at the item.
			if (Summoning.passed(stage, time, RAM)) {
				float[] boom = stood(scene, time);
				float[] flash = scene.at(stage, boom[0], boom[1], boom[2]);
				sparkle(stage, flash, 10, 1.2f, scale, 0xFFFFFFFF, 0xFFFFE07A);
				dust(stage, flash, 4, scale);
			}

		}

		private static void dust(ArsenalStage stage, float[] at, int count, float scale) {
			for (int index = 0; index < stage.many(count); index++) {
				ArsenalStage.Bit dust = stage.add(3, at[0] + stage.camX + stage.spread(0.04f * scale), at[1] + stage.camY, at[2] + stage.camZ + stage.spread(0.04f * scale));
				dust.vx = stage.spread(0.4f);
				dust.vy = 0.4f + 0.4f * stage.random.nextFloat();
				dust.vz = stage.spread(0.4f);
				dust.gravity = -6;
				dust.drag = 0.6f;
				dust.look(0.45f, 0.035f * scale, 0.02f * scale, 0xFFE8D8B8, 0xC8B090);
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			// A bright flash at the item on the ram.
			float flash = Ease.flash(time, RAM, 1f, 0.2f);
			if (flash > 0.01f) {
				float size = scene.near() * scene.zoom();

				float[] spot = stood(scene, time);
				float[] seen = scene.at(stage, spot[0], spot[1], spot[2]);
				stage.light(seen[0], seen[1], seen[2], 0.45f * size * flash, BuddyScene.alpha(0xFFFFE07A, 0.55f * flash));
				stage.light(seen[0], seen[1], seen[2], 0.15f * size * flash, BuddyScene.alpha(0xFFFFFFFF, 0.80f * flash));
			}
		}
	}

	/**
	 * Red Panda: stands up tall with the held item raised high in one paw and the other arm spread, fluffs its tail and lets out a roar.
	 */
	private static BuddyShape redPanda() {
		final int fur = 0xD8602A;
		final int dark = 0x9A3A18;
		final int mask = 0x3A2018;
		final int cream = 0xFFF6EE;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint pelt = BuddyShape.fur(fur);
		BuddyShape.Paint socks = BuddyBodies.paw(mask, 0x24140E);
		s.part("right_leg", null, -1.8f, 21, 0.5f)
				.box(-1, 0, -1.5f, 2, 3, 3, socks);
		s.part("left_leg", null, 1.8f, 21, 0.5f)
				.box(-1, 0, -1.5f, 2, 3, 3, socks);

		s.part("body", null, 0, 21, 0)
				.box(-3.5f, -6, -3, 7, 6, 6, BuddyBodies.belly(fur, mask));

		// The face: cream cheeks and brows, dark tear marks, mirrored left to right.
		BuddyShape.Paint face = (sur, o, y, sx, sy, front) -> {
			if (sur != BuddyShape.Face.FRONT) {
				return pelt.at(sur, o, y, sx, sy, front);
			}

			int eye = Math.min(o, sx - 1 - o);

			if (front) {
				if (y == 2 && (eye == 1 || eye == 2)) {
					return EYE;
				}

				if ((y == 1 && eye == 2) || (y == 0 && eye == 1)) {
					return BuddyShape.shade(dark, 0.80f);
				}
			} else {
				int raised = BuddyBodies.eye(o, y, 1, 6, 2, 2, 2);
				if (raised != 0) {
					return raised;
				}
			}

			boolean bright = (y == 1 && (eye == 1 || eye == 2)) || (eye == 0 && y >= 3) || (eye == 1 && y >= 4) || (eye >= 3 && y >= 3);
			if (bright) {
				return BuddyShape.shade(cream, 0.97f + 0.04f * BuddyShape.grain(o, y, 80));
			}

			if (eye == 2 && y >= 4) {
				return BuddyShape.shade(dark, 1.0f);
			}

			return pelt.at(sur, o, y, sx, sy, front);
		};
		s.part("head", "body", 0, -6, -0.5f)
				.box(-4.5f, -6, -4, 9, 6, 7, face);

		BuddyShape.Paint nose = (sur, o, y, sx, sy, front) -> {
			if (sur == BuddyShape.Face.FRONT && o == 1) {
				if (y == 0) {
					return 0xFF1E1614;
				}

				return front ? 0xFFFF6A80 : 0xFF6A4A40;
			}

			return BuddyShape.shade(cream, 0.97f + 0.04f * BuddyShape.grain(o, y, sur.ordinal() + 81));
		};
		s.part("snout", "head", 0, -1.5f, -4)
				.box(-1.5f, -1.5f, -1.5f, 3, 2, 2, nose);

		// Pointed ears with a cream rim around a dark inside.
		BuddyShape.Paint ear = (sur, o, y, sx, sy, front) -> {
			boolean tip = (sur == BuddyShape.Face.FRONT || sur == BuddyShape.Face.BACK) && y == 0 && (o == 0 || o == sx - 1);

			if (tip) {
				return 0;
			}

			if (sur == BuddyShape.Face.FRONT) {
				boolean creamSpot = o == 0 || o == sx - 1 || y == 0;

				return creamSpot ? BuddyShape.shade(cream, 1f) : BuddyShape.shade(mask, 1.3f);
			}

			return pelt.at(sur, o, y, sx, sy, front);
		};
		s.part("right_ear", "head", -3.2f, -6, 0, 0, 0, -0.25f)
				.box(-1.5f, -3, -0.5f, 3, 3, 1, ear);
		s.part("left_ear", "head", 3.2f, -6, 0, 0, 0, 0.25f)
				.box(-1.5f, -3, -0.5f, 3, 3, 1, ear);

		s.part("right_arm", "body", -3.5f, -5, -0.5f)
				.box(-2, 0, -1, 2, 4, 2, socks);
		s.part("left_arm", "body", 3.5f, -5, -0.5f)
				.box(0, 0, -1, 2, 4, 2, socks);

		// Ringed tail: dark rings along the length.
		BuddyShape.Paint ring = (sur, o, y, sx, sy, front) -> {
			int along = (sur == BuddyShape.Face.TOP || sur == BuddyShape.Face.BOTTOM) ? y : o;

			return BuddyShape.shade(Math.floorMod(along, 2) == 1 ? dark : fur, 0.96f + 0.06f * BuddyShape.grain(o, y, sur.ordinal() + 82));
		};
		s.part("tail", "body", 0, -1.5f, 3, 0.55f, 0.45f, 0)
				.box(-2, -2, 0, 4, 4, 4, ring);
		s.part("tail_tip", "tail", 0, 0, 4, 0.45f, 0, 0)
				.box(-1.5f, -1.5f, 0, 3, 3, 4, ring);

		return s;
	}

	private static final class RedPanda extends Trick {
		/** Stand up tall, roar, come back down. */
		private static final float TALL = 1.1899999f;
		private static final float RAWR = 1.41f;
		private static final float DOWN = 1.61f;
		private static final float SMALL = 1.73f;
		/** The raised left arm, x and z rotation. */
		private static final float HIGH_X = -2.5f;
		private static final float HIGH_Z = 0.85f;
		/** The spread right arm, x and z rotation. */
		private static final float WIDE_X = -1.7f;
		private static final float WIDE_Z = -1.3f;

		private static float big(float time) {
			return Ease.window(time, 1.05f, TALL, DOWN, SMALL);
		}

		private static float rawr(float time) {
			return Ease.window(time, 1.36f, RAWR, 1.49f, 1.5699999f);
		}

		@Override
		public float swell(float time) {
			return 1f + 0.14f * big(time) + 0.05f * rawr(time);
		}

		@Override
		public float floating(float time) {
			// Rises 0.9 px standing and hops 2 px in the roar.
			float bounce = big(time) * 0.9f + arc(time, 1.36f, 1.51f, 2f);

			return bounce * PIXEL;
		}

		@Override
		public float wobble(float time) {
			float bounce = big(time);
			float phase = (time - 1.05f) * 8f;

			return 6f * bounce * Ease.sin(phase);
		}

		@Override
		public boolean otherFace(float time) {
			return rawr(time) > 0.25f;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float bounce = big(time);

			state.nod -= 0.15f * bounce + 0.20f * rawr(time);
			state.hop *= 1f - bounce;

			// Tail wag grows from 0.3 to 0.7 while standing.
			state.wag = 0.3f + 0.4f * bounce;
		}

		/** The left arm angles, x and z, blended from the idle toward the raised pose. */
		private static float[] high(float time) {
			float bounce = big(time);
			float arms = Buddy.arms(time);
			// The idle arm only spreads sideways when its value passes 0.5.
			float side = Math.max(0f, arms - 0.5f);

			// The idle x angle is -π times the arm value, blended toward the raised pose.
			return new float[]{ Ease.mix(-3.1415927f * arms, HIGH_X, bounce), Ease.mix(side, HIGH_Z, bounce) };
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float age = state.age;

			float bounce = big(age);
			// Outside the stand the model keeps its own arm angles.
			if (bounce <= 0f) {
				return;
			}

			// Left arm raised, right arm spread, standing tall on stretched legs with a fluffed tail and ears back.
			float[] angles = high(age);
			class_630 left = part.apply("left_arm");
			left.field_3654 = angles[0];
			left.field_3674 = angles[1];

			class_630 paw = part.apply("right_arm");
			paw.field_3654 = Ease.mix(paw.field_3654, WIDE_X, bounce);
			paw.field_3674 = Ease.mix(paw.field_3674, WIDE_Z, bounce);

			part.apply("body").field_37939 = 1f + 0.1f * bounce;

			part.apply("right_leg").field_37939 = 1f + 0.3f * bounce;
			part.apply("left_leg").field_37939 = 1f + 0.3f * bounce;

			class_630 tail = part.apply("tail");
			float frill = 1f + 0.35f * bounce;
			tail.field_37938 = frill;
			tail.field_37939 = frill;
			tail.field_37940 = frill;
			tail.field_3654 += 0.5f * bounce;

			part.apply("right_ear").field_3674 -= 0.2f * bounce;
			part.apply("left_ear").field_3674 += 0.2f * bounce;
		}

		/** The raised paw's spot, from the left arm angles. */
		private float[] paw(BuddyScene scene, float time) {
			float[] angles = high(time);
			float cos = Ease.cos(angles[0]), sin = Ease.sin(angles[0]);
			float sin1 = Ease.sin(angles[1]), cos1 = Ease.cos(angles[1]);
			float radius = 4.5f;

			// Works out the paw tip 4.5 px along the raised arm from the left shoulder; the body's
			// upward stretch moves the shoulder.
			return point(scene, time, 4.5f - radius * cos * sin1, 3.0f + 5.0f * (1.0f + 0.1f * big(time)) - radius * cos * cos1 + 4.0f, 0.5f - radius * sin);
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			float spring = Ease.window(time, 1.03f, 1.15f, DOWN, 1.71f);
			if (spring <= 0f) {
				return null;
			}

			return mix(scene.held(time), paw(scene, time), spring);
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();

			// A puff of fur as it stands up.
			if (Summoning.passed(stage, time, 1.15f)) {
				float[] point = seen(scene, stage, time, 2f, 6f, -6f);

				for (int index = 0; index < stage.many(10); index++) {
					ArsenalStage.Bit bit = stage.add(12, point[0] + stage.camX, point[1] + stage.camY, point[2] + stage.camZ);

					float[] d = stage.direction();
					bit.vx = d[0] * 0.5f;
					bit.vy = d[1] * 0.5f + 0.2f;
					bit.vz = d[2] * 0.5f;
					bit.drag = 1.5f;
					// FLUFF is declared at the end of this class; a static array is ready before
					// any instance runs.
					int shade = FLUFF[index % FLUFF.length];
					bit.look(0.60f + 0.3f * stage.random.nextFloat(), 0.05f * scale, 0.08f * scale, shade, shade & 0xFFFFFF);
				}
			}

			// Glints at the raised paw while standing tall.
			if (big(time) > 0.5f && stage.random.nextFloat() < power * 12f * ArsenalStage.quality()) {
				float[] tip = paw(scene, time);
				ArsenalStage.Bit star = glint(stage, scene.at(stage, tip[0], tip[1], tip[2]), 0.4f, 0.07f * scale, 0xFFFFFFFF, 0xFFC040);
				star.vy = 0.3f;
				star.vx = stage.spread(0.3f);
				star.vz = stage.spread(0.3f);
				star.drag = 1.5f;
			}

			if (Summoning.passed(stage, time, RAWR)) {
				sparkle(stage, seen(scene, stage, time, 0f, 12f, 6f), 8, 0.9f, scale, 0xFFFFFFFF, 0xFFFF9A50);
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			// The roar: a ring spreading from the mouth.
			float age = time - RAWR + 0.02f;
			if (age > 0f && age < 0.30f) {
				float near = scene.near() * scene.zoom();

				float spread = age / 0.30f;

				float[] ring = seen(scene, stage, time, 0f, 12f, 7f);
				stage.glow(ShowEffects.CIRCLE, ring[0], ring[1], ring[2], (0.10f + 0.40f * Ease.outCubic(spread)) * near, 0f, BuddyScene.alpha(0xFFFFA060, 0.60f * (1f - spread)));
			}

			// A glow at the raised paw.
			float reveal = big(time);
			if (reveal > 0.01f) {
				float near = scene.near() * scene.zoom();

				float[] paw = paw(scene, time);
				float[] point = scene.at(stage, paw[0], paw[1], paw[2]);
				stage.light(point[0], point[1], point[2], 0.35f * near * reveal, BuddyScene.alpha(0xFFFFC870, 0.30f * reveal));
			}
		}

		/** fur puff tints */
		private static final int[] FLUFF = { 0xFFFFF0E0, 0xFFFFA060, 0xFFD8602A };
	}

	/**
	 * Dolphin: dives to the side, leaps in an arc through a spinning water ring with the held item on its nose, and splashes down at home.
	 */
	private static BuddyShape dolphin() {
		final int hide = 0x6A9ED8;
		final int fin = 0x4A7EB8;
		final int belly = 0xE8F2FF;

		BuddyShape s = new BuddyShape();

		BuddyShape.Paint pelt = (sur, o, y, sx, sy, front) -> BuddyShape.shade(hide, (sur == BuddyShape.Face.TOP ? 1.06f : sur == BuddyShape.Face.BOTTOM ? 0.85f : 1f) + 0.03f * BuddyShape.grain(o, y, sur.ordinal() + 83) - (sur != BuddyShape.Face.TOP && sur != BuddyShape.Face.BOTTOM && sy > 2 ? 0.08f * y / (sy - 1) : 0f));

		// A light belly down the front.
		BuddyShape.Paint chest = (sur, o, y, sx, sy, front) -> sur == BuddyShape.Face.FRONT && o >= 1 && o <= sx - 2 ? BuddyShape.shade(belly, 0.97f + 0.04f * BuddyShape.grain(o, y, 84)) : pelt.at(sur, o, y, sx, sy, front);

		// The tail flukes as the legs.
		BuddyShape.Paint fluke = BuddyShape.fur(fin);
		// The legs stand in as the flukes, turned out 0.35 rad.
		s.part("right_leg", null, -1f, 23, 1, 0, 0.35f, 0)
				.box(-4, 0, -1, 4, 1, 3, fluke);
		s.part("left_leg", null, 1f, 23, 1, 0, -0.35f, 0)
				.box(0, 0, -1, 4, 1, 3, fluke);

		// A narrow tail stock under the wider body.
		s.part("body", null, 0, 23, 0)
				.box(-2.5f, -4, -2, 5, 4, 4, chest)
				.box(-3.5f, -11, -3, 7, 7, 6, chest);

		// The head, with a blowhole on top.
		BuddyShape.Paint headSkin = (face, o, y, sx, sy, front) -> {
			if (face == BuddyShape.Face.TOP) {
				return o == sx / 2 && y == sy / 2 ? 0xFF2A4A70 : pelt.at(face, o, y, sx, sy, front);
			}

			if (face != BuddyShape.Face.FRONT) {
				return pelt.at(face, o, y, sx, sy, front);
			}

			if (front) {
				if (arch(o, y, 1, 2, 2) || arch(o, y, 5, 2, 2)) {
					return EYE;
				}
			} else {
				int eye = BuddyBodies.eye(o, y, 1, 5, 2, 2, 2);
				if (eye != 0) {
					return eye;
				}
			}

			if (y == 4 && (o == 0 || o == 7)) {
				return 0xFFFFB0C4;
			}

			return y >= 5 ? BuddyShape.shade(belly, 0.97f + 0.04f * BuddyShape.grain(o, y, 85)) : pelt.at(face, o, y, sx, sy, front);
		};
		s.part("head", "body", 0, -11, -0.5f)
				.box(-4, -7, -3.5f, 8, 7, 7, headSkin);

		BuddyShape.Paint snout = (face, o, y, sx, sy, front) -> face == BuddyShape.Face.TOP || face != BuddyShape.Face.BOTTOM && y == 0 ? pelt.at(face, o, y, sx, sy, front) : BuddyShape.shade(belly, 0.97f + 0.04f * BuddyShape.grain(o, y, face.ordinal() + 86));
		s.part("snout", "head", 0, -1.5f, -3.5f)
				.box(-1.5f, -1, -2.5f, 3, 2, 3, snout);

		// The back fin, swept back.
		s.part("fin", "body", 0, -10, 2.5f, -0.5f, 0, 0)
				.box(-0.5f, -3, 0, 1, 3, 2, BuddyShape.fur(fin));

		// Flippers as the arms.
		s.part("right_arm", "body", -3.5f, -9, -0.5f)
				.box(-1, 0, -1.5f, 1, 4, 3, fluke);
		s.part("left_arm", "body", 3.5f, -9, -0.5f)
				.box(0, 0, -1.5f, 1, 4, 3, fluke);

		return s;
	}

	private static final class Dolphin extends Trick {
		/** Hop aside, dive, leap, land, turn back. */
		private static final float HOP = 1.0699999f;
		private static final float HOPPED = 1.2099999f;
		private static final float LEAP = 1.25f;
		private static final float LANDED = 1.5699999f;
		private static final float TURNED = 1.6899999f;
		/** The ring grows in, is passed through, and bursts. */
		private static final float RING = 1.05f;
		private static final float THROUGH = 1.41f;
		private static final float BURST = 1.49f;

		/** Body pixels to the side where the leap starts. */
		private static final float START = -18f;
		/** Peak height of the leap, body pixels. */
		private static final float LEAP_HEIGHT = 13f;
		/** Ring radius, body pixels. */
		private static final float RADIUS = 6.5f;
		/**
		 * The ring loop divides by 20.0 directly, so this must stay 20 to close the ring.
		 */
		private static final int SEGMENTS = 20;
		/** The ring's plane turned 55 degrees from the camera's right toward ahead. */
		private static final float COS = (float) Math.cos(Math.toRadians(55d));
		/**
		 * The ring plane points 55 degrees from the camera's right toward ahead, so it is seen at
		 * a slant.
		 */
		private static final float SIN = (float) Math.sin(Math.toRadians(55d));

		/** The leap's progress. */
		private static float leaping(float time) {
			return Ease.seg(time, LEAP, LANDED);
		}

		@Override
		float[] away(float time) {
			if (time <= HOP || time >= LANDED) {
				return null;
			}

			// A hop to the start spot.
			if (time < HOPPED) {
				float dive = Ease.seg(time, HOP, HOPPED);
				// Hops 18 px aside with a 5 px arch.
				return new float[]{ START * Ease.inOutSine(dive), 5f * Ease.sin((float) Math.PI * dive), 0f };
			}

			// A short dip under.
			if (time < LEAP) {
				// Dips 1.2 px at the start spot.
				return new float[]{ START, -1.2f * Ease.sin((float) Math.PI * Ease.seg(time, HOPPED, LEAP)), 0f };
			}

			// The leap: a parabola back home, 13 body pixels high.
			float leap = leaping(time);
			// 52 × 0.5 × 0.5 = 13 px at the middle of the leap, LEAP_HEIGHT; it lands back home at
			// leap 1.
			return new float[]{ START * (1f - leap), 52f * leap * (1f - leap), 0f };
		}

		/** A quarter turn to face the leap, and back after landing. */
		@Override
		public float twirl(float time) {
			// Turns -90 degrees while hopping aside and back after landing.
			return -90f * Ease.inOutSine(Ease.seg(time, HOP, HOPPED)) * (1f - Ease.inOutSine(Ease.seg(time, LANDED, TURNED)));
		}

		@Override
		public float roll(float time) {
			float glide = leaping(time);

			return glide > 0f && glide < 1f ? -0.25f * Ease.sin((float) Math.PI * glide) : 0f;
		}

		@Override
		public boolean otherFace(float time) {
			return time > LEAP && time < TURNED;
		}

		@Override
		public void pose(BuddyModel.State state, float time) {
			float glide = leaping(time);
			if (glide > 0f && glide < 1f) {
				state.hop = Math.max(state.hop, Ease.sin((float) Math.PI * glide));
			}

			state.wag = 0.3f;
		}

		@Override
		public void animate(Function<String, class_630> part, BuddyModel.State state) {
			float glide = leaping(state.age);
			if (glide <= 0f || glide >= 1f) {
				return;
			}

			// The flukes beat during the leap.
			float kick = 0.5f * Ease.sin(state.age * 30f) * Ease.sin((float) Math.PI * glide);
			part.apply("right_leg").field_3654 += kick;
			part.apply("left_leg").field_3654 += kick;
		}

		@Override
		public float[] tool(BuddyScene scene, float time) {
			float mount = Ease.window(time, 1.03f, 1.1099999f, LANDED, 1.67f);
			if (mount <= 0f) {
				return null;
			}

			// Balanced above the nose.
			float[] jump = point(scene, time, 0f, 25f, 1f);

			// 25 px up keeps the item above the nose.
			return mix(scene.held(time), jump, mount);
		}

		@Override
		public float[] toolTurn(float time) {
			float glide = leaping(time);
			if (glide <= 0f || glide >= 1f) {
				return null;
			}

			return new float[]{ 360f * Ease.inOutSine(glide), 0f, -45f, 1f };
		}

		/** The ring's centre, above the middle of the leap. */
		private static float[] middle(BuddyScene scene, float time) {
			// The ring sits 9 px aside, halfway along the leap, 22.9 px up, where the body passes
			// through.
			return ground(scene, time, -9f, 22.9f, 0f);
		}

		/** A point on the ring at the given angle. */
		private static float[] onRing(ArsenalStage stage, float[] center, float size, double angle) {
			float piece = (float) Math.cos(angle) * size;

			// Cosine runs along the slanted horizontal axis and sine straight up.
			return new float[]{ center[0] + piece * (float) (stage.rightX * COS + stage.aheadX * SIN), center[1] + (float) Math.sin(angle) * size, center[2] + piece * (float) (stage.rightZ * COS + stage.aheadZ * SIN) };
		}

		@Override
		public void events(BuddyScene scene, ArsenalStage stage, float time, float power) {
			float scale = scene.zoom();
			float pixel = px(scene, time);

			// Splashes at the dive and at the leap.
			if (Summoning.passed(stage, time, HOPPED)) {
				float[] hole = ground(scene, time, -18f, 1f, 0f);
				drops(stage, scene.at(stage, hole[0], hole[1], hole[2]), 6, 0.8f * scale, scale);
			}

			if (Summoning.passed(stage, time, LEAP)) {
				float[] hole = ground(scene, time, -18f, 1f, 0f);
				drops(stage, scene.at(stage, hole[0], hole[1], hole[2]), 10, 1.1f * scale, scale);
			}

			// Drops trailing off the body in the air.
			float glide = leaping(time);
			if (glide > 0f && glide < 1f && stage.random.nextFloat() < power * 30f * ArsenalStage.quality()) {
				// Drops fall from the middle of the body at a random sideways spot.
				float[] jump = seen(scene, stage, time, stage.spread(3f), MIDDLE, 0f);
				drops(stage, jump, 1, 0.3f * scale, scale);
			}

			float[] rim = middle(scene, time);
			float[] ring = scene.at(stage, rim[0], rim[1], rim[2]);

			if (Summoning.passed(stage, time, THROUGH)) {
				sparkle(stage, ring, 14, 1.0f, scale, 0xFFFFFFFF, 0xFF8FE0FF);
			}

			// The ring bursts into drops.
			if (Summoning.passed(stage, time, BURST)) {
				float size = RADIUS * pixel * scene.near();
				for (int index = 0; index < stage.many(16); index++) {
					// Sixteen drops spaced evenly around the ring.
					float[] dot = onRing(stage, ring, size, 2 * Math.PI * index / 16d);
					drops(stage, dot, 1, 0.7f * scale, scale);

					if (index % 2 == 0) {
						glint(stage, dot, 0.5f, 0.08f * scale, 0xFFFFFFFF, 0x8FE0FF).vy = 0.3f;
					}
				}
			}

			if (Summoning.passed(stage, time, LANDED)) {
				float[] splash = ground(scene, time, 0f, 1f, 0f);
				float[] spray = scene.at(stage, splash[0], splash[1], splash[2]);
				drops(stage, spray, 14, 1.2f * scale, scale);
				sparkle(stage, spray, 8, 0.9f, scale, 0xFFFFFFFF, 0xFF8FE0FF);
			}
		}

		@Override
		void show(BuddyScene scene, ArsenalStage stage, float time) {
			// The spinning water ring: grows in, widens and fades as it bursts.
			float grow = grown(time);
			// The ring widens by half and fades over 0.12 s after the burst.
			float pass = Ease.seg(time, BURST, 1.61f);
			if (grow <= 0.01f || pass >= 1f) {
				return;
			}

			float[] rim = middle(scene, time);
			float[] ring = scene.at(stage, rim[0], rim[1], rim[2]);

			float near = px(scene, time) * scene.near();
			float radius = RADIUS * near * (grow + 0.5f * pass);

			float torch = 1f - pass;
			float spin = time * 5f;

			float[] previous = null;
			// Uses SEGMENTS + 1 points so the last piece joins back to the first.
			for (int index = 0; index <= SEGMENTS; index++) {
				float[] tip = onRing(stage, ring, radius, 2 * Math.PI * index / 20.0 + spin);

				if (previous != null) {

					// A blue band with a white core.
					WorldQuads.ribbon(stage.shaded(ShowEffects.BEAM), previous[0], previous[1], previous[2], tip[0], tip[1], tip[2], 1.1f * near, BuddyScene.alpha(0xFF2F8FE8, 0.80f * torch));

					stage.beam(previous, tip, 0.35f * near, BuddyScene.alpha(0xFFE8FBFF, 0.80f * torch));
				}

				previous = tip;
			}

			// Three lights running around the ring.
			for (int index = 0; index < 3; index++) {
				// 2.094 is about 2π/3, so the three lights are spread evenly.
				float[] pip = onRing(stage, ring, radius, time * 11f + index * 2.094);
				stage.light(pip[0], pip[1], pip[2], 0.9f * near, BuddyScene.alpha(0xFFFFFFFF, 0.70f * torch));
			}

			// A soft glow filling the ring.
			stage.light(ring[0], ring[1], ring[2], 1.6f * radius, BuddyScene.alpha(0xFF6FC8FF, 0.12f * torch));
		}

		/** The ring grows in with a slight overshoot. */
		private static float grown(float time) {
			return Ease.outBack(Ease.seg(time, RING, 1.17f), 1.4f);
		}
	}
}
