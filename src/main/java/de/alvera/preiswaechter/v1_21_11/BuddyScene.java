/*
 * Stages one buddy's summoning show: setUp measures the scene once, and then, frame by frame,
 * events spawns particles and draw emits the capsule, the beam, the creature, its trick effects
 * and the tool. Positions come from Buddy's timelines as right, up and ahead offsets from the eye,
 * and at turns them into camera-relative points using the stage's axes, the walking slope and the
 * wall pull-in. The slope, zoom and near values set in setUp are read by most methods, and body
 * and capsule stay null until setUp runs, so it must come before events or draw. Each per-kind
 * switch falls back to the optional BuddyTrick in its default branch, and some of the trick's
 * answers, such as roll, pose and tool turn, take precedence over the built-in ones.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Buddy;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7833;

/**
 * Owns everything about the buddy for one showing: the capsule it comes in,
 * the creature itself and its trick.
 */
final class BuddyScene implements Summoning {
	/** Scale of the creature model. */
	private static final float SCALE = 0.62F;
	/** Scale of the capsule model. */
	private static final float CAPSULE_SCALE = 0.6F;
	/** The creature's height at full size. */
	static final float HEIGHT = 0.8525F;
	/** How far below the stand the floor is searched for. */
	private static final double FLOOR_REACH = 3.6;
	/** Land a few degrees inside the vertical fov, not at its edge. */
	private static final double IN_VIEW = 6;
	/**
	 * Opaque white, used as a neutral tint that alpha() fades; colours here keep the alpha in the
	 * top byte.
	 */
	private static final int WHITE = 0xffffffff;

	private final Buddy buddy;
	/**
	 * Per-kind trick from BuddyCrew, possibly null; every use checks it and falls back to a
	 * built-in value when it is absent.
	 */
	private final BuddyTrick extra;
	/**
	 * Loaded in setUp, not in the constructor; body dereferences it, so body and draw must not run
	 * before setUp.
	 */
	private BuddyBodies.Body body;
	/**
	 * The capsule model, also loaded in setUp; its lid opening is posed through the lid state.
	 */
	private BuddyBodies.Body capsule;
	/** Pose of the creature model. */
	private final BuddyModel.State state = new BuddyModel.State();
	/** Pose of the capsule model, including how far its lid is open. */
	private final BuddyModel.State lid = new BuddyModel.State();

	/** Shrinks the scene when a wall is close, instead of pushing it through. */
	private float near = 1;
	/** Slope of the height lines, so the creature walks to where you look. */
	private float slope;
	/** How much bigger than the reference fov this screen shows things. */
	private float zoom = 1;

	/**
	 * Only picks the trick; models and effects are prepared later in setUp.
	 */
	BuddyScene(final Buddy buddy) {
		this.buddy = buddy;
		this.extra = BuddyCrew.trick(buddy);
	}

	/**
	 * Fixed values for every buddy, independent of the stage.
	 */
	@Override
	public float ahead() {
		return 3;
	}

	@Override
	public float headroom() {
		return 2;
	}

	/**
	 * Measure where the creature walks: towards where you look, onto the
	 * floor if that is in view, and pulled in for walls.
	 */
	@Override
	public void setUp(final ArsenalStage stage) {
		// Prepares effects, the creature body, the trick and the capsule before anything is
		// measured; the bear additionally needs BuddyBodies.sleepy(). The slope must be settled
		// before near is measured, because clear reads it.
		ShowEffects.make();
		this.body = BuddyBodies.of(this.buddy);
		if (this.extra != null) this.extra.setUp();
		if (this.buddy == Buddy.BEAR) BuddyBodies.sleepy();
		this.capsule = BuddyBodies.capsule();

		// Without a player the pitch is taken as zero, so the line starts out level.
		final class_746 player = class_310.method_1551().field_1724;
		final float eyePitch = player == null ? 0 : player.method_36455();
		// The walking line drops by tan(pitch) times 0.75 per unit ahead, clamped to -0.95..0.55.
		// A pitch of 30 gives -0.577 * 0.75 = -0.43; a pitch of 60 gives -1.30, clamped to -0.95;
		// a pitch of -45 gives 0.75, clamped to 0.55.
		this.slope = Ease.clamp(-(float) Math.tan(Math.toRadians(eyePitch)) * 0.75F, -0.95F, 0.55F);
		// Field of view in whole degrees, used both for the in-view test and for the zoom.
		final int fov = class_310.method_1551().field_1690.method_41808().method_41753();
		// A null floor, from no level, no hit or a hit too close below, keeps the pitch-based
		// slope.
		final Float floor = floor(stage);
		// atan2(-floor, STAND[2]) is how many degrees below level the floor under the stand lies;
		// minus the pitch, it is the angle below the centre of view. If that is within half the
		// fov less IN_VIEW, the slope is set so the line meets the floor exactly at the stand,
		// since at() adds slope * ahead to the height. A floor 1.5 below at 3 ahead lies 26.6
		// degrees down; with pitch 10 and fov 70 that is 16.6 < 29, so it is used. This slope is
		// not clamped.
		if (floor != null && Math.toDegrees(Math.atan2(-floor, Buddy.STAND[2])) - eyePitch < fov / 2.0 - IN_VIEW)
			this.slope = (floor - Buddy.STAND[1]) / Buddy.STAND[2];
		// Against a reference half-fov of 35 degrees.
		this.zoom = Ease.clamp((float) Math.sqrt(Math.tan(Math.toRadians(fov / 2.0))
				/ Math.tan(Math.toRadians(35.0))), 1, 1.45F);
		// Pull in when a wall stands between the eye and the stand or the
		// capsule.
		this.near = 1;
		// near is the smaller of two wall checks, one towards a point 0.35 above the stand and one
		// towards the capsule, so whichever wall is closer sets the pull-in for the whole scene.
		this.near = Math.min(clear(stage, Buddy.STAND[0], Buddy.STAND[1] + 0.35F, Buddy.STAND[2]),
				clear(stage, Buddy.CAPSULE[0], Buddy.CAPSULE[1], Buddy.CAPSULE[2]));
	}

	/**
	 * The height of the floor under the stand, eye-relative, or null if there
	 * is no floor close enough below.
	 */
	private Float floor(final ArsenalStage stage) {
		// No level means no floor, and the caller keeps the slope from the pitch.
		final class_638 level = class_310.method_1551().field_1687;
		if (level == null) return null;
		// The column straight under the stand's horizontal spot; the slope is not applied, so the
		// search does not depend on the line being measured.
		final double floorX = stage.eyeX + stage.rightX * Buddy.STAND[0] + stage.aheadX * Buddy.STAND[2];
		final double floorZ = stage.eyeZ + stage.rightZ * Buddy.STAND[0] + stage.aheadZ * Buddy.STAND[2];
		// The search starts 0.2 below the eye and runs FLOOR_REACH straight down, to 3.8 below the
		// eye.
		final class_243 from = new class_243(floorX, stage.eyeY - 0.2, floorZ);
		final class_3965 hit = level.method_17742(new class_3959(from, from.method_1031(0, -FLOOR_REACH, 0),
				class_3959.class_3960.field_17558, class_3959.class_242.field_1347, class_310.method_1551().field_1724));
		// Any outcome other than field_1332 counts as no floor.
		if (hit.method_17783() != class_239.class_240.field_1332) return null;
		final float y = (float) (hit.method_17784().field_1351 - stage.eyeY);
		// Hits less than 0.3 below the eye are rejected, so a floor at -0.25 gives null while one
		// at -1.62 is returned as -1.62.
		return y < -0.3F ? y : null;
	}

	/** How much of the way to the given spot is free of walls, between 0.4 and 1. */
	private float clear(final ArsenalStage stage, final float right, final float up, final float ahead) {
		final class_638 level = class_310.method_1551().field_1687;
		// Without a level nothing is in the way, so there is no pull-in.
		if (level == null) return 1;
		final class_243 eye = new class_243(stage.eyeX, stage.eyeY, stage.eyeZ);
		// The same offset at() builds, but without near, since near is what is being measured.
		final class_243 offset = new class_243(stage.rightX * right + stage.aheadX * ahead,
				up + this.slope * ahead,
				stage.rightZ * right + stage.aheadZ * ahead);
		// Full distance from the eye to the spot; the result is the share of it that stays clear.
		final double length = offset.method_1033();
		// Reach a little past the spot, for the body around it.
		final class_243 far = eye.method_1019(offset.method_1021((length + 0.45) / length));
		// far lies 0.45 past the spot along the same line, because the offset is scaled by (length
		// + 0.45) / length.
		final class_3965 hit = level.method_17742(new class_3959(eye, far, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, class_310.method_1551().field_1724));
		// No hit on the way to far means the full distance is free.
		if (hit.method_17783() != class_239.class_240.field_1332) return 1;
		// The hit distance less the same 0.45 margin, as a share of the length, clamped to 0.4..1.
		// With a length of 3, a hit at 2.0 gives (2.0 - 0.45) / 3 = 0.52, a hit at 1.0 gives 0.18
		// and is raised to 0.4, and a hit at 3.4 gives 0.98.
		return (float) Math.max(0.4, Math.min(1, (hit.method_17784().method_1022(eye) - 0.45) / length));
	}

