package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.GolemWake;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4608;
import net.minecraft.class_765;

/**
 * A golem assembling itself out of blocks that rise from the ground ahead,
 * lighting its eyes and heart, stepping forward and handing over the tool.
 */
final class GolemScene implements Summoning {

	/** Warm glow of the heart, the cracks and the seams. */
	private static final int GLOW = 0xFFFFB050;

	/** Glow of the eyes. */
	private static final int EYE_GLOW = 0xFF8FF4FF;

	private static final int WHITE = 0xFFFFFFFF;

	private class_2680[] states = new class_2680[0];
	private int[] tints = new int[0];

	/**
	 * Glowing seams on the body, as {@code {part, x0, y0, z0, x1, y1, z1}}
	 * in that part's local frame.
	 */
	private static final float[][] SEAMS = {
		    {1, -4.5f, 0.1f, 2.05f, -4.5f, 4.9f, 2.05f},
		    {1,  4.5f, 0.1f, 2.05f,  4.5f, 4.9f, 2.05f},
		    {1, -4.5f, 4.9f, 2.05f,  4.5f, 4.9f, 2.05f},
		    {1, -2.05f, 1.0f, 2.06f, -2.05f, 4.0f, 2.06f},
		    {1,  2.05f, 1.0f, 2.06f,  2.05f, 4.0f, 2.06f},
		    {5,  0f, -0.2f, 1.56f, 0f, -2.8f, 1.56f},
		    {7,  0f, -0.2f, 1.56f, 0f, -2.8f, 1.56f},
		    {6,  0f, -0.2f, 1.56f, 0f, -2.2f, 1.56f},
		    {8,  0f, -0.2f, 1.56f, 0f, -2.2f, 1.56f},
		    {3,  0f, -0.3f, 1.06f, 0f, -6.6f, 1.06f},
		    {4,  0f, -0.3f, 1.06f, 0f, -6.6f, 1.06f},
		    {2, -2.05f, 2.6f, 2.06f, 2.05f, 2.6f, 2.06f},
	};

	@Override
	public float ahead() {
		return 1.0f;
	}

	@Override
	public float headroom() {
		return 4.0f;
	}

	@Override
	public void setUp(ArsenalStage s) {
		ShowEffects.make();
		s.scanCells(30);

		int n = GolemWake.BLOCKS.length;
		states = new class_2680[n];
		tints = new int[n];
		for (int i = 0; i < n; i++) {
			int domain = (int) GolemWake.BLOCKS[i][4];
			// untinted unless the block is taken from the ground below
			tints[i] = 0xFFFFFF;
			states[i] = switch (domain) {
			    case 0 -> class_2246.field_10085.method_9564();
			    case 1 -> class_2246.field_10056.method_9564();
			    case 3 -> class_2246.field_10205.method_9564();
			    case 4 -> class_2246.field_37572.method_9564();
			    case 5 -> class_2246.field_10174.method_9564();
			    case 6 -> class_2246.field_28892.method_9564();
			    case 7 -> class_2246.field_10065.method_9564();
			    // Any other domain, including 2, takes its block from the ground cell it rises
			    // from.
			    default -> earth(s, i);
			};
		}
	}

	/**
	 * The block found at the ground cell a piece rises from, falling back to
	 * dirt when that cell is empty or unsuitable. Also records its tint.
	 */
	private class_2680 earth(ArsenalStage s, int i) {
		float[] from = GolemWake.FROM[i];
		double x = s.eyeX + s.rightX * from[0] + s.aheadX * from[1];
		double z = s.eyeZ + s.rightZ * from[0] + s.aheadZ * from[1];
		class_2680 state = s.cellStateAt(x, z);
		// An air or unsuitable ground block is drawn as dirt, so a piece is never empty.
		if (state.method_26215() || !state.method_26225()) state = class_2246.field_10566.method_9564();
		// the tint is read at the ground cell the block was taken from
		if (s.level != null) {
			// Half a block below the cell height, so the tint is read from the block itself rather
			// than the air above it.
			double y = s.cellAt(x, z) - 0.5;
			tints[i] = BlockMesh.tint(state, s.level, class_2338.method_49637(x, y, z));
		}
		return state;
	}

	private static int alpha(int colour, float a) {
		// Mixing a colour with itself leaves the RGB unchanged, so only the alpha is scaled,
		// clamped to 0..1.
		return WorldQuads.mix(colour, colour, 0f, Ease.clamp(a, 0f, 1f));
	}

