/*
 * Runs the allay summoning, where an upside-down allay carries the tool in, dances and tosses it.
 * setUp bakes the model once and clears hand tracking. Each frame, events spawns sparkles, notes
 * and the toss burst, and draw renders the allay. draw also stores the world position of its right
 * hand in hands, and toolAt reads that position on the following call. AllayCourier gives
 * positions as platform offsets (right, up, ahead), which at() turns into camera-relative points.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.AllayCourier;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_7308;
import net.minecraft.class_7833;
import net.minecraft.class_9996;

import org.joml.Vector3f;

/**
 * The allay scene: an upside-down allay brings the tool in, dances with
 * notes around it, and tosses the tool.
 */
final class AllayScene implements Summoning {

	private static final class_2960 SKIN =
			class_2960.method_60656("textures/entity/allay/allay.png");
	private static final class_2960 NOTE =
			class_2960.method_60656("textures/particle/note.png");

	private static final int BLUE = 0xFF7FD8FF;
	private static final int WHITE = 0xFFFFFFFF;
	/** Each note picks one of these colours. */
	private static final int[] NOTE_COLOURS =
			{0xFF7FD8FF, 0xFFFF9AD8, 0xFFFFE07A, 0xFF9AF07A, 0xFFC8A0FF};

	/** Size of the allay. */
	private static final float SCALE = 1.5f;

	/** Baked once. */
	private class_7308 model;
	/** Reused every frame. */
	private final class_9996 state = new class_9996();
	/**
	 * Where its hands were when last drawn, for the toss.
	 *
	 * One frame behind.
	 */
	private final double[] hands = new double[3];
	/**
	 * Stays false until draw has placed the allay at least once; while false, toolAt falls back to
	 * the allay's hover point instead of the hands.
	 */
	private boolean handsKnown;

	@Override
	public float ahead() {
		return 1f;
	}

	@Override
	public float headroom() {
		return 2f;
	}

	@Override
	public void setUp(ArsenalStage stage) {
		BigTextures.make();
		ShowEffects.make();
		// The model is built from the allay layer only on the first setUp and is kept for later
		// runs.
		if (model == null) {
			model = new class_7308(class_310.method_1551().method_31974()
					.method_32072(class_5602.field_38455));
		}
		// Clearing this stops a new run from starting at hand positions left over from the
		// previous one.
		handsKnown = false;
	}

	/** The same colour, dialled in and out. */
	private static int alpha(int colour, float a) {
		// Ease.clamp keeps the factor in 0..1, so callers can pass products such as 0.35f *
		// present without checking the range.
		return WorldQuads.mix(colour, colour, 0f, Ease.clamp(a, 0f, 1f));
	}

	/** A point on the platform as a view-relative position. */
	private static float[] at(ArsenalStage stage, float[] at) {
		// Offsets run along the right and ahead vectors, and 1.62 is taken off the eye height, so
		// an up offset of 0 sits that far below the eye; the result is relative to the camera.
		return new float[]{
				(float) (stage.eyeX - stage.camX
						+ stage.rightX * at[0] + stage.aheadX * at[2]),
				(float) (stage.eyeY - stage.camY + at[1] - 1.62),
				(float) (stage.eyeZ - stage.camZ
						+ stage.rightZ * at[0] + stage.aheadZ * at[2])};
	}

	/** A turn measured from ahead, around the current eye. */
	private static float yaw(ArsenalStage stage, float amount) {
		double turned = Math.toRadians(amount);
		// Rotates the ahead direction towards the right one: an amount of 0 gives straight ahead,
		// and 90 gives the right vector.
		double ahead = stage.rightX * Math.sin(turned)
				+ stage.aheadX * Math.cos(turned);
		double side = stage.rightZ * Math.sin(turned)
				+ stage.aheadZ * Math.cos(turned);
		return SpiritModels.yaw(ahead, side);
	}