	/** A camera-relative point around the eye, on the walking line, pulled in by near. */
	float[] at(final ArsenalStage stage, final float x, final float y, final float ahead) {
		// Eye minus camera makes the result camera-relative; near scales only the offset, so a
		// pulled-in scene shrinks towards the eye. With near 0.5, slope -0.2, y 0 and ahead 3, the
		// point sits 1.5 ahead and 0.3 below the eye.
		final float near = this.near;
		return new float[] {
				(float) (stage.eyeX - stage.camX + (stage.rightX * x + stage.aheadX * ahead) * near),
				(float) (stage.eyeY - stage.camY + (y + this.slope * ahead) * near),
				(float) (stage.eyeZ - stage.camZ + (stage.rightZ * x + stage.aheadZ * ahead) * near)
		};
	}

	/** The yaw of a direction given in degrees from ahead towards right. */
	private static float yaw(final ArsenalStage stage, final float degrees) {
		// 0 degrees is straight ahead and 90 is right, blending the stage's ahead and right axes
		// by cosine and sine; SpiritModels.yaw turns that horizontal direction into a yaw.
		final double radians = Math.toRadians(degrees);
		return SpiritModels.yaw(stage.rightX * Math.sin(radians) + stage.aheadX * Math.cos(radians),
				stage.rightZ * Math.sin(radians) + stage.aheadZ * Math.cos(radians));
	}

	/** The colour at the given opacity. */
	static int alpha(final int rgb, final float amount) {
		// amount is clamped to 0..1 first, so callers can pass any product of weights.
		return WorldQuads.mix(rgb, rgb, 0, Ease.clamp(amount, 0, 1));
	}

	/** The buddy's colour, opaque - shared by the capsule and the creature. */
	int colour() {
		// The top byte is forced to 0xff, so any alpha bits in the buddy's colour are ignored.
		return 0xff000000 | this.buddy.colour();
	}

	/** How high the creature floats above its stand. */
	float floating(final float age) {
		// Each listed kind has its own bob or hop; unlisted kinds ask the trick, or stay at 0
		// without one. The armadillo lifts 0.3 * sin(pi * rolled), zero before and after its roll
		// and 0.3 half way through.
		final float value = switch (this.buddy) {
			case GHOST -> 0.08F + 0.04F * Ease.sin(age * 4);
			case JELLYFISH -> 0.14F + 0.05F * Ease.sin(age * 3.2F);
			case SHEEP -> 0.12F + 0.04F * Ease.sin(age * 2.6F);
			case FIREFLY -> 0.22F + 0.05F * Ease.sin(age * 6);
			case SPARROW -> 0.28F * Ease.window(age, 1.05F, 1.3F, 1.8F, 2.05F);
			case ARMADILLO -> 0.3F * (float) Math.sin(Math.PI * rolled(age));
			default -> this.extra == null ? 0 : this.extra.floating(age);
		};
		// Every kind's float is scaled by zoom, so a wider fov lifts it in proportion to the
		// enlarged body.
		return value * this.zoom;
	}

	/** How much the scene is enlarged for a wide fov. */
	float zoom() {
		// Set in setUp as sqrt(tan(fov / 2) / tan(35)), clamped to 1..1.45, so it never shrinks
		// the scene. A fov of 70 gives 1; 110 gives sqrt(1.428 / 0.700) = 1.43; 30 gives 0.62,
		// raised to 1.
		return this.zoom;
	}

	/** How far the scene is pulled in for walls. */
	float near() {
		// Set in setUp from the two wall checks; between 0.4 and 1, or exactly 1 when nothing is
		// hit or there is no level.
		return this.near;
	}

	/** The body's own height above its feet. */
	float tall(final float age) {
		// creature(age)[3] is the scale entry used throughout as place[3], so this is the
		// full-size height scaled by zoom and that scale.
		return HEIGHT * this.zoom * Buddy.creature(age)[3];
	}

	/** Where its feet sit. */
	float base(final float age) {
		// The timeline's height plus the kind's float, the same sum draw and body use for the
		// root.
		return Buddy.creature(age)[1] + floating(age);
	}

	/** How far the creature has rolled over, from 0 to 1. */
	private float rolled(final float age) {
		// A trick's roll always wins, even for the armadillo; without one, only the armadillo
		// rolls, easing over ages 1.1 to 1.65.
		if (this.extra != null) return this.extra.roll(age);
		return this.buddy == Buddy.ARMADILLO ? Ease.inOutSine(Ease.seg(age, 1.0999999F, 1.65F)) : 0;
	}

	/**
	 * The bunny's blink: how far it is shifted sideways, and how much of it
	 * is there.
	 */
	private float[] blink(final float age) {
		// Returns {sideways shift, presence}; every kind but the bunny gets no shift and full
		// presence.
		if (this.buddy != Buddy.BUNNY) return new float[] {0, 1};
		// Ages are measured from 1.05. The shift of 0.42 * zoom is on from 0.24 to 0.52, and
		// presence dips twice, over 0.16..0.32 and 0.44..0.6; each switch of the shift falls
		// inside one dip, at ages 1.29 and 1.57.
		final float window = age - 1.05F;
		final float drift = window >= 0.24F && window < 0.52F ? 0.42F * this.zoom : 0;
		final float eye = 1 - Ease.window(window, 0.16F, 0.2F, 0.28F, 0.32F)
				- Ease.window(window, 0.44F, 0.48F, 0.56F, 0.6F);
		// Presence is clamped so the two subtracted dips never take it outside 0..1.
		return new float[] {drift, Ease.clamp(eye, 0, 1)};
	}

	/** The body's sideways tip, in degrees. */
	private float wobble(final float age) {
		// The bear's sway is built only for the bear, over ages 1.05..2.6; the sheep shakes
		// faster, with amplitude 14, over 1.05..1.75.
		final float bear = this.buddy == Buddy.BEAR
				? 6 * Ease.window(age, 1.05F, 1.25F, 2.5F, 2.6F) * Ease.sin(age * 4.5F)
				: 0;
		return switch (this.buddy) {
			case SHEEP -> 14 * Ease.window(age, 1.05F, 1.13F, 1.65F, 1.75F) * Ease.sin(age * 30);
			case BEAR -> bear;
			default -> this.extra == null ? 0 : this.extra.wobble(age);
		};
	}

	/**
	 * Where the tool is this moment, eye-relative.
	 *
	 * <p>The seal balances it on its nose; a trick may place it itself.
	 */
	private float[] toolPlace(final float age) {
		// Precedence: the seal's nose from age 1.05 on, then a trick's placement if it returns
		// one, then the hands. A trick returns null to leave the tool in the hands.
		if (this.buddy == Buddy.SEAL && age >= 1.05F) return onNose(age);
		if (this.extra != null) {
			final float[] thrown = this.extra.tool(this, age);
			if (thrown != null) return thrown;
		}
		return held(age);
	}

	/** Where the tool sits in the creature's hands this moment, eye-relative. */
	float[] held(final float age) {
		// place holds the creature's timeline entries: 0..2 are its right, up and ahead offsets
		// and 3 its scale.
		final float[] place = Buddy.creature(age);
		final float scale = place[3];
		// Only the upper half of the arm raise moves the tool: arms 0.5..1 maps to 0..1, so arms
		// 0.75 gives 0.5 and anything at or below 0.5 gives 0.
		final float arms = Ease.clamp((Buddy.arms(age) - 0.5F) * 2, 0, 1);
		final float height = HEIGHT * this.zoom * scale;
		// Mixes from chest height, 0.36 of the body, to 0.1 above the head as the arms rise.
		float y = place[1] + floating(age) + Ease.mix(0.36F * height, height + 0.1F, arms);
		// The turtle's tool sits 0.2 higher once lifted between 1.15 and 1.45, and the same 0.2 is
		// kept through the toss below.
		if (this.buddy == Buddy.TURTLE) y += 0.2F * Ease.outCubic(Ease.seg(age, 1.15F, 1.4499999F));
		// After the toss it rides up from where it was let go.
		if (age >= 1.75F) y = place[1] + floating(Math.min(age, 1.75F)) + height + 0.1F
				+ Buddy.tossed(age) + (this.buddy == Buddy.TURTLE ? 0.2F : 0);
		// Held out in front while the arms are down, raised above the head
		// as they go up.
		final float forward = Ease.mix(0.15F, 0.04F, arms) * scale * this.zoom;
		// Arms down puts the tool 0.17 to the side and 0.15 nearer the eye, scaled by size; fully
		// raised leaves it centred and 0.04 nearer. The ahead offset is subtracted, bringing the
		// tool towards the eye. After 1.75 the height is the fully raised one with floating taken
		// at 1.75, plus Buddy.tossed(age).
		final float out = 0.17F * (1 - arms) * scale * this.zoom;
		return new float[] {place[0] + out, y, place[2] - forward};
	}