	// camera-relative position of a point given as side, height above the
	// feet and forward distance from the eye
	private static float[] at(ArsenalStage s, float side, float up, float fwd) {
		return new float[]{
		    (float) (s.eyeX - s.camX + s.rightX * side + s.aheadX * fwd),
		    (float) (s.eyeY - s.camY + up - 1.62),
		    (float) (s.eyeZ - s.camZ + s.rightZ * side + s.aheadZ * fwd)};
	}

	// ground height there, relative to the feet
	private static float ground(ArsenalStage s, float side, float fwd) {
		return (float) (s.cellAt(s.eyeX + s.rightX * side + s.aheadX * fwd,
		    s.eyeZ + s.rightZ * side + s.aheadZ * fwd) - (s.eyeY - 1.62));
	}

	/**
	 * Turns a direction from side, up and forward terms into world axes with no camera offset, for
	 * use as a block's axis vectors.
	 */
	private static float[] way(ArsenalStage s, float side, float up, float fwd) {
		return new float[]{
		    (float) (s.rightX * side + s.aheadX * fwd), up, (float) (s.rightZ * side + s.aheadZ * fwd)};
	}

	/**
	 * Ground height under the golem's root point, added to every body height so the golem stands
	 * on uneven ground.
	 */
	private static float footing(ArsenalStage s, float t) {
		float[] root = GolemWake.root(t);
		return ground(s, 0f, root[2]);
	}

	// a point given in a body part's local frame, followed through its
	// swing
	private static float[] onPart(ArsenalStage s, float[][] frames, float sink, int part, float ox, float oy, float oz) {
		float[] f = frames[part];
		// Each frame holds three axis vectors in slots 0 to 8 and an origin in slots 9 to 11, all
		// in side, up, forward terms.
		float up = f[10] + f[1] * ox + f[4] * oy + f[7] * oz + sink;
		return at(s, f[9] + f[0] * ox + f[3] * oy + f[6] * oz, up, f[11] + f[2] * ox + f[5] * oy + f[8] * oz);
	}

	@Override
	public float[] tool(ArsenalStage s, float t) {
		float[] r = toolAt(s, t);
		return new float[]{r[0], r[1], r[2], 0.9f};
	}

	private float[] toolAt(ArsenalStage s, float t) {
		float[] heart = GolemWake.heartAt(t);
		float sink = footing(s, t);
		float pull = GolemWake.offer(t);
		// from the heart out to the spot where it is offered
		float x = Ease.mix(heart[0], 0.6f, pull);
		// At pull 1 the tool sits 0.6 to the side, 2.6 above the feet and 3.2 ahead; the bob is
		// added on top throughout.
		float y = Ease.mix(heart[1] + sink, 2.6f, pull);
		float z = Ease.mix(heart[2] - 0.4f, 3.2f, pull);
		float bob = 0.15f * Ease.sin(t * 3.0f);
		return at(s, x, y + bob, z);
	}