	/** Where the tool is, this instant. */
	@Override
	public float[] tool(ArsenalStage stage, float time) {
		float[] at = toolAt(stage, time);
		return new float[]{at[0], at[1], at[2], 0.6f};
	}

	private float[] toolAt(ArsenalStage stage, float time) {
		if (!handsKnown) {
			float[] at = at(stage, AllayCourier.allay(time));
			return new float[]{at[0], at[1], at[2]};
		}
		// The hands are stored in world space, so the camera is subtracted here, and the toss
		// height for this instant is added on top.
		return new float[]{
				(float) (hands[0] - stage.camX),
				(float) (hands[1] - stage.camY) + AllayCourier.tossed(time),
				(float) (hands[2] - stage.camZ)};
	}

	@Override
	public void events(ArsenalStage stage, float time, float speed) {
		float scale = ArsenalStage.quality();
		// Sparkles only while the allay is visible.
		float near = AllayCourier.present(time);
		float[] wand = at(stage, AllayCourier.allay(time));
		// Sparkles and notes start 0.6 above the hover point, in world space.
		double y = wand[1] + stage.camY + 0.6000000000000001;
		double x = wand[0] + stage.camX;
		double z = wand[2] + stage.camZ;

		// Sparkles around the allay, denser before 2.3s and after 5.5s.
		boolean waving = time < 2.3f || time > 5.5f;
		// The chance grows with speed; at speed 0.01 and quality 1 it is 0.6 per call while waving
		// and 0.12 otherwise.
		if (near > 0.05f && stage.random.nextFloat()
				< speed * (waving ? 60 : 12) * scale) {
			ArsenalStage.Bit bit = stage.add(9,
					x + stage.spread(0.2f), y + stage.spread(0.2f),
					z + stage.spread(0.2f));
			bit.vy = -0.3f + stage.spread(0.3f);
			bit.roll = stage.random.nextFloat() * 6;
			bit.look(1.0f + stage.random.nextFloat() * 0.6f, 0.16f, 0.04f,
					WHITE, 0x7FD8FF);
		}

		// Notes drifting up from it.
		if (AllayCourier.dancing(time) && stage.random.nextFloat() < speed * 6) {
			ArsenalStage.Bit bit = stage.add(10,
					x + stage.spread(0.5f), y + 0.2, z + stage.spread(0.5f));
			bit.vy = 0.7f + stage.random.nextFloat() * 0.3f;
			bit.vx = stage.spread(0.2f);
			bit.vz = stage.spread(0.2f);
			bit.texture = NOTE;
			int colour = NOTE_COLOURS[stage.random.nextInt(NOTE_COLOURS.length)];
			bit.look(1.4f, 0.09f, 0.11f, colour, colour);
		}

		// The toss: a burst of sparks from the hands.
		if (Summoning.passed(stage, time, 3.9f) && handsKnown) {
			stage.sparks(hands[0], hands[1], hands[2], 45, 3.0f,
					WHITE, BLUE, 0.06f, 1f);
			for (int i = 0; i < stage.many(16); i++) {
				ArsenalStage.Bit bit = stage.add(9,
						hands[0], hands[1], hands[2]);
				float[] all = stage.direction();
				bit.vx = all[0] * 1.5f;
				bit.vy = Math.abs(all[1]) * 1.5f + 0.5f;
				bit.vz = all[2] * 1.5f;
				bit.look(1.2f, 0.2f, 0.05f, WHITE, 0x7FD8FF);
			}
		}
	}