	/** The seal's tool: flipped up from its hands, then balanced on its nose. */
	private float[] onNose(final float age) {
		// scale combines zoom and the creature's scale, so nose and ball positions shrink with the
		// creature.
		final float[] place = Buddy.creature(age);
		final float scale = this.zoom * place[3];
		// As balance rises the nose lifts by 0.08 * balance and moves 0.06 * balance back from the
		// front; the ball rests 0.4 above it and sways sideways by 0.015 in step with the balance.
		final float mood = balance(age);
		final float rest = place[1] + floating(age);
		final float[] nose = {place[0], rest + (0.5F + 0.08F * mood) * scale,
				place[2] - (0.25F - 0.06F * mood) * scale};
		final float[] ball = {nose[0] + 0.015F * scale * mood * Ease.sin(age * 9), nose[1] + 0.4F * scale,
				nose[2]};
		// After the toss the ball leaves from its resting spot on the nose, raised by
		// Buddy.tossed(age).
		if (age >= 1.75F) {
			ball[1] += Buddy.tossed(age);
			return ball;
		}
		// Between ages 1.05 and 1.23 the ball is flipped up from where the hands held it; once
		// lift reaches 1 it sits exactly on the nose.
		final float lift = Ease.outCubic(Ease.seg(age, 1.05F, 1.23F));
		if (lift >= 1) return ball;
		// The grip is taken at age 1.05, so the flip starts from a fixed point even while the
		// creature moves.
		final float[] grip = held(1.05F);
		// An extra height of 0.25 * scale shaped by Ease.sin over the flip, so the ball rises in a
		// curve instead of a straight line.
		final float arc = 0.25F * scale * Ease.sin((float) Math.PI * lift);
		return new float[] {
				Ease.mix(grip[0], ball[0], lift),
				Ease.mix(grip[1], ball[1], lift) + arc,
				Ease.mix(grip[2], ball[2], lift)
		};
	}

	/** How much the seal is balancing the tool, from 0 to 1. */
	private float balance(final float age) {
		// Zero for every kind but the seal, so draw and moreTricks can call it unconditionally.
		return this.buddy == Buddy.SEAL
				? Ease.window(age, 1.0999999F, 1.23F, 1.7F, 1.87F) : 0;
	}

	/** The tool's camera-relative spot and size. */
	@Override
	public float[] tool(final ArsenalStage stage, final float age) {
		// The placement is eye-relative; at() applies slope and near, and the fourth entry is the
		// tool size, 0.42 scaled by near and zoom.
		final float[] place = toolPlace(age);
		final float[] at = at(stage, place[0], place[1], place[2]);
		return new float[] {at[0], at[1], at[2], 0.42F * this.near * this.zoom};
	}

	/** The buddy's particle work for this frame. */
	@Override
	public void events(final ArsenalStage stage, final float age, final float dt) {
		// The trick's particles run first, for every kind, but only while the creature's scale is
		// above 0.05.
		if (this.extra != null && Buddy.creature(age)[3] > 0.05F) this.extra.events(this, stage, age, dt);
		// Random spawns below happen with chance dt * rate * hz per call, so the rate is per unit
		// of dt. With dt 0.05, a rate of 26 and hz 1 the chance is 1.3, so one ember spawns on
		// every call and the frame rate caps the emission.
		final float hz = ArsenalStage.quality();
		final int hue = colour();
		final float[] capsulePlace = Buddy.capsule(age);
		// The capsule's camera-relative point, used for its opening and closing bursts.
		final float[] pack = at(stage, capsulePlace[0], capsulePlace[1], capsulePlace[2]);

		// The capsule opening and closing.
		if (Summoning.passed(stage, age, 0.38F)) burst(stage, pack, 24, hue, 1.6F);
		// A second, smaller and slower burst at 2.78 for the closing; the ground glow in draw
		// fades out over 2.5..2.78 to meet it.
		if (Summoning.passed(stage, age, 2.78F)) burst(stage, pack, 12, hue, 1);

		// The toss.
		final float[] tool = toolPlace(age);
		// Computed every call, since the toss burst and the hand-held effects below both start
		// from it.
		final float[] toolAt = at(stage, tool[0], tool[1], tool[2]);
		if (Summoning.passed(stage, age, 1.75F)) burst(stage, toolAt, 16, hue, 1.3F);

		final float[] place = Buddy.creature(age);
		final float height = HEIGHT * this.zoom * place[3];

		// The sleeping bear's snore.
		if (this.buddy == Buddy.BEAR && place[3] > 0.2F
				&& ((age > 1.15F && age < 1.65F) || (age > 2.25F && age < 2.5F))
				&& stage.random.nextFloat() < dt * 5) {
			// The snore spans start with the same 1.15..1.65 in which the bear shows its other
			// face, and its chance of dt * 5 is not scaled by quality. at() returns
			// camera-relative points, so the camera position is added back before stage.add.
			final float[] snout = at(stage, place[0] + 0.12F * this.zoom, place[1] + height, place[2]);
			final ArsenalStage.Bit honey = stage.add(10, snout[0] + stage.camX, snout[1] + stage.camY, snout[2] + stage.camZ);
			honey.vy = 0.35F;
			honey.vx = 0.15F;
			honey.drag = 0.3F;
			honey.texture = BuddyBodies.SLEEP;
			honey.look(1.4F, 0.07F * this.zoom, 0.13F * this.zoom, 0xffbfe0ff, 0x00bfe0ff);
		}

		// Kind effects run only during ages 1.05 to 1.85, and only once the creature's scale is at
		// least 0.2.
		if (!(age >= 1.05F && age < 1.85F) || place[3] < 0.2F) return;
		// The tool's position with the camera added back, shared by the effects that come from the
		// hand.
		final double hand = toolAt[0] + stage.camX, handY = toolAt[1] + stage.camY, handZ = toolAt[2] + stage.camZ;

		// Five kinds are handled here; all others go to moreEvents.
		switch (this.buddy) {
			case FOX -> {
				// Embers from the mouth and from the tool.
				final float[] nozzle = at(stage, place[0] + 0.2F * place[3] * this.zoom,
						place[1] + 0.55F * height, place[2] + 0.2F * place[3] * this.zoom);
				// Mouth and tool each roll separately, so two embers can appear in one call.
				for (final float[] coal : new float[][] {nozzle, toolAt}) {
					if (stage.random.nextFloat() < dt * 26 * hz) {
						final ArsenalStage.Bit ember = stage.add(3,
								coal[0] + stage.camX + stage.spread(0.08F),
								coal[1] + stage.camY,
								coal[2] + stage.camZ + stage.spread(0.08F));
						ember.vx = stage.spread(0.25F);
						ember.vy = 0.5F + stage.random.nextFloat() * 0.5F;
						ember.vz = stage.spread(0.25F);
						ember.gravity = 0.6F;
						ember.drag = 0.6F;
						ember.look(0.7F + stage.random.nextFloat() * 0.4F, 0.04F, 0.015F, 0xffffe07a, 0x00ff4010);
					}
				}
			}
			case TURTLE -> {
				// Water spraying up from under the tool.
				if (stage.random.nextFloat() < dt * 60 * hz) {
					// Foam starts 0.1 under the tool and takes its horizontal push from
					// stage.direction().
					final ArsenalStage.Bit foam = stage.add(3, hand + stage.spread(0.06F), handY - 0.1F, handZ + stage.spread(0.06F));
					final float[] foward = stage.direction();
					foam.vx = foward[0] * 0.9F;
					foam.vy = 1.2F + stage.random.nextFloat();
					foam.vz = foward[2] * 0.9F;
					foam.gravity = -9;
					foam.drag = 0.2F;
					foam.look(0.6F + stage.random.nextFloat() * 0.3F, 0.035F, 0.02F, 0xffe8fbff, 0x604fc8ff);
				}
			}
			case GHOST -> {
				// Motes rising from the lantern.
				final float[] lamp = lantern(age);
				// The lantern's own position, which rises during the trick, so the motes follow
				// it.
				final float[] glass = at(stage, lamp[0], lamp[1], lamp[2]);
				if (stage.random.nextFloat() < dt * 16 * hz) {
					final ArsenalStage.Bit mote = stage.add(12,
							glass[0] + stage.camX + stage.spread(0.15F),
							glass[1] + stage.camY,
							glass[2] + stage.camZ + stage.spread(0.15F));
					mote.vy = 0.35F + stage.random.nextFloat() * 0.3F;
					mote.drag = 0.5F;
					mote.look(0.9F, 0.06F, 0.12F, 0xffc8b0ff, 0x00805aff);
				}
			}
			case HAMSTER -> {
				if (stage.random.nextFloat() < dt * 22 * hz)
					stage.sparks(hand, handY, handZ, 3, 1.4F, WHITE, 0xff4fc8ff, 0.035F, 0.4F);
			}
			case AXOLOTL -> {
				// Sparkles over the head, with cherry petals drifting off.
				final float[] push = at(stage, place[0] + 0.03F, place[1] + height * 0.98F, place[2]);
				// Sparkles pick one of two colours and fade to the same colour at zero alpha.
				if (stage.random.nextFloat() < dt * 18 * hz) {
					final ArsenalStage.Bit bell = stage.add(9, push[0] + stage.camX + stage.spread(0.12F),
							push[1] + stage.camY, push[2] + stage.camZ + stage.spread(0.12F));
					bell.vy = 0.3F + stage.random.nextFloat() * 0.3F;
					bell.vx = stage.spread(0.2F);
					bell.vz = stage.spread(0.2F);
					bell.drag = 0.5F;
					final int pink = stage.random.nextBoolean() ? 0xffffe066 : 0xffff9ad0;
					bell.look(1, 0.07F, 0.02F, pink, pink & 0x00ffffff);
				}
				// Petals come at a third of the sparkle rate and pick a random cherry texture.
				if (stage.random.nextFloat() < dt * 6 * hz) {
					final ArsenalStage.Bit petal = stage.add(10, push[0] + stage.camX, push[1] + stage.camY, push[2] + stage.camZ);
					petal.vy = 0.5F;
					petal.vx = stage.spread(0.4F);
					petal.vz = stage.spread(0.4F);
					petal.gravity = -1.2F;
					petal.drag = 0.8F;
					petal.spin = stage.spread(4);
					petal.texture = ShowEffects.CHERRY[stage.random.nextInt(ShowEffects.CHERRY.length)];
					petal.look(1.2F, 0.07F, 0.07F, WHITE, 0x00ffffff);
				}
			}
			// moreEvents runs under the same age window and scale check, already passed here.
			default -> moreEvents(stage, age, dt, place, height, toolAt);
		}
	}