	@Override
	public void events(ArsenalStage s, float t, float dt) {
		float b = ArsenalStage.quality();
		float[] root = GolemWake.root(t);
		float sink = footing(s, t);

		// dust drifting over the crack field ahead
		if (t < 8.2f && s.random.nextFloat() < 25f * dt * b) {
			double ang = s.random.nextDouble() * Math.PI * 2;
			float rad = 2.0f + 6.0f * s.random.nextFloat();
			float ux = (float) Math.sin(ang) * rad;
			float uz = 16.5f + (float) Math.cos(ang) * rad;
			float[] p = at(s, ux, ground(s, ux, uz), uz);
			s.dust(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 1, 1.0f, 0xC0A08060, 0x806040);
		}

		// every third piece kicks up dust and debris as it leaves the ground
		for (int i = 0; i < GolemWake.BLOCKS.length; i++) {
			// Only pieces with i divisible by 3 emit, to thin out the particles; passed fires once
			// as the set-off time goes by.
			if (i % 3 != 0 || !Summoning.passed(s, t, GolemWake.SET_OFF[i])) continue;
			float[] f = GolemWake.FROM[i];
			float[] p = at(s, f[0], ground(s, f[0], f[1]), f[1]);
			s.dust(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 1, 0.6f, 0xC0A09070, 0x807050);
			s.debris(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 1, states[i],
			    3.0f, 0.35f, 0.4f);
		}

		float[][] frames = GolemWake.frames(t);

		// the eyes light up
		if (Summoning.passed(s, t, 8.5f)) {
			float[] p = onPart(s, frames, sink, 2, 0f, 1.5f, 2.0f);
			s.sparks(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 30, 4.0f, WHITE, EYE_GLOW, 0.1f, 0.2f);
		}

		// the heart lights up
		if (Summoning.passed(s, t, 9.0f)) {
			float[] p = onPart(s, frames, sink, 1, 0f, 2.5f, 2.2f);
			s.sparks(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 40, 5.0f, 0xFFFFF0C0, GLOW, 0.12f, 0.2f);
		}
		if (t > 9.4f && t < 10.799999f && s.random.nextFloat() < 30f * dt * b) {
			// smoke rising from both hands
			for (int hand : new int[]{3, 4}) {
				float[] p = onPart(s, frames, sink, hand, 0f, 1.2f, -0.5f);
				ArsenalStage.Bit bit = s.add(2, p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ);
				bit.vy = 3.0f;
				bit.vx = s.spread(0.8f);
				bit.vz = s.spread(0.8f);
				bit.drag = 1.0f;
				bit.look(1.2f, 0.5f, 1.6f, 0x90F0F0F0, 0x00E0E0E0);
			}
		}

		// a blast at the head and a ring around the feet
		if (Summoning.passed(s, t, 11.2f)) {
			float[] p = onPart(s, frames, sink, 2, 0f, 1.5f, 2.0f);
			s.blast(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 0.25f, 0xFFFFE0B0, 0xFFFF8030);
			float[] ring = at(s, root[0], sink, root[2]);
			s.shockwave(ring[0] + s.camX, ring[1] + s.camY, ring[2] + s.camZ, 16f, 0.9f, 0xA0FFC080);
		}

		// footfalls, one slam per step
		for (float[] step : new float[][]{{12.6f, 8}, {13.6f, 6}, {16.2f, 8}, {17.8f, 6}, {19.4f, 8}}) {
			if (!Summoning.passed(s, t, step[0])) continue;
			float[] p = onPart(s, frames, sink, (int) step[1], 0f, -3.0f, 0.5f);
			// Height is taken at foot level plus the sink, not at the foot part itself, so the
			// slam lies on the ground.
			double gx = p[0] + s.camX, gy = s.eyeY - 1.62 + sink, gz = p[2] + s.camZ;
			s.shockwave(gx, gy, gz, 11f, 0.8f, 0xC0E0B080);
			s.dust(gx, gy, gz, 6, 2.0f, 0xD0B09878, 0x806850);
			s.debris(gx, gy, gz, 8, s.ground, 6.0f, 0.5f, 1.5f);
		}

		// a larger burst from the heart
		if (Summoning.passed(s, t, 20.8f)) {
			float[] p = onPart(s, frames, sink, 1, 0f, 2.5f, 2.2f);
			s.sparks(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 60, 5.0f, 0xFFFFF4D0, GLOW, 0.12f, 0.3f);
		}

		// sparkles trailing the tool
		if (t > 21.0f && t < 22.5f && s.random.nextFloat() < 50f * dt) {
			float[] w = toolAt(s, t);
			s.add(9, w[0] + s.camX, w[1] + s.camY, w[2] + s.camZ).look(0.8f, 0.25f, 0.05f, 0xFFFFF0C0, 0xFFB050);
		}

		// dust around the feet as it walks
		if (t > 27.0f && s.random.nextFloat() < 30f * dt * b) {
			double ang = s.random.nextDouble() * Math.PI * 2;
			float rad = 1.0f + 5.0f * s.random.nextFloat();
			float fx = root[0] + (float) Math.sin(ang) * rad;
			float fz = root[2] + (float) Math.cos(ang) * rad;
			float[] p = at(s, fx, ground(s, fx, fz), fz);
			s.dust(p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ, 1, 1.2f, 0xC0A09880, 0x807060);
		}
	}

	@Override
	public void draw(ArsenalStage s, float t) {
		float sink = footing(s, t);
		float[][] frames = GolemWake.frames(t);

		cracks(s, t);

		// the body itself, piece by piece
		blocks(s, t, frames, sink);

		lights(s, t, frames, sink);

		// the tool while it is carried out and offered
		if (t >= 20.0f && t < 22.5f) {
			float[] w = toolAt(s, t);
			s.item(42, s.tool, w[0], w[1], w[2], 0.9f, t * 60f, 0f, 0f,
			    class_4608.field_21444);
			s.light(w[0], w[1], w[2], 2.4f, alpha(0xFFFFF0C0, 0.6f));
		}
	}

