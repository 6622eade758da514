/*
 * Five pet shows, each moving a pet along a cubic Bézier curve in to the altar, holding it there
 * for a short act, then along a second curve out. Each constant sets its total length in
 * milliseconds and three moments in seconds: enter, arrive and toss. The other moments are derived
 * from these: leave, handover, reform and gone. at(t) gives the pose for a frame, and present,
 * settled, act, crouch, carrying and tossed give weights on the same clock. cues() builds a
 * time-sorted list of sounds on its first call and keeps it on the constant.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** a pet show - each pet has its own motion, timings and little performances */
public enum Pet implements ArsenalShow {

	// millis, motion, enter/arrive/toss times in seconds, then the {x, z} bezier control points of the way in and the way out
	FOX(7200, Motion.WALK, 0.30f, 2.50f, 4.50f,
			new float[][]{{-5.6f, 6.5f}, {-4.4f, 2.4f}, {-0.9f, 4.3f}, {0f, 2.2f}},
			new float[][]{{0f, 2.2f}, {1.3f, 3.3f}, {3.2f, 3.2f}, {6.2f, 5.6f}}),
	RABBIT(6900, Motion.HOP, 0.30f, 2.60f, 4.30f,
			new float[][]{{5.2f, 6.2f}, {2.2f, 5.6f}, {-1.6f, 3.4f}, {0f, 2.1f}},
			new float[][]{{0f, 2.1f}, {-1.0f, 3.0f}, {-2.6f, 3.4f}, {-5.6f, 6.0f}}),
	PARROT(7700, Motion.FLY, 0.25f, 2.70f, 4.85f,
			new float[][]{{4.5f, 1.0f}, {-3.5f, 0.5f}, {-2.2f, 5.8f}, {0f, 2.2f}},
			new float[][]{{0f, 2.2f}, {0.6f, 3.4f}, {2.4f, 5.2f}, {3.6f, 8.6f}}),
	PANDA(8200, Motion.ROLL, 0.30f, 2.90f, 5.20f,
			new float[][]{{-5.2f, 4.8f}, {-3.0f, 2.0f}, {-1.0f, 2.2f}, {0f, 2.2f}},
			new float[][]{{0f, 2.2f}, {1.5f, 2.4f}, {3.2f, 3.4f}, {5.8f, 5.4f}}),
	BEES(7100, Motion.SWARM, 0.25f, 2.80f, 4.60f,
			new float[][]{{4.6f, 5.4f}, {3.4f, -1.0f}, {-3.0f, 1.4f}, {0f, 2.0f}},
			new float[][]{{0f, 2.0f}, {-0.8f, 3.0f}, {-2.4f, 4.6f}, {-4.6f, 7.4f}});

	/**
	 * Decides how at() computes height: FLY, HOP and SWARM each have their own lift, while WALK
	 * and ROLL get only the shared joyHop.
	 */
	public enum Motion { WALK, HOP, FLY, ROLL, SWARM }

	private final int millis;
	private final Motion motion;
	private final float enter, arrive, toss;
	private final float[][] in, out;
	/**
	 * Stays null until the first cues() call fills it.
	 */
	private Cue[] cues;

	Pet(int millis, Motion motion, float enter, float arrive, float toss, float[][] in, float[][] out) {
		this.millis = millis;
		this.motion = motion;
		this.enter = enter;
		this.arrive = arrive;
		this.toss = toss;
		this.in = in;
		this.out = out;
	}

	public Motion motion() { return motion; }
	public float enter() { return enter; }
	public float arrive() { return arrive; }
	public float toss() { return toss; }
	/**
	 * With FOX's toss of 4.5, leave is 5.6 and gone is 7.2 − 0.35 = 6.85, so the way out takes
	 * 1.25 s.
	 */
	public float leave() { return toss + 1.1f; }
	public float gone() { return millis / 1000f - 0.35f; }

	@Override public int millis() { return millis; }
	/**
	 * Also the time of the note's handover, 0.25 s after the toss; for FOX that is 4.75.
	 */
	@Override public float handover() { return toss + 0.25f; }
	@Override public float reform() { return toss + 0.90f; }
	@Override public float spin() { return 0.5f; }

	@Override public Cue[] cues() {
		if (cues == null) cues = buildCues(this, enter, arrive, toss);
		return cues;
	}

	@Override public float shake(float t) { return 0f; }
	@Override public float flash(float t) { return Ease.flash(t, toss + 0.05f, 0.12f, 0.50f); }