	private void moreEvents(final ArsenalStage stage, final float age, final float dt, final float[] place,
	                        final float height, final float[] toolAt) {
		// lift is the height of the creature's feet including its float, the base every spot here
		// is measured from.
		final float hz = ArsenalStage.quality();
		final float lift = place[1] + floating(age);
		final double hand = toolAt[0] + stage.camX, handY = toolAt[1] + stage.camY, handZ = toolAt[2] + stage.camZ;
		switch (this.buddy) {
			case JELLYFISH -> {
				// Bubbles rising from under the bell.
				final float[] bell = at(stage, place[0], lift + 0.15F * height, place[2]);
				if (stage.random.nextFloat() < dt * 20 * hz) {
					final ArsenalStage.Bit bubble = stage.add(9, bell[0] + stage.camX + stage.spread(0.15F),
							bell[1] + stage.camY, bell[2] + stage.camZ + stage.spread(0.15F));
					bubble.vy = 0.6F + stage.random.nextFloat() * 0.4F;
					bubble.drag = 0.4F;
					bubble.look(0.9F, 0.05F, 0.08F, 0xffe8fbff, 0x007fd8ff);
				}
			}
			case SHEEP -> {
				final float[] nozzle = at(stage, place[0], lift + 0.5F * height, place[2]);
				if (stage.random.nextFloat() < dt * 30 * hz) burst(stage, nozzle, 1, 0xffffe07a, 1.6F);
				if (stage.random.nextFloat() < dt * 8 * hz) {
					final ArsenalStage.Bit puff = stage.add(2, nozzle[0] + stage.camX + stage.spread(0.25F),
							nozzle[1] + stage.camY, nozzle[2] + stage.camZ + stage.spread(0.25F));
					puff.vy = 0.3F;
					puff.drag = 0.9F;
					puff.look(0.8F, 0.15F, 0.35F, 0xc0fff2fa, 0x00ffd0f0);
				}
			}
			case FIREFLY -> {
				if (stage.random.nextFloat() < dt * 24 * hz) {
					final ArsenalStage.Bit glow = stage.add(9, hand + stage.spread(0.3F), handY + stage.spread(0.2F),
							handZ + stage.spread(0.3F));
					glow.vy = 0.2F;
					glow.drag = 0.6F;
					glow.look(0.8F, 0.06F, 0.02F, 0xffe8ff60, 0x00b0ff40);
				}
			}
			case SPARROW -> {
				if (stage.random.nextFloat() < dt * 10 * hz) {
					final float[] wing = at(stage, place[0] + stage.spread(0.2F), lift + 0.4F * height, place[2]);
					final ArsenalStage.Bit feather = stage.add(12, wing[0] + stage.camX, wing[1] + stage.camY, wing[2] + stage.camZ);
					feather.vy = -0.2F;
					feather.vx = stage.spread(0.5F);
					feather.vz = stage.spread(0.5F);
					feather.drag = 1.2F;
					feather.spin = stage.spread(3);
					feather.look(1.2F, 0.07F, 0.07F, 0xffb07a4a, 0x00ffe8c8);
				}
			}
			// Sparks only mid-roll, while rolled is strictly between 0 and 1; each burst of two
			// picks one of four colours at random.
			case ARMADILLO -> {
				// A few coloured sparks while it rolls.
				if (rolled(age) > 0 && rolled(age) < 1 && stage.random.nextFloat() < dt * 30 * hz)
					burst(stage, at(stage, place[0], lift + 0.45F * height, place[2]), 2,
							new int[] {0xffffd84a, 0xff6ff0ff, 0xff4ae07a, 0xffff4a4a}[stage.random.nextInt(4)], 1.4F);
			}
			case SALAMANDER -> {
				if (stage.random.nextFloat() < dt * 30 * hz)
					stage.sparks(hand, handY, handZ, 2, 0.8F, 0xffffe07a, 0xffff4010, 0.04F, 0.8F);
			}
			case SQUIRREL -> {
				if (stage.random.nextFloat() < dt * 10 * hz)
					stage.debris(hand, handY - 0.1, handZ, 1, class_2246.field_10503.method_9564(), 2.2F, 0.12F * this.zoom, 0.1F);
			}
			case MOLE -> {
				final float[] snout = at(stage, place[0], lift, place[2] - 0.1F);
				if (stage.random.nextFloat() < dt * 14 * hz) {
					final class_2680 dirt =
							(stage.random.nextBoolean() ? class_2246.field_10566 : class_2246.field_10255).method_9564();
					stage.debris(snout[0] + stage.camX, snout[1] + stage.camY, snout[2] + stage.camZ, 1, dirt, 2.6F, 0.11F * this.zoom, 0.12F);
				}
				final float[] mud = at(stage, place[0], lift + 0.47F * height, place[2] - 0.28F * place[3] * this.zoom);
				if (stage.random.nextFloat() < dt * 8 * hz) burst(stage, mud, 3, 0xff4fe8f0, 0.6F);
			}
			case PENGUIN -> {
				if (stage.random.nextFloat() < dt * 40 * hz) {
					final float[] shed = at(stage, place[0] + stage.spread(0.5F), lift + height + 0.4F, place[2] + stage.spread(0.4F));
					final ArsenalStage.Bit down = stage.add(9, shed[0] + stage.camX, shed[1] + stage.camY, shed[2] + stage.camZ);
					down.vy = -0.5F - stage.random.nextFloat() * 0.3F;
					down.vx = stage.spread(0.3F);
					down.vz = stage.spread(0.3F);
					down.drag = 0.3F;
					down.look(1.3F, 0.06F, 0.04F, WHITE, 0x00bfefff);
				}
			}
			case BUNNY -> {
				final float[] blink = blink(age);
				final float[] nose = at(stage, place[0] + blink[0], lift + 0.45F * height, place[2]);
				// Four bursts at ages 1.23, 1.35, 1.51 and 1.63, around the two dips of blink; the
				// nose includes the blink's sideways shift, so the middle two appear at the
				// shifted spot.
				for (final float hit : new float[] {0.18F, 0.3F, 0.46F, 0.58F})
					if (Summoning.passed(stage, age, 1.05F + hit)) burst(stage, nose, 14, 0xffd8a0ff, 1.2F);
			}
			case DRAGON -> {
				// Sparks and smoke from the jaw.
				if (Summoning.passed(stage, age, 1.5F)) {
					// One blast at age 1.5, the same age passed to the nod impulse in draw and to
					// the flash in moreTricks.
					final float[] jaw = at(stage, place[0], lift + 0.45F * height, place[2] - 0.3F * place[3] * this.zoom);
					stage.sparks(jaw[0] + stage.camX, jaw[1] + stage.camY, jaw[2] + stage.camZ, 30, 2.2F, 0xffffe07a, 0xffff5020, 0.05F, 0.3F);
					stage.dust(jaw[0] + stage.camX, jaw[1] + stage.camY - 0.3, jaw[2] + stage.camZ, 3, 0.1F, 0x90808080, 0x606060);
				}
			}
			case ROBOT -> {
				// One roll spawns a scan from each eye, mirrored by side so they drift apart.
				if (stage.random.nextFloat() < dt * 10 * hz) for (final int side : new int[] {-1, 1}) {
					final float[] eye = at(stage, place[0] + side * 0.2F * place[3] * this.zoom, lift + 0.75F * height, place[2]);
					final ArsenalStage.Bit scan = stage.add(2, eye[0] + stage.camX, eye[1] + stage.camY, eye[2] + stage.camZ);
					scan.vx = side * 0.4F;
					scan.vy = 0.6F;
					scan.drag = 1;
					scan.look(0.7F, 0.08F, 0.3F, 0xc0ffffff, 0x00e0e8f0);
				}
				if (stage.random.nextFloat() < dt * 18 * hz)
					stage.sparks(hand, handY, handZ, 2, 1.2F, WHITE, 0xff6ff4ff, 0.03F, 0.3F);
			}
			case SEAL -> {
				// A burst when the tool lands on the nose, splashes while it is
				// balanced, and bubbles around it.
				if (Summoning.passed(stage, age, 1.23F)) burst(stage, toolAt, 10, 0xffbfe4ff, 0.8F);
				// The burst at 1.23 marks the end of the flip in onNose; splashes follow under the
				// nose at 1.35, 1.47 and 1.59, and one at the toss at 1.75, with bubbles around
				// the tool in between.
				for (final float touch : new float[] {0.12F, 0.24F, 0.36F}) if (Summoning.passed(stage, age, 1.23F + touch))
					splash(stage, at(stage, place[0], lift + 0.4F * height, place[2] - 0.12F * place[3] * this.zoom), 7);
				if (Summoning.passed(stage, age, 1.75F)) splash(stage, toolAt, 12);
				if (age > 1.23F && age < 1.75F && stage.random.nextFloat() < dt * 12 * hz) {
					final ArsenalStage.Bit bubble = stage.add(9, hand + stage.spread(0.12F), handY + stage.spread(0.12F),
							handZ + stage.spread(0.12F));
					bubble.vy = 0.15F;
					bubble.drag = 0.8F;
					bubble.look(0.6F, 0.07F, 0.02F, WHITE, 0x004f9fff);
				}
			}
			default -> {
			}
		}
	}