	// glowing radial cracks spreading over the ground ahead, fading out
	// once the body has risen
	private void cracks(ArsenalStage s, float t) {
		float shown = Ease.window(t, 0f, 0.6f, 8.2f, 9.7f);
		if (shown <= 0.01f) return;

		float spread = Ease.outCubic(Ease.seg(t, 0f, 2.2f));
		final int spokes = 9;
		for (int s2 = 0; s2 < spokes; s2++) {
			// Adds a fixed sine wobble to the even spacing so the spokes look irregular yet stay
			// the same from frame to frame.
			double base = Math.PI * 2 * s2 / spokes + 0.3 * Math.sin(s2 * 2.1);
			float[] last = null;
			int in = 6;
			for (int k = 0; k <= in; k++) {
				float rr = spread * 7.5f * k / in;
				double ang2 = base + 0.25 * Math.sin(k * 1.7 + s2);
				float ux = (float) Math.sin(ang2) * rr;
				float uz = 16.5f + (float) Math.cos(ang2) * rr;
				float[] p = at(s, ux, ground(s, ux, uz) + 0.03f, uz);
				// Width narrows toward the tip and never reaches zero, since k goes up to in and
				// the divisor is in + 1.
				if (last != null) s.groundBeam(last, p, 0.18f * (1f - k / (float) (in + 1)), alpha(GLOW, 0.8f * shown));
				last = p;
			}
		}
	}

	// every block: flying in from its ground cell, set on the body, or
	// falling away and sinking into the ground
	private void blocks(ArsenalStage s, float t, float[][] frames, float sink) {
		ViewQuads out = s.blocks();
		ViewQuads dust = s.clearBlocks();
		// Packed light for block light 11 and sky light 15, used for every other block.
		int lit = class_765.method_23687(11, 15);
		float eyeGlow = GolemWake.eyes(t);
		float heartGlow = GolemWake.heart(t);
		for (int i = 0; i < GolemWake.BLOCKS.length; i++) {
			float a = GolemWake.arrived(i, t);
			if (a <= 0f) continue;
			float[] spot = GolemWake.BLOCKS[i];
			int domain = (int) spot[4];
			int light = lit;
			// 0xF000F0 is full block and sky light packed, so eye and heart blocks are drawn at
			// full brightness while they glow.
			if (domain == 5 && eyeGlow > 0.05f) light = 0xF000F0; // full bright while the eyes glow
			else if (domain == 4 && heartGlow > 0.05f) light = 0xF000F0; // the heart
			BlockMesh.Shape piece = BlockMesh.of(states[i]);
			float[] target = GolemWake.place(frames, i);
			float fall = GolemWake.fallen(i, t);
			// Only a fully arrived piece that has not started falling follows its part's rotation;
			// arriving and falling pieces are placed loose with their own spin.
			if (a >= 1 && fall <= 0f) {
				// set, oriented with its body part
				float[] f = frames[(int) spot[0]];
				float[] ax = way(s, f[0], f[1], f[2]);
				float[] ay = way(s, f[3], f[4], f[5]);
				float[] az = way(s, f[6], f[7], f[8]);
				float[] at = at(s, target[0], target[1] + sink, target[2]);
				// BlockMesh.lay is given the block's corner, so half of each of the three axes is
				// taken off the centre to keep the block centred on its target.
				BlockMesh.lay(out, dust, piece, 63,
				    at[0] - (ax[0] + ay[0] + az[0]) / 2f, at[1] - (ax[1] + ay[1] + az[1]) / 2f,
				    at[2] - (ax[2] + ay[2] + az[2]) / 2f,
				    ax, ay, az, tints[i], 1f, light);
				continue;
			}

			float x, y, z, scale = 1f, spin;
			if (a < 1) {
				float[] from = GolemWake.FROM[i];
				float u = Ease.inOutSine(a);
				float ground = ground(s, from[0], from[1]);
				float span = (float) Math.hypot(target[0] - from[0], target[2] - from[1]);
				float arc = 3.0f + 0.18f * span;
				x = Ease.mix(from[0], target[0], u);
				z = Ease.mix(from[1], target[2], u);
				// Rises from half a block below the ground cell to its place on the body, with a
				// sine arc that is zero at both ends and peaks halfway; longer flights arc higher,
				// for example a span of 10 gives an arc of 4.8.
				y = Ease.mix(ground - 0.5f, target[1] + sink, u) + arc * (float) Math.sin(Math.PI * u);
				spin = (1 - u) * 540f;
				// Starts at 0.35 of full size and reaches full size once a is about 0.43, well
				// before the piece arrives.
				scale = Math.min(1f, 0.35f + a * 1.5f);
			} else {
				// knocked loose: thrown outward away from the first part,
				// falling, then sinking into the ground and gone
				float dt = fall;
				float rx = target[0] - frames[0][9], rz = target[2] - frames[0][11];
				// Floored at 0.5 so a piece sitting almost on the first part's vertical axis does
				// not divide by a near-zero length and fly off; very near the axis the outward
				// push shrinks instead.
				float rose = (float) Math.max(0.5, Math.hypot(rx, rz));
				float drift = 1.6f;
				float ceiling = target[1] + sink;
				float landGround = ground(s, target[0], target[2]);
				float floor = landGround + 0.5f;
				float peakGap = Math.max(0f, ceiling - floor);
				// Solves the fall y = ceiling + 1.5*dt - 9*dt^2 = floor for dt, taking the
				// positive root of 9*dt^2 - 1.5*dt - peakGap = 0. With peakGap 0 this gives 3/18,
				// about 0.17, the moment the short hop returns to its start height.
				float landAt = (float) ((1.5 + Math.sqrt(1.5 * 1.5 + 36.0f * peakGap)) / 18.0);
				// Horizontal drift stops at landing, so a landed piece stays put while it sinks.
				float st = Math.min(dt, landAt);
				x = target[0] + rx / rose * drift * st;
				z = target[2] + rz / rose * drift * st;
				y = target[1] + sink + 1.5f * dt - 9f * dt * dt;
				float sinkDist = 0f;
				if (dt > landAt) {
					float g = dt - landAt;
					sinkDist = g;
					// Once landed, y is replaced outright by the sinking curve; the parabola is
					// only used while the piece is in the air.
					y = floor - 1.2f * Ease.seg(g, 0.2f, 1.0f);
					scale = 1f - 0.6f * Ease.seg(g, 0.2f, 1.0f);
					// After a full second on the ground the piece has sunk and shrunk away and is
					// no longer drawn.
					if (g > 1.0f) continue;
				}
				// tumbles while airborne, stops once landed
				float settle = sinkDist > 0f ? 0f : 1f;
				spin = dt * 260f * (i % 2 == 0 ? 1 : -1) * settle;
			}
			float[] at = at(s, x, y, z);
			BlockMesh.lay(out, dust, piece, at[0], at[1], at[2], scale, i * 37 + spin, spin * 0.7f, spin * 0.4f,
			    tints[i], 1f, light);
		}
	}

