/*
 * Draws two rideable mounts for a buddy, a hobby horse and a creeper, and reports where the rider
 * sits. Every other kind goes to FriendHerd. ride() builds the creeper models once and fills a
 * Seat with the mount's position and yaw. Each mount then advances its animation state on the Mimi
 * by dt, queues its draws on the stage and bends the rider's Pose. One static creeper render state
 * serves every creeper draw, so each queued callback refills it before posing, and FriendPaint
 * caches greyed textures so coat tints can colour them.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendKind;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_10010;
import net.minecraft.class_10017;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_562;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_7833;

final class FriendBeasts {
	private static final float LEGS = 5f / 16F;

	// --- creeper --------------------------------------------------------

	private static final class_2960 CREEPER =
		class_2960.method_60656("textures/entity/creeper/creeper.png");
	private static final class_2960 CREEPER_ARMOR =
		class_2960.method_60656("textures/entity/creeper/creeper_armor.png");
	private static class_562 creeper;
	private static class_562 creeperArmor;
	/**
	 * Shared by every creeper; queued draws run later, so its fields are rewritten by a fill
	 * runnable right before each use.
	 */
	private static final class_10010 CREEPER_STATE = new class_10010();

	private FriendBeasts() {
	}

	/**
	 * The null check on creeper means both models are built once, on the first ride() call, and
	 * creeperArmor is always set alongside it.
	 */
	private static void make() {
		if (creeper != null) {
			return;
		}
		class_5599 models = class_310.method_1551().method_31974();
		creeper = new class_562(models.method_32072(class_5602.field_27699));
		creeperArmor = new class_562(models.method_32072(class_5602.field_27700));
		CREEPER_STATE.field_61821 = 0;
	}

	/** Whether this beast is drawn here. */
	static boolean drawsHere(FriendKind kind) {
		// Compares declaration order, so HOBBY_HORSE and every kind declared after it count as
		// drawn here; reordering FriendKind changes the answer.
		return kind.ordinal() >= FriendKind.HOBBY_HORSE.ordinal();
	}

	private static float sin(float value) {
		return (float) Math.sin(value);
	}

	private static float rad(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	private static float mix(float from, float to, float t) {
		return from + (to - from) * t;
	}

	private static float smooth(float t) {
		float c = Math.max(0F, Math.min(1F, t));
		// Clamps t to 0..1, then applies 3c² − 2c³; for example t = 0.25 gives 0.15625 and t = 0.5
		// gives 0.5.
		return c * c * (3F - 2F * c);
	}

	// --- riding ---------------------------------------------------------

	/** Draws the mount and returns where its rider sits; kinds not drawn
	 *  here are handed to FriendHerd. */
	static FriendMounts.Seat ride(ArsenalStage stage, FriendsWorld.Mimi mimi, float X, float Y, float Z,
								  float scale, FriendFigure.Pose pose, int light, float dt) {
		make();
		// Size relative to a base scale of 0.34, so scale 0.34 gives size 1; strides, bounces and
		// smoke grow with it.
		float size = scale / 0.34F;
		// Normalised gait: mimi.speed 0.8 gives 0.5, and anything at or above 1.6 caps at 1.
		float speed = Math.min(1F, mimi.speed / 1.6F);
		FriendMounts.Seat seat = new FriendMounts.Seat();
		seat.x = X;
		seat.y = Y;
		seat.z = Z;
		seat.yaw = mimi.yaw;
		switch (mimi.kind) {
			case HOBBY_HORSE -> hobbyHorse(stage, mimi, X, Y, Z, scale, size, speed, seat, pose, light, dt);
			case CREEPER -> creeper(stage, mimi, X, Y, Z, scale, size, speed, seat, pose, light, dt);
			default -> {
				// The herd's own seat is returned, and the one filled above is dropped.
				return FriendHerd.ride(stage, mimi, X, Y, Z, scale, pose, light, dt);
			}
		}
		return seat;
	}

	/** Hobby horse: walks along with the rider and rears up after coming
	 *  to a halt. */
	private static void hobbyHorse(ArsenalStage stage, FriendsWorld.Mimi mimi, float X, float Y, float Z,
								   float scale, float size, float speed, FriendMounts.Seat seat,
								   FriendFigure.Pose pose, int light, float dt) {
		float time = mimi.age;
		// Phase grows with distance divided by size, so bigger mounts take slower strides.
		mimi.phase += dt * mimi.speed * 7.5F / size;
		// sit trails speed exponentially at rate 3 per second; with dt = 0.05 it closes about 14%
		// of the gap each frame.
		mimi.sit += (speed - mimi.sit) * (1F - (float) Math.exp(-3F * dt));
		// A negative moment means no rear is running. A high sit with a near-zero speed means the
		// horse has just stopped, and zeroing sit keeps the rear from retriggering right after it
		// ends.
		if (mimi.moment < 0F && mimi.sit > 0.35F && speed < 0.08F) {
			// stopped after moving: start rearing
			mimi.moment = 0F;
			mimi.sit = 0F;
			FriendsWorld.sound(mimi, class_3417.field_15043, 0.18F, 1.7F);
		}
		float rear = 0F;
		if (mimi.moment >= 0F) {
			mimi.moment += dt;
			float p = mimi.moment / 1.8F;
			if (p >= 1F) {
				mimi.moment = -1F;
			} else {
				// Over 1.8 s the first third eases up to 1 and the last third eases back to 0. The
				// middle third wobbles between 0.92 and 1 in two cosine cycles.
				rear = p < 0.33F ? smooth(p / 0.33F)
					: p > 0.66F ? 1F - smooth((p - 0.66F) / 0.34F)
					: 1F - 0.08F * (0.5F + 0.5F * (float) Math.cos((p - 0.33F) / 0.33F * Math.PI * 4.0));
			}
		}
		// Reaches full walking at speed 0.625 (0.625 × 1.6 = 1) and fades out as rear rises.
		float walking = smooth(speed * 1.6F) * (1F - rear);
		float step = Math.abs(sin(mimi.phase));
		// Pants only when stood still and not rearing, using the positive half of a sine offset by
		// the seed so buddies are out of step.
		float pant = speed < 0.05F && rear == 0F
			? Math.max(0F, sin(time * 2.2F + mimi.seed))
			: 0F;
		// At full walk the peak stride bounce is 0.075 × size; panting adds at most 0.025 × size.
		float bounce = (0.075F * step * walking + 0.025F * pant * pant) * size;
		float lean = 7F * walking + 3F * sin(mimi.phase * 2F) * walking - 13F * rear;
		seat.y = Y + bounce;
		seat.pitch = lean;
		pose.walk(mimi.phase, 0.35F + 0.65F * walking);
		if (rear > 0F) {
			// legs brace while rearing
			pose.rightLegX = -0.35F * rear;
			pose.leftLegX = 0.25F * rear;
		}
		// The share of the pose that blends the arms toward their resting values below.
		float idle = Math.max(0F, 1F - rear - walking);
		// hands on the stick while moving or rearing, at rest when idle
		float hold = 0.35F * rear;
		pose.rightArmX = mix(-1.05F - hold + 0.08F * sin(mimi.phase * 2F) * walking, -0.6F, idle);
		pose.leftArmX = mix(-1.0F - hold - 0.08F * sin(mimi.phase * 2F) * walking, 0.05F, idle);
		pose.rightArmZ = mix(-0.22F, 0.32F, idle);
		pose.leftArmZ = mix(0.22F, -0.1F, idle);
		pose.headPitch = mix(pose.headPitch, rad(-6F), rear);

		// Pushes the figure's transform; the pop after the horse is drawn closes it.
		FriendFigure.push(stage, seat.x, seat.y, seat.z, seat.yaw, seat.pitch, 0F, scale);
		// place the stick relative to the rider (offsets in pixels of a sixteenth)
		stage.pose.method_46416(
			(-0.1F * 16F * rear - 0.34375F * 16F * idle) / 16F,
			(0.225F * 16F - 0.025F * 16F * rear) / 16F,
			(-0.475F * 16F - 0.1625F * 16F * rear + 0.09375F * 16F * idle) / 16F);
		stage.pose.method_22907(class_7833.field_40716.rotationDegrees(-16F * rear + 8F * idle));
		stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-19F + 3F * step * walking));
		// shrink the horse, then tilt it about a pivot 1.75 ahead
		stage.pose.method_22905(0.74F, 0.74F, 0.74F);
		// Translate, rotate, translate back: the rearing tilt turns about a point 1.75 along z
		// instead of the origin.
		stage.pose.method_46416(0F, 0F, 1.75F);
		stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-11F * rear));
		stage.pose.method_46416(0F, 0F, -1.75F);
		float head = rear * 0.2F * sin(time * 10F);
		float nod = 0.12F * sin(mimi.phase * 2F) * walking;
		// head tilt: base angle plus the nod, shaking while rearing
		float tiltX = rad(19F) + nod - head - 0.45F * rear;
		// The head is found by the name "head"; a shape without that part is drawn unchanged.
		FriendShapes.draw(stage, EmotePropLayer.hobbyHorse(mimi.coat), shape -> {
			class_630 part = shape.parts().get("head");
			if (part != null) {
				part.field_3654 = tiltX;
				// enlarge the head
				part.field_37940 = 1.22F;
				part.field_37939 = 1.22F;
				part.field_37938 = 1.22F;
			}
		}, light, 1F, false);
		stage.pose.method_22909();
		// Smoke is likely about ten times a second near the top of a rear, during its first half
		// second only.
		if (rear > 0.9F && mimi.moment < 0.5F && stage.random.nextFloat() < dt * 10F) {
			FriendsWorld.smoke(stage.camX + X, stage.camY + Y + 0.03, stage.camZ + Z, 0.15F, 0.03F * size);
		}
		// Only the viewer's own buddy clops, on average once per 14 seconds of brisk walking.
		if (mimi.yours && walking > 0.6F && stage.random.nextFloat() < dt / 14F) {
			FriendsWorld.sound(mimi, class_3417.field_14987, 0.06F, 1.8F);
		}
	}

	/** Creeper: now and then the fuse burns, it swells and goes off in a
	 *  puff of smoke. */
	private static void creeper(ArsenalStage stage, FriendsWorld.Mimi mimi, float X, float Y, float Z,
								float scale, float size, float speed, FriendMounts.Seat seat,
								FriendFigure.Pose pose, int light, float dt) {
		float time = mimi.age;
		mimi.phase += dt * mimi.speed * 6F / size;
		// The fuse countdown runs at full rate when nearly still and at 40% while moving.
		mimi.momentWait -= dt * (speed < 0.1F ? 1F : 0.4F);
		if (mimi.moment < 0F && mimi.momentWait <= 0F) {
			mimi.moment = 0F;
			FriendsWorld.sound(mimi, class_3417.field_15057, 0.2F, 1.5F);
		}
		float burn = 0F;
		float bang = 0F;
		// Timeline of moment: 0–1.5 s burning, 1.5–3.2 s bang, then reset to -1 with a fresh wait
		// of 9 to 19 s.
		if (mimi.moment >= 0F) {
			float before = mimi.moment;
			mimi.moment += dt;
			if (mimi.moment < 1.5F) {
				burn = mimi.moment / 1.5F;
			} else if (mimi.moment < 3.2F) {
				// Before is below 1.5 only on the first frame past the fuse, so the burst and its
				// sound fire once.
				if (before < 1.5F) {
					FriendsWorld.sound(mimi, class_3417.field_15102, 0.18F, 1.9F);
					// Two rings of 11 puffs each (angle step 2π/11); the first ring sits higher
					// and wider than the second.
					for (int i = 0; i < 22; i++) {
						double angle = i * Math.PI * 2.0 / 11.0;
						double high = (i < 11 ? 0.32 : 0.12) * size;
						double out = (i < 11 ? 0.17 : 0.12) * size;
						FriendsWorld.smoke(stage.camX + X + Math.cos(angle) * out, stage.camY + Y + high,
							stage.camZ + Z + Math.sin(angle) * out, 0.35F, 0.13F * size);
					}
					for (int i = 0; i < 6; i++) {
						FriendsWorld.glint(stage.camX + X, stage.camY + Y + 0.35 * size, stage.camZ + Z,
							0xFFFFF0C0, 0.04F * size, -0.6F);
					}
				}
				bang = (mimi.moment - 1.5F) / 1.7F;
			} else {
				mimi.moment = -1F;
				mimi.momentWait = 9F + stage.random.nextFloat() * 10F;
			}
		}

		// swells while the fuse burns, wobbles after the bang
		float gap = 0.35F * size;
		float breathe = 1F + 0.01F * sin(burn * 100F) * burn;
		float quake = bang > 0F ? 0.1F * (1F - bang) * sin(bang * 22F) : 0F;
		// Swell follows burn up to 1, then shrinks back to 0 over the first quarter of the bang.
		float swell = burn > 0F ? burn : bang > 0F ? 1F - smooth(bang / 0.25F) : 0F;
		// At swell 1 and no breathe or quake, outward is 1.44 and upward 1.16.
		float outward = (1F + 0.32F * swell + 0.12F * swell * swell) * breathe + quake * 0.5F
			+ (burn > 0F ? 0.025F * burn * sin(mimi.age * 70F) : 0F);
		float upward = (1F + 0.12F * swell + 0.04F * swell * swell) / breathe - quake * 0.2F;

		// values for the shared render state, refilled before each draw
		float phaseStep = mimi.phase;
		// The legs freeze while the fuse burns.
		float moveStep = burn > 0F ? 0F : speed;
		float burnStep = burn;
		// A null coat counts as "gruen". "gruen" and "geladen" keep the original texture; other
		// coats use the grey copy tinted below, and unknown ones get a white tint.
		String coat = mimi.coat == null ? "gruen" : mimi.coat;
		class_2960 texture = coat.equals("gruen") || coat.equals("geladen") ? CREEPER : FriendPaint.grey(CREEPER);
		int tint = switch (coat) {
			case "gold" -> 0xFFF6CF52;
			case "rosa" -> 0xFFF7A6CF;
			case "eis" -> 0xFF9FDDF4;
			case "nacht" -> 0xFF7464B8;
			default -> 0xFFFFFFFF;
		};
		// Flashes on when floor(burn × 10) is odd, so it toggles every tenth of the fuse, at least
		// at strength 0.5.
		float flash = burn > 0F && (int) (burn * 10F) % 2 != 0 ? Math.max(0.5F, burn) : 0F;
		// Captures this creeper's values so each deferred callback can restore them into the
		// shared state.
		Runnable fill = () -> {
			CREEPER_STATE.field_53450 = phaseStep;
			CREEPER_STATE.field_53451 = moveStep;
			CREEPER_STATE.field_53447 = 0F;
			CREEPER_STATE.field_53448 = 0F;
			CREEPER_STATE.field_53328 = time * 20F;
			CREEPER_STATE.field_53303 = burnStep;
		};

		stage.pose.method_22903();
		stage.pose.method_46416(X, Y, Z);
		stage.pose.method_22905(outward, upward, outward);
		FriendMounts.frame(stage, 0F, 0F, 0F, seat.yaw, gap);
		// Poses the model now, not only in the queued draw, so the head box can be measured for
		// the seat.
		fill.run();
		creeper.method_62075(CREEPER_STATE);
		float[] seatBox = stage.back(FriendMounts.box(creeper.method_63512(), stage.pose, "head"));
		draw(stage, creeper, CREEPER_STATE, texture, light, tint, class_4608.method_23624(flash, false), fill);
		if (coat.equals("geladen")) {
			float shift = time * 0.6F;
			// The charged layer scrolls its texture offsets with time.
			stage.collector.method_73483(stage.pose,
				class_12249.method_75974(CREEPER_ARMOR, shift % 1F, shift * 0.01F % 1F),
				(matrices, vertices) -> {
					fill.run();
					creeperArmor.method_62075(CREEPER_STATE);
					creeperArmor.method_62100(FriendMounts.stack(matrices), vertices, light,
						class_4608.field_21444, -12829636);
				});
		}
		stage.pose.method_22909();

		// smoke puff after the bang
		if (bang > 0F && bang < 0.75F) {
			// t runs 0..1 over the first 0.75 of the bang. Out eases outward, and alpha falls from
			// 245 to 0 quadratically.
			float t = bang / 0.75F;
			float out = 1F - (1F - t) * (1F - t);
			int alpha = (int) (245 * (1F - t * t));
			for (int i = 0; i < 12; i++) {
				double angle = i * Math.PI * 2.0 / 12.0 + mimi.seed;
				float side = (0.1F + 0.26F * out) * size;
				float at = (0.22F + 0.1F * (i % 3) + 0.22F * out) * size;
				float grow = (0.07F + 0.06F * out + 0.02F * (i % 2)) * size;
				int color = i % 3 == 0 ? 0xE8E8E8 : i % 3 == 1 ? 0xC8C8C8 : 0xA8A8A8;
				WorldQuads.billboard(stage.shaded(ShowEffects.FLAT), X + (float) Math.cos(angle) * side, Y + at,
					Z + (float) Math.sin(angle) * side, grow, 0f, stage.right, stage.up, alpha << 24 | color);
			}
			WorldQuads.billboard(stage.shaded(ShowEffects.FLAT), X, Y + (0.42F + 0.15F * out) * size, Z,
				(0.1F + 0.08F * out) * size, 0f, stage.right, stage.up, alpha << 24 | 0xF4F4F4);
		}

		// Places the rider using the head box measured before drawing.
		FriendMounts.sitOn(seat, seatBox, scale);
		dangle(seat, pose, scale);
		if (burn > 0F) {
			// The arms rise fast, fully up once burn reaches one third.
			float pipe = smooth(burn * 3F);
			pose.rightArmX = pose.leftArmX = -0.4F - 2.4F * pipe;
			pose.rightArmZ = 0.35F + 0.35F * pipe;
			pose.leftArmZ = -0.35F - 0.35F * pipe;
			pose.headPitch = 0.3F * pipe;
		} else if (bang > 0F) {
			float calm = 1F - bang;
			pose.rightArmX = -1.6F + 0.6F * sin(time * 16F) * calm;
			pose.rightArmZ = 0.2F;
			pose.leftArmX = -0.5F;
			pose.leftArmZ = -0.3F;
			pose.headYaw = 0.4F * sin(time * 18F) * calm;
			pose.headPitch = 0.15F * calm;
		} else {
			pose.leftArmX = -0.35F;
			pose.rightArmX = -0.35F;
			pose.rightArmZ = 0.3F;
			pose.leftArmZ = -0.3F;
		}
	}

	/** Raises the rider a little and lets her legs hang apart. */
	static void dangle(FriendMounts.Seat seat, FriendFigure.Pose pose, float scale) {
		// Lifts the seat by 0.1125 of the figure's scale.
		seat.y += 0.1125F * scale;
		pose.leftLegX = -0.22F;
		pose.rightLegX = -0.22F;
		pose.rightLegZ = 0.5F;
		pose.leftLegZ = -0.5F;
	}

	/** Queues a model draw with the given texture; the runnable refills the
	 *  shared render state right before the model is posed. */
	private static <S extends class_10017> void draw(ArsenalStage stage, class_583<S> model, S state,
													 class_2960 texture, int light, int tint, int overlay,
													 Runnable runnable) {
		// The runnable runs inside the queued callback, right before posing, because the state
		// object may have been overwritten by another draw since queuing.
		stage.collector.method_73483(stage.pose,
			class_12249.method_75994(texture),
			(matrices, vertices) -> {
				runnable.run();
				model.method_2819(state);
				model.method_62100(FriendMounts.stack(matrices), vertices, light, overlay, tint);
			});
	}

	// --- grey textures --------------------------------------------------

	/** Grey copies of textures, so a tint can colour them. One copy per
	 *  source texture. */
	static final class FriendPaint {
		/**
		 * Failures store the original texture, so a failed copy is not retried.
		 */
		private static final Map<class_2960, class_2960> GREY = new HashMap<>();

		private FriendPaint() {
		}

		/**
		 * Every pixel turned grey by its brightness, stretched so the
		 * brightest visible pixel becomes white; the alpha is kept.
		 *
		 * @param base the original texture
		 * @return the grey copy, or the original if it could not be made
		 */
		static class_2960 grey(class_2960 base) {
			return GREY.computeIfAbsent(base, key -> make(base));
		}

		private static class_2960 make(class_2960 base) {
			// For example, "textures/entity/creeper/creeper.png" becomes
			// "friends/grey_textures_entity_creeper_creeper".
			class_2960 painted = class_2960.method_60655("preiswaechter",
				"friends/grey_" + base.method_12832().replace('/', '_').replace(".png", ""));
			try (InputStream in = class_310.method_1551().method_1478().open(base)) {
				class_1011 image = class_1011.method_4309(in);
				// Starts at 1 so the later division is never by zero; only pixels with alpha above
				// 16 set the brightest value.
				int hot = 1;
				for (int y = 0; y < image.method_4323(); y++) {
					for (int x = 0; x < image.method_4307(); x++) {
						int pixel = image.method_61940(x, y);
						if (pixel >>> 24 > 16) {
							hot = Math.max(hot, luma(pixel));
						}
					}
				}
				for (int y = 0; y < image.method_4323(); y++) {
					for (int x = 0; x < image.method_4307(); x++) {
						int pixel = image.method_61940(x, y);
						// With brightest 200, a pixel of luma 100 becomes 127. The cap matters
						// because nearly transparent pixels may be brighter than hot.
						int v = Math.min(255, luma(pixel) * 255 / hot);
						image.method_61941(x, y, pixel & 0xFF000000 | v << 16 | v << 8 | v);
					}
				}
				class_1043 texture = new class_1043(() -> "ChronoKit " + painted.method_12832(), image);
				// Uploads the edited image before it is registered under the new name.
				texture.method_4524();
				class_310.method_1551().method_1531().method_4616(painted, texture);
				return painted;
			} catch (Exception e) {
				return base;
			}
		}

		private static int luma(int pixel) {
			// Weighted brightness using 30%, 59% and 11% for red, green and blue.
			return ((pixel >> 16 & 0xFF) * 30 + (pixel >> 8 & 0xFF) * 59 + (pixel & 0xFF) * 11) / 100;
		}
	}
}