	/** Water droplets splashing up from the given point. */
	void splash(final ArsenalStage stage, final float[] at, final int count) {
		// Each drop gets its own stage.direction(), scaled by 0.9 sideways, and a fresh upward
		// speed of 0.8 to 1.6.
		for (int left = 0; left < stage.many(count); left++) {
			final ArsenalStage.Bit drop = stage.add(3, at[0] + stage.camX + stage.spread(0.05F),
					at[1] + stage.camY, at[2] + stage.camZ + stage.spread(0.05F));
			final float[] foward = stage.direction();
			drop.vx = foward[0] * 0.9F;
			drop.vy = 0.8F + stage.random.nextFloat() * 0.8F;
			drop.vz = foward[2] * 0.9F;
			drop.gravity = -9;
			drop.drag = 0.3F;
			drop.look(0.5F + 0.3F * stage.random.nextFloat(), 0.035F, 0.02F, 0xffe8fbff, 0x604fa8ff);
		}
	}

	/** A burst of specks in all directions from the given point. */
	void burst(final ArsenalStage stage, final float[] at, final int count, final int colour, final float speed) {
		// Each speck's velocity is stage.direction() times speed with 0.3 added upward; about half
		// pick white at random and the rest the colour, and all fade to the colour at zero alpha.
		for (int left = 0; left < stage.many(count); left++) {
			final ArsenalStage.Bit speck = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
			final float[] foward = stage.direction();
			speck.vx = foward[0] * speed;
			speck.vy = foward[1] * speed + 0.3F;
			speck.vz = foward[2] * speed;
			speck.drag = 1.6F;
			speck.look(0.5F + stage.random.nextFloat() * 0.4F, 0.1F, 0.03F, stage.random.nextBoolean() ? WHITE : colour, colour & 0x00ffffff);
		}
	}

	/** Where the ghost's lantern sits, raised during the trick. */
	private float[] lantern(final float age) {
		// Sits 0.3 to the right of the creature and 0.05 nearer the eye; during the trick it rises
		// from a quarter to 0.6 of the body height, with a small bob of 0.03.
		final float[] place = Buddy.creature(age);
		final float height = HEIGHT * this.zoom * place[3];
		final float down = Ease.window(age, 1.05F, 1.25F, 1.75F, 1.95F);
		return new float[] {
				place[0] + 0.3F * place[3] * this.zoom,
				place[1] + floating(age) + (0.25F + 0.35F * down) * height + 0.03F * Ease.sin(age * 5),
				place[2] - 0.05F
		};
	}