	// glow of the eyes, the heart and the seams
	private void lights(ArsenalStage s, float t, float[][] frames, float sink) {
		// After 27.8 no glow is drawn at all, whatever the glow curves return.
		if (t >= 27.8f) return;

		float eyes = GolemWake.eyes(t);
		if (eyes > 0.01f) {
			for (float side : new float[]{-0.5f, 0.5f}) {
				float[] p = onPart(s, frames, sink, 2, side, 1.5f, 2.1f);
				s.light(p[0], p[1], p[2], 1.6f, alpha(EYE_GLOW, 0.9f * eyes));
				s.light(p[0], p[1], p[2], 0.6f, alpha(WHITE, eyes));
			}
		}

		float heart = GolemWake.heart(t);
		if (heart > 0.01f) {
			float[] p = onPart(s, frames, sink, 1, 0f, 2.5f, 2.1f);
			s.light(p[0], p[1], p[2], 3.2f + 2.5f * heart, alpha(GLOW, 0.55f * heart));

			float wake = Ease.window(t, 20.0f, 20.8f, 23.4f, 23.9f);
			if (wake > 0.01f) {
				float[] crown = onPart(s, frames, sink, 1, 0f, 2.5f, 7.0f);
				s.beam(p, crown, 2.4f, alpha(0xFFFFE8B0, 0.3f * wake));
				s.light(p[0], p[1], p[2], 7.0f, alpha(0xFFFFE0A0, 0.35f * wake));
			}
		}

		// glowing seams along the body parts, flickering
		float veins = GolemWake.veins(t);
		if (veins > 0.01f) {
			float flick = 0.85f + 0.15f * Ease.sin(t * 11f);
			for (float[] seam : SEAMS) {
				int part = (int) seam[0];
				float[] a = onPart(s, frames, sink, part, seam[1], seam[2], seam[3]);
				float[] b = onPart(s, frames, sink, part, seam[4], seam[5], seam[6]);
				s.beam(a, b, 0.12f, alpha(0xFFFFE8C0, 0.9f * veins * flick));
				s.beam(a, b, 0.45f, alpha(GLOW, 0.35f * veins * flick));
			}
		}
	}
}