	@Override public int flashColor() {
		return switch (this) {
			case FOX -> 0xffe6c8;
			case RABBIT -> 0xffe8f4;
			case PARROT -> 0xe8fff0;
			case PANDA -> 0xf4f4ff;
			case BEES -> 0xfff0b0;
		};
	}

	@Override public float veil(float t) { return 0f; }
	@Override public int veilColor() { return 0; }

	/**
	 * Standard cubic Bernstein weights over four {x, z} control points: t = 0 returns c[0] and t =
	 * 1 returns c[3].
	 */
	private static float[] bezier(float[][] c, float t) {
		float m = 1f - t;
		float a = m * m * m, b = 3f * m * m * t, d = 3f * m * t * t, e = t * t * t;
		return new float[]{a * c[0][0] + b * c[1][0] + d * c[2][0] + e * c[3][0],
				a * c[0][1] + b * c[1][1] + d * c[2][1] + e * c[3][1]};
	}

	/**
	 * The curve's derivative, which gives the direction of travel; at() only passes it to atan2,
	 * so its length does not matter.
	 */
	private static float[] bezierWay(float[][] c, float t) {
		float m = 1f - t;
		return new float[]{
				3f * m * m * (c[1][0] - c[0][0]) + 6f * m * t * (c[2][0] - c[1][0]) + 3f * t * t * (c[3][0] - c[2][0]),
				3f * m * m * (c[1][1] - c[0][1]) + 6f * m * t * (c[2][1] - c[1][1]) + 3f * t * t * (c[3][1] - c[2][1])};
	}

	/** blends the shorter way round from one heading to another instead of snapping */
	private static float turn(float from, float to, float k) {
		// Wraps the difference into [-180, 180): from 170 to -170 gives (-340 + 540) % 360 − 180 =
		// 20, a 20° turn instead of −340°.
		float d = ((to - from) % 360f + 540f) % 360f - 180f;
		return from + d * k;
	}

	public float present(float t) {
		// The fade-in sits around enter and the fade-out ends 0.1 s before gone(), so the pet is
		// hidden before the show ends.
		return Ease.window(t, enter - 0.2f, enter + 0.3f, gone() - 0.5f, gone() - 0.1f);
	}

	/** {x, z, height, heading, cycle, walking} at time t */
	public float[] at(float t) {
		float x, z, lift = 0f, heading, cycle, walking;
		// The branch splits at leave(), not at toss, so the in branch also covers the whole stay
		// on the altar.
		if (t < leave()) {
			float u = Ease.seg(t, enter, arrive);
			// Ease-out with exponent 1.6: at u = 0.5, e = 1 − 0.5^1.6 ≈ 0.67, so the pet slows as
			// it nears the altar.
			float e = 1f - (float) Math.pow(1f - u, 1.6);
			float[] p = bezier(in, e);
			// The tangent is read no closer than 2% to the curve's end, so the heading follows the
			// last stretch of the approach.
			float[] w = bezierWay(in, Math.min(e, 0.98f));
			// atan2(x, z) makes 0° point along +z, with angles growing toward +x.
			float worldDeg = (float) Math.toDegrees(Math.atan2(w[0], w[1]));
			// Between arrive − 0.35 and arrive + 0.1, the heading blends from the path direction
			// to 180°.
			heading = turn(worldDeg, 180f, Ease.inOutSine(Ease.seg(t, arrive - 0.35f, arrive + 0.1f))); // then they face home
			// Walking stays at 1 until u = 2/3, then falls linearly: at u = 0.8 it is 0.6, and it
			// is 0 once arrived.
			walking = t < arrive ? Math.min(1f, (1f - u) * 3f) : 0f;
			x = p[0]; z = p[1];
			// The flyer starts 3.2 high and sinks to 0 at u = 1, with a small sine bump on the way
			// that also dies out.
			if (motion == Motion.FLY) lift = 3.2f * (float) Math.pow(1f - u, 1.3) + 0.6f * Ease.sin(3.1415927f * u) * (1f - u);
		} else {
			float u = Ease.seg(t, leave(), gone());
			float e = Ease.inOutSine(u);
			float[] p = bezier(out, e);
			float[] w = bezierWay(out, Math.max(e, 0.02f));
			float worldDeg = (float) Math.toDegrees(Math.atan2(w[0], w[1]));
			// The turn from 180° back onto the out path takes the first 0.35 s of leaving.
			heading = turn(180f, worldDeg, Ease.seg(t, leave(), leave() + 0.35f));
			// u * 6 reaches full walking at u = 1/6.
			walking = Math.min(1f, u * 6f); // settles into the walk almost at once
			x = p[0]; z = p[1];
			// Climbs to 3.5 at the end of the out curve.
			if (motion == Motion.FLY) lift = 3.5f * (float) Math.pow(u, 1.4);
		}
		// The gait phase counts 7.5 per second from enter across both branches, and it is negative
		// before enter.
		cycle = (t - enter) * 7.5f;
		if (motion == Motion.HOP) // a hop only while actually travelling
			lift = walking > 0.05f ? 0.42f * Math.abs(Ease.sin(cycle * 0.55f)) : 0f;
		// The swarm hovers around 1.05, plus or minus 0.12, whether moving or not.
		if (motion == Motion.SWARM) lift = 1.05f + 0.12f * Ease.sin(t * 3.1f);
		// Added after every motion's lift; only FOX and RABBIT return a non-zero value.
		lift += joyHop(t);
		return new float[]{x, z, lift, heading, cycle, walking};
	}