	/** Draws the capsule, the beam, the creature, its trick and the tool. */
	@Override
	public void draw(final ArsenalStage stage, final float age) {
		// The capsule, beam and glitter are drawn even when the creature has no size; everything
		// after the early return needs a visible creature.
		final int hue = colour();
		final float[] capsulePlace = Buddy.capsule(age);
		final float[] pack = at(stage, capsulePlace[0], capsulePlace[1], capsulePlace[2]);
		final float near = this.near;

		// capsule(age) entries used here: 0..2 position, 3 how far the lid is open, 4 a yaw offset
		// in degrees, 5 its scale; nothing is drawn below 0.01.
		if (capsulePlace[5] > 0.01F) {
			this.lid.open = capsulePlace[3];
			this.lid.age = age;
			final class_4587 orient = stage.pose;
			// Pushed here and popped after submit, so the capsule's move, turn and scale do not
			// carry over to the creature.
			orient.method_22903();
			orient.method_46416(pack[0], pack[1], pack[2]);
			// The direction given to yaw is 180 plus the offset, the reverse of ahead when the
			// offset is 0, and 180 minus that yaw gives the turn.
			orient.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw(stage, 180 + capsulePlace[4])));
			// Size follows the pull-in, the timeline scale and the zoom together.
			final float scale = CAPSULE_SCALE * near * capsulePlace[5] * this.zoom;
			orient.method_22905(scale, scale, scale);
			// x and y are mirrored before submitting, as body does for the creature.
			orient.method_22905(-1, -1, 1);
			submit(stage, this.capsule.model, this.lid, this.capsule.skin, this.capsule.glow, 1, 0.8F);
			orient.method_22909();
			// The capsule's light brightens with the lid, from 0.25 when shut to 0.6 when open.
			stage.light(pack[0], pack[1], pack[2], 0.5F * near, alpha(hue, 0.25F + 0.35F * capsulePlace[3]));
		}

		final float[] place = Buddy.creature(age);
		final float height = HEIGHT * this.zoom * place[3];
		final float[] eyes = at(stage, place[0], place[1] + floating(age) + 0.45F * height, place[2]);

		// The beam from the capsule to the creature.
		final float beam = Buddy.beam(age);
		// Two layers, a wide coloured beam and a thin white core, both narrowing and fading with
		// beam.
		if (beam > 0.01F) {
			stage.beam(pack, eyes, 0.28F * near * beam, alpha(hue, 0.55F * beam));
			stage.beam(pack, eyes, 0.08F * near * beam, alpha(WHITE, 0.9F * beam));
		}
		// A glitter in the hand at the end.
		final float take = Ease.window(age, 3.0300002F, 3.0900002F, 3.1200001F, 3.2F);
		// A brief glitter over ages 3.03 to 3.2; the frame index advances 30 times per unit of age
		// and wraps, so age 3.1 picks frame 93 modulo the frame count.
		if (take > 0.01F) {
			final float[] hand = at(stage, Buddy.HAND[0], Buddy.HAND[1], Buddy.HAND[2]);
			stage.glow(ShowEffects.GLITTER[(int) (age * 30) % ShowEffects.GLITTER.length],
					hand[0], hand[1], hand[2], 0.35F * take, age * 4, alpha(WHITE, take));
		}

		// The creature, its ground marks, trick and tool are skipped while its scale is 0.01 or
		// less.
		if (place[3] <= 0.01F) return;
		blink(age);

		// A soft glow and a ring on the ground under the creature.
		final float opaque = Ease.clamp(place[3], 0, 1) * (1 - Ease.seg(age, 2.5F, 2.78F));
		// The glow and ring sit on the stand, not under the creature's current place, and fade
		// with its scale and over ages 2.5 to 2.78.
		final float[] feet = at(stage, Buddy.STAND[0], Buddy.STAND[1], Buddy.STAND[2]);
		WorldQuads.ground(stage.glowing(ShowEffects.SOFT), feet[0], feet[1] + 0.01F, feet[2], 0.5F * near * this.zoom,
				alpha(hue, 0.45F * opaque));
		stage.groundRing(feet[0], feet[1] + 0.02F, feet[2], 0.34F * near * this.zoom * opaque, alpha(hue, 0.85F * opaque));

		// state is one object reused across calls; the fields set below are rewritten each time
		// before body reads them.
		final BuddyModel.State pose = this.state;
		pose.arms = Buddy.arms(age);
		pose.waving = Buddy.waving(age);
		pose.wave = Buddy.wave(age);
		// hop is normalised so a hop of 0.1 counts as full, so 0.05 gives 0.5.
		pose.hop = Ease.clamp(Buddy.hop(age) / 0.1F, 0, 1);
		pose.age = age;
		pose.tilt = 0.22F * Ease.window(age, 0.95F, 1.05F, 0.99999994F, 1.15F);
		pose.wag = this.buddy == Buddy.FOX ? 0.45F : 0.3F;
		// bloom overshoots past 1 as it opens over 1.05..1.4, then fades over 2.5..2.7; the
		// axolotl's crest light limits it with Math.min(1, bloom).
		pose.bloom = Ease.outBack(Ease.seg(age, 1.05F, 1.4F), 1.4F) * (1 - Ease.seg(age, 2.5F, 2.7F));
		// flight is the trick window, 1.05 to 1.9, driving wings, arm flaps, flare and spin for
		// the kinds that have them.
		final float flight = Ease.window(age, 1.05F, 1.15F, 1.75F, 1.9F);
		pose.flap = switch (this.buddy) {
			case DRAGON -> 0.3F + 0.7F * flight;
			case FIREFLY -> 1;
			default -> 0;
		};
		pose.armFlap = switch (this.buddy) {
			case SPARROW, PENGUIN -> flight;
			case MOLE -> 0.6F * flight;
			default -> 0;
		};
		pose.flare = this.buddy == Buddy.SALAMANDER ? flight : 0;
		pose.spin = this.buddy == Buddy.ROBOT ? flight : 0;
		pose.nod = this.buddy == Buddy.DRAGON
				? -0.35F * Ease.window(age, 1.15F, 1.4F, 1.48F, 1.5F)
				+ Ease.impulse(age, 1.5F, 0.5F, 0.08F) : 0;
		// The seal raises its arms, tips its head back and sways while it
		// balances the tool.
		if (this.buddy == Buddy.SEAL) {
			// The seal's own values replace the general ones: arms drift to 0.25 while it handles
			// the tool, the head tips back with balance plus a dip at 1.69, and the tilt sways at
			// the same rate as the ball.
			final float tooling = Ease.window(age, 1.21F, 1.33F, 1.65F, 1.95F);
			final float balance = balance(age);
			pose.arms = Ease.mix(pose.arms, 0.25F, tooling);
			pose.armFlap = tooling;
			pose.nod = -0.35F * balance - Ease.impulse(age, 1.69F, 0.3F, 0.08F);
			pose.tilt -= 0.12F * balance * Ease.sin(age * 9);
		}
		// The trick's own poses last, so they win.
		if (this.extra != null) this.extra.pose(pose, age);
		// The trick is handed to the model through the pose, after the trick has posed it.
		pose.trick = this.extra;

		// facing is worked out once and passed to trick for the lantern's turn.
		final float facing = facing(stage, age);
		// No offset and full blend draw the creature itself.
		body(stage, age, 0, 0, 0, 1);

		// place[4] drives both this light at the eyes and, in body, the fade to white.
		final float alight = place[4];
		if (alight > 0.01F) stage.light(eyes[0], eyes[1], eyes[2], 1.2F * near * place[3], alpha(hue, 0.6F * alight));

		// Drawn after the body; moreTricks runs first inside it.
		trick(stage, age, place, height, facing);

		// The tool: while held, and while it flies.
		if (Buddy.holding(age) || (age >= 1.75F && age < 1.85F)) {
			// Drawn while held and for 0.1 after the toss. can is extra yaw: 540 degrees over the
			// flight, plus 720 for the squirrel's spin and for the seal's balancing.
			final float[] tool = toolPlace(age);
			final float[] spot = at(stage, tool[0], tool[1], tool[2]);
			float can = age < 1.75F ? 0 : 540 * Ease.seg(age, 1.75F, 1.85F);
			if (this.buddy == Buddy.SQUIRREL) can += 720 * Ease.inOutSine(Ease.seg(age, 1.15F, 1.7F));
			float roll = 0;
			float lean = -45;
			float grow = 1;
			// The seal's flip turns the tool once, 360 degrees, over 1.05..1.23, and its lean
			// sways by 10 degrees with the balance.
			if (this.buddy == Buddy.SEAL && age >= 1.05F) {
				// Flipped up onto the nose, swaying and spinning there.
				roll = 360 * Ease.outCubic(Ease.seg(age, 1.05F, 1.23F));
				lean = -45 + 10 * balance(age) * Ease.sin(age * 9);
				can += 720 * Ease.inOutSine(Ease.seg(age, 1.23F, 1.7F));
			}
			// A trick's turn adds to the yaw but replaces roll, lean and size; a size of 0.01 or
			// less hides the tool.
			final float[] prop = this.extra == null ? null : this.extra.toolTurn(age);
			if (prop != null) {
				can += prop[0];
				roll = prop[1];
				lean = prop[2];
				grow = prop[3];
			}
			if (grow > 0.01F) {
				// Turned with the creature.
				final float wake = this.extra == null ? 0 : this.extra.twirl(age);
				// Size shrinks with the creature's scale only below full size, through Math.min(1,
				// place[3]). The yaw follows the creature's own turn place[6] plus the trick's
				// twirl, so the tool turns with it.
				stage.item(39, stage.tool, spot[0], spot[1], spot[2], 0.52F * near * this.zoom * Math.min(1, place[3]) * grow,
						stage.facing() - (place[6] + wake - 180) + can, roll, lean, class_4608.field_21444);
			}
		}
	}

	/** Which way the creature faces. */
	float facing(final ArsenalStage stage, final float age) {
		// The timeline's turn in degrees plus the trick's twirl, turned into a yaw by yaw().
		return yaw(stage, Buddy.creature(age)[6] + (this.extra == null ? 0 : this.extra.twirl(age)));
	}

	/** Emit the creature, offset by the given amounts and scaled by blend. */
	void body(final ArsenalStage stage, final float age, final float dx, final float dy, final float dz,
	          final float blend) {
		// dx, dy and dz shift the root in the same eye-relative units as the timeline, and blend
		// scales the whole body, its pivot included.
		final float[] place = Buddy.creature(age);
		final float[] blink = blink(age);
		final float near = this.near;
		final float height = HEIGHT * this.zoom * place[3];
		final BuddyModel.State pose = this.state;
		final class_4587 orient = stage.pose;
		// Pushed here and popped at the end, so the body's transforms stay local to it.
		orient.method_22903();
		// The root includes the bunny's sideways shift and the float.
		final float[] root = at(stage, place[0] + blink[0] + dx, place[1] + floating(age) + dy,
				place[2] + dz);
		orient.method_46416(root[0], root[1], root[2]);
		final float left = 180 - facing(stage, age);
		orient.method_22907(class_7833.field_40716.rotationDegrees(left));
		// Around its middle, so the roll turns it in place instead of
		// swinging it across the floor.
		final float turn = 360 * rolled(age);
		// Roll and wobble turn about a point 0.45 of the height above the root: move up, rotate,
		// move back. For a height of 0.8 the pivot is 0.36 up. This happens before scaling, so the
		// pivot is in world units.
		final float bend = wobble(age);
		if (turn != 0 || bend != 0) {
			final float roll = 0.45F * height * blend;
			orient.method_46416(0, roll, 0);
			orient.method_22907(class_7833.field_40714.rotationDegrees(turn));
			orient.method_22907(class_7833.field_40718.rotationDegrees(bend));
			orient.method_46416(0, -roll, 0);
		}
		// A trick may swell the body; otherwise the factor is 1.
		final float extend = this.extra == null ? 1 : this.extra.swell(age);
		// Every size factor multiplies in: near, the timeline scale, zoom, bunny presence, blend
		// and swell; place[5] further stretches only the height.
		final float scale = SCALE * near * place[3] * this.zoom * blink[1] * blend * extend;
		orient.method_22905(scale, scale * place[5], scale);
		orient.method_22905(-1, -1, 1);
		// The model is flipped on x and y and then lowered by 1.501 in model units before
		// submitting.
		orient.method_46416(0, -1.501F, 0);

		// hurt fades the body out and a white layer in: at 0.5 the skin draws at live * 0.575, the
		// glow at half and the white at 0.5.
		final float hurt = place[4];
		final float glow = glow(age);
		// Opacity of the skin: the trick's, or slightly see-through for the ghost and the
		// jellyfish.
		final float live = this.extra != null ? this.extra.solid(age)
				: this.buddy == Buddy.GHOST ? 0.88F : this.buddy == Buddy.JELLYFISH ? 0.9F : 1;
		// Nothing is submitted while the bunny has fully blinked out or the body is invisible.
		if (blink[1] > 0.01F && live > 0.01F)
			submit(stage, this.body.model, pose, otherFace(age) ? this.body.alt : this.body.skin,
					this.body.glow, live * (1 - 0.85F * hurt), glow * (1 - hurt));
		// Fading to white.
		if (hurt > 0.01F && blink[1] > 0.01F)
			stage.collector.method_73490(this.body.model, pose, orient, class_12249.method_76014(this.body.white),
					15728880, class_4608.field_21444, alpha(WHITE, hurt), null, 0, null);

		// Pops the push made at the start, undoing the root move, turn, roll and scale.
		orient.method_22909();
	}

	/** How bright the skin's own emissive pass is. */
	private float lift() {
		// Strength of the second skin pass in submit: the trick's, else 0.45 for three kinds and
		// 0.28 for the rest.
		if (this.extra != null) return this.extra.lift();
		return switch (this.buddy) {
			case GHOST, SHEEP, BUNNY -> 0.45F;
			default -> 0.28F;
		};
	}

	/** Whether the creature wears its other face. */
	private boolean otherFace(final float age) {
		// The bear's first span is the same 1.15..1.65 as its first snore in events; the ghost
		// keeps its other face until 2.5.
		return switch (this.buddy) {
			case GHOST -> age > 1.17F && age < 2.5F;
			case BEAR -> (age > 1.15F && age < 1.65F) || age > 2.3F;
			case DRAGON -> age > 1.38F && age < 1.62F;
			default -> this.extra != null && this.extra.otherFace(age);
		};
	}

	/** How bright the glow layer is, brighter during the trick. */
	private float glow(final float age) {
		// down runs over 1.05..2, a little longer than the trick windows elsewhere. The robot's
		// term toggles between 0 and 1 every eighth of a unit of age, so its glow blinks between
		// 0.75 and 1 during the trick.
		final float down = Ease.window(age, 1.05F, 1.15F, 1.75F, 2);
		return switch (this.buddy) {
			case GHOST -> 0.6F + 0.4F * down;
			case JELLYFISH -> 0.4F + 0.25F * Ease.sin(age * 3F) * Ease.sin(age * 3F)
					+ 0.35F * down;
			case SHEEP -> 0.35F + 0.65F * down;
			case FIREFLY -> Math.min(1, 0.55F + 0.2F * Ease.sin(age * 5)
					+ 0.45F * down);
			case HAMSTER -> 0.35F + 0.65F * down * (0.7F + 0.3F * Ease.sin(age * 40));
			case FOX -> 0.7F + 0.3F * down + 0.1F * Ease.sin(age * 9);
			case SALAMANDER -> 0.75F + 0.25F * down;
			case MOLE, BUNNY -> 0.5F + 0.5F * down;
			case ROBOT -> 0.75F + 0.25F * ((int) (age * 8) % 2) * down;
			default -> this.extra == null ? 0.45F + 0.4F * down
					: this.extra.glow(age, down);
		};
	}

	/** Draw a model with its translucent skin, the skin's emissive pass and its glow layer. */
	private <S> void submit(final ArsenalStage stage, final class_3879<S> model, final S state,
	                        final class_2960 skin, final class_2960 eyes,
	                        final float bodyAlpha, final float glowAlpha) {
		// Three passes on the same model and pose: the skin at bodyAlpha, the skin again through a
		// second render type at lift() times bodyAlpha, and the glow texture at glowAlpha; each is
		// skipped below 0.01. It draws with stage.pose as it stands, so callers set the pose
		// first.
		if (bodyAlpha > 0.01F) {
			final class_1921 clad = class_12249.method_76000(skin);
			stage.collector.method_73490(model, state, stage.pose, clad,
					15728880, class_4608.field_21444, alpha(WHITE, bodyAlpha), null, 0, null);
			stage.collector.method_73490(model, state, stage.pose, class_12249.method_76014(skin),
					15728880, class_4608.field_21444,
					alpha(WHITE, lift() * bodyAlpha), null, 0, null);
		}
		if (glowAlpha > 0.01F) {
			stage.collector.method_73490(model, state, stage.pose, class_12249.method_76014(eyes),
					15728880, class_4608.field_21444,
					alpha(WHITE, glowAlpha), null, 0, null);
		}
	}

	/** Draw the effects of each kind's trick. */
	private void trick(final ArsenalStage stage, final float age, final float[] place, final float height,
					   final float facing) {
		// moreTricks runs first for every kind and hands kinds it does not list to the trick's own
		// draw, so a trick also draws for the five kinds handled in this switch.
		moreTricks(stage, age, place, height);
		final float near = this.near;
		// down is the shared trick window, 1.05 to 1.9, and nib the tool's camera-relative point
		// that beams and lights aim at.
		final float down = Ease.window(age, 1.05F, 1.15F, 1.75F, 1.9F);
		final float[] tool = toolPlace(age);
		final float[] nib = at(stage, tool[0], tool[1], tool[2]);
		switch (this.buddy) {
			case GHOST -> {
				// The lantern and its light.
				final float[] lamp = lantern(age);
				final float[] glass = at(stage, lamp[0], lamp[1], lamp[2]);
				// The lantern scales with the creature's scale, near and zoom, and turns with the
				// creature's facing.
				final float size = 0.3F * near * place[3] * this.zoom;
				stage.block(class_2246.field_16541.method_9564(),
						glass[0], glass[1], glass[2], size, facing, 0, 0, 15728880);
				// The warm light flickers and brightens with down; a second, violet light is added
				// only during the trick.
				final float flicker = 0.4F + 0.6F * down + 0.08F * Ease.sin(age * 23);
				stage.light(glass[0], glass[1], glass[2], (0.45F + 0.5F * down) * near * place[3],
						alpha(0xffffc870, 0.55F * flicker));
				if (down > 0.01F) stage.light(glass[0], glass[1], glass[2], 1.2F * near * down, alpha(0xffb89cff, 0.3F * down));
			}
			case HAMSTER -> {
				// Lightning from both cheeks to the tool, flickering.
				if (down > 0.05F && (int) (age * 30) % 3 != 0) {
					// The bolts skip every third thirtieth of a unit of age. The seed changes
					// every thirtieth and differs by side: at age 1.25 it is 37 * 7 = 259, giving
					// 258 and 260.
					final long grid = (long) (age * 30) * 7;
					for (final int side : new int[] {-1, 1})
						stage.lightning(at(stage, place[0] + side * 0.12F * place[3] * this.zoom,
										place[1] + 0.5F * height, place[2] - 0.17F * place[3] * this.zoom),
								nib, grid + side, 0.012F * near, alpha(WHITE, down), alpha(0xff4fc8ff, 0.5F * down));
				}
				if (down > 0.01F) stage.light(nib[0], nib[1], nib[2], 0.7F * near * down, alpha(0xff7fd8ff, 0.6F * down));
			}
			case FOX -> {
				final float[] nozzle = at(stage, place[0] + 0.2F * place[3] * this.zoom,
						place[1] + 0.55F * height, place[2] + 0.2F * place[3] * this.zoom);
				stage.light(nozzle[0], nozzle[1], nozzle[2],
						(0.35F + 0.3F * down) * near * place[3], alpha(0xffff9a30, 0.45F + 0.3F * down));
				if (down > 0.01F) stage.light(nib[0], nib[1], nib[2], 0.8F * near * down, alpha(0xffff5a20, 0.65F * down));
			}
			case AXOLOTL -> {
				final float bloom = this.state.bloom;
				if (bloom > 0.01F) {
					// Same crest point as the axolotl's sparkles in events.
					final float[] crest = at(stage, place[0] + 0.03F, place[1] + height * 0.98F, place[2]);
					stage.light(crest[0], crest[1], crest[2], 0.5F * near * Math.min(1, bloom),
							alpha(0xffff9ad0, 0.5F * Math.min(1, bloom)));
				}
			}
			case TURTLE -> {
				// A water jet from the head down to the tool.
				final float show = Ease.window(age, 1.0999999F, 1.1999999F, 1.75F, 1.9F);
				if (show > 0.01F) {
					// The jet runs from the top of the head to just under the tool, a wide blue
					// ribbon with a thin white core.
					final float[] wick = at(stage, place[0], place[1] + 0.95F * height, place[2] + 0.02F);
					final float[] burn = new float[] {nib[0], nib[1] - 0.06F * near, nib[2]};
					WorldQuads.ribbon(stage.shaded(ShowEffects.BEAM), wick[0], wick[1], wick[2],
							burn[0], burn[1], burn[2], 0.26F * near * this.zoom * show, alpha(0xff2f8fe8, 0.75F * show));
					stage.beam(wick, burn, 0.08F * near * this.zoom * show, alpha(0xffe8fbff, 0.9F * show));
					stage.light(burn[0], burn[1], burn[2], 0.45F * near * show, alpha(0xff9fe8ff, 0.5F * show));
				}
			}
			default -> {
			}
		}
	}

	private void moreTricks(final ArsenalStage stage, final float age, final float[] place, final float height) {
		// scale is near times zoom; the creature's own scale only enters where a term multiplies
		// place[3] itself.
		final float scale = this.near * this.zoom;
		final float down = Ease.window(age, 1.05F, 1.15F, 1.75F, 1.9F);
		final float lift = place[1] + floating(age);
		final float[] tool = toolPlace(age);
		final float[] at = at(stage, tool[0], tool[1], tool[2]);
		switch (this.buddy) {
			case JELLYFISH -> {
				// A bubble around the tool.
				final float boost = Ease.outBack(Ease.seg(age, 1.0999999F, 1.4F), 1.3F) * (1 - Ease.seg(age, 1.75F, 1.79F));
				// The bubble grows with an overshoot from 1.1 to 1.4 and vanishes over 1.75..1.79,
				// right at the toss; the small white light slightly off centre is its highlight.
				if (boost > 0.01F) {
					stage.glow(ShowEffects.CIRCLE, at[0], at[1], at[2], 0.32F * scale * boost, 0,
							alpha(0xffbff4ff, 0.9F));
					stage.light(at[0], at[1], at[2], 0.4F * scale * boost, alpha(0xff7fd8ff, 0.25F));
					stage.light(at[0] - 0.06F * scale, at[1] + 0.07F * scale, at[2], 0.06F * scale * boost,
							alpha(WHITE, 0.8F));
				}
			}
			case SHEEP -> {
				if (down > 0.01F) {
					final float[] maw = at(stage, place[0], lift + 0.5F * height, place[2]);
					stage.light(maw[0], maw[1], maw[2], 0.9F * scale * down, alpha(0xffffe07a, 0.3F * down));
				}
			}
			case FIREFLY -> {
				final float[] lamp = at(stage, place[0], lift + 0.18F * height, place[2] + 0.05F);
				stage.light(lamp[0], lamp[1], lamp[2], (0.35F + 0.35F * down) * scale * place[3],
						alpha(0xffe8ff60, 0.5F + 0.3F * down));
				// Six lights circling the tool.
				for (int notch = 0; notch < 6 && down > 0.01F; notch++) {
					// Six lights spaced pi / 3 apart circle the tool 0.3 out at 4 radians per unit
					// of age, bobbing 0.1 at 1.7 times that rate; the loop stops at once when down
					// is 0.01 or less.
					final double drift = age * 4 + notch * Math.PI / 3;
					stage.light(at[0] + (float) Math.cos(drift) * 0.3F * scale,
							at[1] + (float) Math.sin(drift * 1.7) * 0.1F * scale,
							at[2] + (float) Math.sin(drift) * 0.3F * scale,
							0.12F * scale, alpha(0xffe8ff60, 0.85F * down));
				}
			}
			case SALAMANDER -> {
				// A flame from the mouth to the tool, in two widths.
				final float tongue = Ease.window(age, 1.15F, 1.25F, 1.65F, 1.8F);
				// Two beams from the lips to the tool, an orange outer one and a pale core, over
				// 1.15..1.8.
				if (tongue > 0.01F) {
					final float[] lips = at(stage, place[0], lift + 0.5F * height, place[2] - 0.22F * place[3] * this.zoom);
					stage.beam(lips, at, 0.14F * scale * tongue, alpha(0xffff7a20, 0.65F * tongue));
					stage.beam(lips, at, 0.05F * scale * tongue, alpha(0xfffff0a0, 0.9F * tongue));
				}
				if (down > 0.01F) stage.light(at[0], at[1], at[2], 0.8F * scale * down, alpha(0xffff5020, 0.6F * down));
			}
			case MOLE -> {
				final float[] hat = at(stage, place[0], lift + 0.47F * height, place[2] - 0.28F * place[3] * this.zoom);
				stage.light(hat[0], hat[1], hat[2], (0.18F + 0.25F * down) * scale * place[3], alpha(0xff4fe8f0, 0.45F + 0.4F * down));
			}
			case PENGUIN -> {
				if (down > 0.01F) stage.light(at[0], at[1], at[2], 0.7F * scale * down, alpha(0xffbfefff, 0.5F * down));
			}
			case BUNNY -> {
				// A flash while it blinks.
				final float[] blink = blink(age);
				// Lights only while the bunny is part faded, strongest when it is nearly gone.
				if (blink[1] < 0.99F && blink[1] > 0.01F) {
					final float[] nose = at(stage, place[0] + blink[0], lift + 0.45F * height, place[2]);
					stage.light(nose[0], nose[1], nose[2], 0.9F * scale * (1 - blink[1]), alpha(0xffd8a0ff, 0.8F * (1 - blink[1])));
				}
				if (down > 0.01F) stage.light(at[0], at[1], at[2], 0.6F * scale * down, alpha(0xffe8c8ff, 0.5F * down));
			}
			case DRAGON -> {
				// A flash centred on age 1.5, the age of the jaw burst in moreEvents.
				final float fire = Ease.flash(age, 1.5F, 1, 0.25F);
				if (fire > 0.01F) {
					final float[] maw = at(stage, place[0], lift + 0.45F * height, place[2] - 0.3F * place[3] * this.zoom);
					stage.light(maw[0], maw[1], maw[2], 0.7F * scale * fire, alpha(0xffff8a30, fire));
				}
			}
			case ROBOT -> {
				// A blinking light on its head, faster during the trick.
				final float on = (int) (age * (down > 0.1F ? 10 : 3)) % 2 == 0 ? 1 : 0.3F;
				// Toggles every tenth of a unit of age during the trick and every third otherwise,
				// between full and 0.3 brightness.
				final float[] eye = at(stage, place[0], lift + 1.02F * height, place[2]);
				stage.light(eye[0], eye[1], eye[2], 0.2F * scale * place[3], alpha(0xffff5a5a, 0.7F * on));
			}
			case SEAL -> {
				final float balance = balance(age);
				if (balance > 0.01F) stage.light(at[0], at[1], at[2], 0.5F * scale * balance, alpha(0xff9fd0ff, 0.4F * balance));
			}
			default -> {
				// Kinds not listed here, including the five that trick handles after this returns,
				// hand the drawing to the trick when there is one.
				if (this.extra != null) this.extra.draw(this, stage, age);
			}
		}
	}
}