	@Override
	public void draw(ArsenalStage stage, float time) {
		// The glitter where the allay appears.
		float bunny = Ease.window(time, 0.05f, 0.2f, 0.3f, 0.70000005f);
		if (bunny > 0.01f) {
			float[] base = at(stage, AllayCourier.FROM);
			// Picks a glitter frame at 20 per second and wraps with the modulo; at time 0.3 the
			// index is 6.
			stage.glow(ShowEffects.GLITTER[(int) (time * 20)
					% ShowEffects.GLITTER.length], base[0], base[1], base[2],
					2.5f * bunny, time * 3, alpha(WHITE, bunny));
			stage.glow(ShowEffects.SOFT, base[0], base[1], base[2],
					4f * bunny, 0, alpha(BLUE, 0.6f * bunny));
		}

		float present = AllayCourier.present(time);
		if (present <= 0.01f) {
			// Once the allay has faded out, the hands are forgotten so the tool goes back to
			// following the hover path.
			handsKnown = false;
			return;
		}

		float[] hover = AllayCourier.allay(time);
		float[] spot = at(stage, hover);
		boolean waving = time < 2.3f || time > 5.5f;

		class_9996 state = this.state;
		state.field_53328 = time * 20;
		state.field_53450 = time * 8;
		state.field_53451 = waving ? 0.5f : 0f;
		state.field_53237 = AllayCourier.dancing(time);
		float spun = AllayCourier.spun(time);
		state.field_53238 = spun > 0f && spun < 1f;
		state.field_53239 = spun;
		state.field_53240 = Math.max(AllayCourier.holding(time),
				AllayCourier.waving(time));
		state.field_53448 = -12f;
		state.field_53447 = 0f;
		state.field_61820 = 0xF000F0;
		state.field_61821 = 0;

		model.method_42732(state);
		float yaw = yaw(stage, hover[3]);

		class_4587 pose = stage.pose;
		pose.method_22903();
		pose.method_46416(spot[0], spot[1], spot[2]);
		// The model is turned to face the yaw from the hover heading, with 180 degrees added to
		// make up for its own facing.
		pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
		pose.method_22905(SCALE, SCALE, SCALE);
		// Dinnerbone: upside down.
		pose.method_22905(-1f, -1f, 1f);
		pose.method_46416(0, -1.501f, 0);
		stage.collector.method_73490((class_3879) model, state, pose,
				class_12249.method_76000(SKIN), 0xF000F0, class_4608.field_21444,
				alpha(WHITE, present), null, 0, null);
		stage.collector.method_73490((class_3879) model, state, pose,
				class_12249.method_76014(SKIN), 0xF000F0, class_4608.field_21444,
				alpha(0xFF9AE8FF, 0.35f * present), null, 0, null);
		// A nested push follows the right arm out to the hand; transforming the origin gives that
		// point relative to the camera, and both pops then restore the pose.
		pose.method_22903();
		model.method_72829(state, class_1306.field_6183, pose);
		pose.method_22907(class_7833.field_40714.rotationDegrees(-90f));
		pose.method_22907(class_7833.field_40716.rotationDegrees(180f));
		pose.method_46416(0.0625f, 0.125f, -0.625f);
		Vector3f reached = pose.method_23760().method_23761()
				.transformPosition(new Vector3f());
		pose.method_22909();
		pose.method_22909();
		// The camera is added back so the point stays valid after the camera moves; toolAt reads
		// it a frame later.
		hands[0] = reached.x + stage.camX;
		hands[1] = reached.y + stage.camY;
		hands[2] = reached.z + stage.camZ;
		handsKnown = true;

		stage.glow(ShowEffects.SOFT, spot[0], spot[1] + 0.525f, spot[2],
				1.6f, 0, alpha(BLUE, 0.35f * present));

		if (time < 4.45f) {
			float[] from = toolAt(stage, time);
			// From 3.9s to 4.45s the tool spins through 720 degrees; at 4.175s it is halfway,
			// which is 360 degrees.
			float spin0 = time < 3.9f ? 0f : 720f * Ease.seg(time, 3.9f, 4.45f);
			stage.item(38, stage.tool, from[0], from[1], from[2],
					0.55f * present, -yaw + spin0, 0, -45f, class_4608.field_21444);
		}
	}
}