	/** progress of the pet's act, from shortly after arriving up to just before the toss */
	public float act(float t) { return Ease.seg(t, arrive + 0.2f, toss - 0.1f); }

	/** 1 while on the altar, sitting or acting there */
	public float settled(float t) {
		// Rises just around arrive and falls just around leave(), matching the branch split in
		// at().
		return Ease.window(t, arrive - 0.1f, arrive + 0.15f, leave() - 0.15f, leave() + 0.05f);
	}

	/** a little happy hop at the joyful moments */
	private float joyHop(float t) {
		if (this == FOX) {
			float h = Ease.seg(t, arrive + 1.15f, arrive + 1.75f); // one delighted bounce
			// The strict bounds give 0 outside the window; sin(πh) makes one arch that peaks at
			// 0.75 when h = 0.5.
			return h > 0f && h < 1f ? 0.75f * Ease.sin(3.1415927f * h) : 0f;
		}
		if (this == RABBIT) {
			float h = Ease.seg(t, toss - 0.55f, toss - 0.1f); // a bounce just before the toss
			return h > 0f && h < 1f ? 0.45f * Ease.sin(3.1415927f * h) : 0f;
		}
		return 0f;
	}

	/** the fox's low crouch a little after arriving */
	public float crouch(float t) {
		if (this != FOX) return 0f;
		// A plateau from arrive + 0.85 to arrive + 1.10, which ends before FOX's joyful hop at
		// arrive + 1.15.
		return Ease.window(t, arrive + 0.50f, arrive + 0.85f, arrive + 1.10f, arrive + 1.20f);
	}

	/**
	 * From the toss on, tossed() takes over the note's position.
	 */
	public boolean carrying(float t) { return t < toss; }

	/** how far the note has travelled between the toss and the handover */
	public float tossed(float t) { return 1.10f * Ease.outCubic(Ease.seg(t, toss, handover())); }

	/**
	 * Adds each pet's own cues, then the shared toss cues, and sorts at the end, so the order in
	 * which cues are added has no effect on playback order.
	 */
	private static Cue[] buildCues(Pet p, float enter, float arrive, float toss) {
		List<Cue> c = new ArrayList<>();
		c.add(Cue.at(0.05f, "block/amethyst/shimmer", 1.60f, 0.45f)); // opening shimmer
		// Same value as handover(); the closing bell rings 0.4 s after it.
		float takeAt = toss + 0.25f;
		switch (p) {
			case FOX -> {
				for (int i = 0; i < 6; i++) // pattering trot
					c.add(Cue.at(enter + 0.32f * i, "note/icechime", 1.40f + 0.10f * (i % 3), 0.15f));
				c.add(Cue.at(enter + 0.50f, "mob/fox/idle1", 1.30f, 0.60f));
				c.add(Cue.at(arrive + 0.20f, "mob/fox/sniff1", 1.30f, 0.60f));
				c.add(Cue.at(arrive + 0.60f, "mob/fox/sniff2", 1.30f, 0.60f));
				c.add(Cue.at(arrive + 1.15f, "mob/fox/screech1", 1.60f, 0.35f)); // the joyful hop
				c.add(Cue.at(arrive + 1.75f, "dig/grass1", 1.20f, 0.50f));
				c.add(Cue.at(toss - 0.10f, "mob/fox/idle3", 1.35f, 0.60f));
			}
			case RABBIT -> {
				for (int i = 0; i < 6; i++) // hop hop hop
					c.add(Cue.at(enter + 0.40f * i + 0.10f, "mob/rabbit/hop" + (i % 4 + 1), 1.30f, 0.50f));
				c.add(Cue.at(arrive + 0.30f, "mob/rabbit/idle1", 1.40f, 0.60f));
				c.add(Cue.at(arrive + 0.50f, "random/orb", 1.60f, 0.30f));
				c.add(Cue.at(arrive + 0.90f, "random/orb", 1.80f, 0.30f));
				c.add(Cue.at(toss - 0.50f, "mob/rabbit/hop2", 1.50f, 0.60f));
				c.add(Cue.at(toss - 0.10f, "mob/rabbit/idle3", 1.50f, 0.60f));
			}
			case PARROT -> {
				c.add(Cue.at(enter + 0.10f, "mob/parrot/fly1", 1.20f, 0.60f));
				c.add(Cue.at(enter + 0.90f, "mob/parrot/fly3", 1.20f, 0.60f));
				c.add(Cue.at(enter + 1.60f, "mob/parrot/idle1", 1.20f, 0.60f));
				c.add(Cue.at(arrive, "mob/parrot/step1", 1.30f, 0.60f));
				float[] tune = {1.00f, 1.26f, 1.50f, 1.26f, 1.68f, 1.50f, 1.26f, 2.00f}; // the parrot's little tune, as pitches
				for (int i = 0; i < tune.length; i++) {
					c.add(Cue.at(arrive + 0.25f + 0.24f * i, "note/harp", tune[i], 0.35f));
					// On even notes a bass plays at half the pitch, an octave below the harp.
					if (i % 2 == 0) c.add(Cue.at(arrive + 0.25f + 0.24f * i, "note/bass", tune[i] * 0.5f, 0.30f));
				}
				c.add(Cue.at(toss - 0.15f, "mob/parrot/idle4", 1.30f, 0.60f));
				c.add(Cue.at(toss + 0.60f, "mob/parrot/fly5", 1.20f, 0.60f)); // flaps off
			}
			case PANDA -> {
				for (int i = 0; i < 5; i++) // lolloping along
					c.add(Cue.at(enter + 0.50f * i + 0.20f, "mob/panda/step" + (i % 3 + 1), 1.40f, 0.50f));
				c.add(Cue.at(arrive + 0.15f, "mob/panda/idle1", 1.50f, 0.60f));
				c.add(Cue.at(arrive + 0.45f, "mob/panda/pre_sneeze", 1.50f, 0.60f));
				c.add(Cue.at(arrive + 0.85f, "mob/panda/sneeze1", 1.50f, 0.70f)); // HACHOO
				c.add(Cue.at(arrive + 0.87f, "block/amethyst/resonate1", 1.70f, 0.35f));
				c.add(Cue.at(arrive + 1.40f, "mob/panda/eat1", 1.40f, 0.50f)); // nibbling
				c.add(Cue.at(arrive + 1.75f, "mob/panda/eat3", 1.40f, 0.50f));
				c.add(Cue.at(toss - 0.10f, "mob/panda/nosebreath1", 1.50f, 0.60f));
			}
			case BEES -> {
				c.add(Cue.at(enter, "mob/bee/loop1", 1.50f, 0.40f));
				c.add(Cue.at(enter + 1.40f, "mob/bee/loop2", 1.50f, 0.40f));
				c.add(Cue.at(arrive + 0.20f, "mob/bee/pollinate1", 1.40f, 0.60f));
				c.add(Cue.at(arrive + 0.80f, "mob/bee/pollinate2", 1.50f, 0.60f));
				c.add(Cue.at(arrive + 1.20f, "note/bell", 1.60f, 0.25f));
				c.add(Cue.at(toss - 0.05f, "mob/bee/pollinate3", 1.60f, 0.60f));
			}
		}
		// the toss and the handover
		c.add(Cue.at(toss, "random/pop", 1.20f, 0.60f));
		c.add(Cue.at(toss + 0.05f, "block/amethyst/resonate2", 1.60f, 0.45f));
		c.add(Cue.at(takeAt + 0.40f, "note/bell", 1.50f, 0.30f));
		// Closing shimmer 0.45 s before gone(); for FOX that is 6.4 s.
		c.add(Cue.at(p.gone() - 0.45f, "block/amethyst/shimmer", 1.80f, 0.45f));
		// List.sort is stable, so cues with the same time, such as PARROT's harp and bass, keep
		// the order in which they were added.
		c.sort((Comparator<Cue>) (a, b) -> Float.compare(a.at(), b.at()));
		return c.toArray(new Cue[0]);
	}
}
