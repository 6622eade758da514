/*
 * Simulates and draws a ring of twelve moving-head stage lights around the player whenever the
 * current mood is anything other than CHILL or CLASSIC. draw is the per-frame entry: it fades the
 * rig in or out, keeps a slowly following centre, and places and relocates fixtures on the ground.
 * It then calls choose to pick a movement figure from the song structure, aim to spring each
 * head's tilt toward that figure, and paint to emit fixtures and beam cones into the frame's
 * batches. All state is static and shared between these steps, so the code assumes a single rig
 * stepped once per frame in that order. reset clears placement and fading when the world changes
 * or the rig has fully faded out.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.music.Mood;

import net.minecraft.class_310;
import net.minecraft.class_638;

final class MoodRig {

	/**
	 * Each head owns an even place; the odd places between them sit at 0.9 of the radius and are
	 * only exposed through prop and propUp.
	 */
	static final int HEADS  = 12;
	/**
	 * Height of the head's rotation centre above the fixture's ground point, scaled by size().
	 */
	private static final float PIVOT = 1.35f;
	static final int PLACES = HEADS * 2;

	/**
	 * World position per place; it is only meaningful once SET is true for that place.
	 */
	private static final double[][] AT    = new double[PLACES][3];
	/**
	 * Per-place rise from 0 to 1: it grows while the place is settled and shrinks while the place
	 * is being vacated.
	 */
	private static final float[]    UP    = new float[PLACES];
	/**
	 * Set once a place drifts too far from or too close to the player; put clears it again.
	 */
	private static final boolean[]  MOVING = new boolean[PLACES];
	private static final boolean[]  SET   = new boolean[PLACES];

	/**
	 * Last spot a head jumped away from, drawn in a second pass while GHOST_UP fades it out over
	 * 1.8 seconds.
	 */
	private static final double[][] GHOST = new double[HEADS][3];
	private static final float[]    GHOST_UP = new float[HEADS];

	/**
	 * NaN until the first live frame, which sets it to the look azimuth plus π/12; every place
	 * angle is measured from it.
	 */
	private static double base = Double.NaN;

	/**
	 * Rig centre, null while the rig is inactive; it eases toward the feet so it lags behind
	 * player movement.
	 */
	private static double[] middle;
	private static float    radius = 120f;
	/**
	 * World seen on the previous frame, compared by identity to detect a world change.
	 */
	private static Object   level;

	/**
	 * Azimuth of each head as seen from middle, refreshed every frame and used to turn along/away
	 * tilts into world directions.
	 */
	private static final float[] OUT   = new float[HEADS];

	/**
	 * Fade level of the whole rig, 0 to 1; it drives fixture rise and light strength through
	 * MoodPaint.smooth.
	 */
	private static float   risen;
	private static boolean leaving;

	/**
	 * Spring state per head: ALONG is the tangent of the sideways tilt and AWAY the tangent of the
	 * outward tilt, each with a velocity in the *_SPEED arrays.
	 */
	private static final float[] ALONG = new float[HEADS];
	private static final float[] AWAY  = new float[HEADS];
	private static final float[] ALONG_SPEED = new float[HEADS];
	private static final float[] AWAY_SPEED  = new float[HEADS];
	private static final float[] YAW   = new float[HEADS];
	/**
	 * Current RGB per head, eased toward the colour that colourFor picks.
	 */
	private static final int[]   COLOUR = new int[HEADS];
	/**
	 * Eased toward 1 while live and toward 0 otherwise; risen only starts falling once this drops
	 * below 0.35.
	 */
	private static float   shown;

	private enum Figure { SWAY, SCISSORS, WAVE, CIRCLE, CROWN, SEARCH, CENTER, BUILD }
	private static Figure figure = Figure.CROWN;
	private static Figure before = Figure.CROWN;
	/**
	 * Blend progress from before to figure; it stays at 1 when no transition is running.
	 */
	private static float  glided = 1f;
	private static float  glideSeconds = 2f;
	/**
	 * Bar number at which the current figure started; figureBars is how many bars it lasts.
	 */
	private static int    figureFrom;
	private static int    figureBars = 4;
	private static int    figureTurn;

	/**
	 * Sweep phase in radians, wrapped to one full turn; wide is the sweep amplitude in degrees and
	 * period the number of beats per sweep.
	 */
	private static float swing;
	private static float wide   = 20f;
	private static float period = 8f;

	/**
	 * Running beat count, which is fractional between beats.
	 */
	private static float beats;

	/**
	 * Flash level set to 1 on drops and chorus starts, then decaying to 0 within 0.14 seconds.
	 */
	private static float blind;

	/**
	 * Last mood the rig accepted, so colours and figures stay stable while the rig fades out under
	 * another mood.
	 */
	private static Mood lastLook = Mood.ELECTRO;

	private MoodRig() {}

	static double[] anchor() { return middle; }
	static float    radius() { return radius; }

	/**
	 * Fixture scale from the radius, clamped to 1..2.6; a radius of 90 gives 90 / 52 ≈ 1.73.
	 */
	static float size() {
		return Math.max(1f, Math.min(2.6f, radius / 52f));
	}

	static double front() {
		// Undoes the π/12 offset added when base was set, giving back the look azimuth captured on
		// the first live frame, or 0 before that.
		return Double.isNaN(base) ? 0.0 : base - Math.PI / 12;
	}
	static float  lit() { return MoodPaint.smooth(risen) * shown; }
	static float  risen() { return risen; }

	static double[] prop(int place) {
		// Returns null until the place has been put at least once.
		return SET[place] ? AT[place] : null;
	}

	static float propUp(int place) {
		return Math.min(UP[place], MoodPaint.smooth(risen));
	}

	private static void put(int place, MoodFrame f) {
		// Places go clockwise from base in equal steps of 2π/24, with odd places on a ring 10%
		// smaller.
		double a = base + Math.PI * 2 * place / PLACES;
		double ring = place % 2 == 0 ? radius : radius * 0.9;
		double px = f.feet.field_1352;
		double pz = f.feet.field_1350;
		double gy = Double.NaN;
		// Tries up to four radii, each 12% of the ring shorter (r, 0.88r, 0.76r, 0.64r), and stops
		// at the first that MoodPaint.ground answers with a non-NaN height; if all fail, the last
		// position is kept.
		for (int t = 0; t < 4 && Double.isNaN(gy); t++) {
			double r = ring * (1 - 0.12 * t);
			px = f.feet.field_1352 + Math.sin(a) * r;
			pz = f.feet.field_1350 - Math.cos(a) * r;
			gy = MoodPaint.ground(px, pz);
		}
		AT[place][0] = px;
		// Without a ground height, or when roofed() is true, the fixture stands at the player's
		// feet height instead.
		AT[place][1] = Double.isNaN(gy) || roofed() ? f.feet.field_1351 : gy;
		AT[place][2] = pz;
		boolean first = !SET[place];
		SET[place] = true;
		MOVING[place] = false;
		UP[place] = 0f;
		// Only a head's first placement resets its spring and points its yaw along the placement
		// angle; later jumps keep the current aim so the head does not snap.
		if (place % 2 == 0 && first) {
			int head = place / 2;
			ALONG[head] = 0f;
			AWAY[head]  = 0.1f;
			ALONG_SPEED[head] = 0f;
			AWAY_SPEED[head]  = 0f;
			YAW[head] = (float) a;
		}
	}

	private static boolean roofed() {
		class_638 w = class_310.method_1551().field_1687;
		return w != null && w.method_8597().comp_643();
	}

	private static boolean inView(MoodFrame f, double[] p) {
		double dx = p[0] - f.feet.field_1352;
		double dz = p[2] - f.feet.field_1350;
		double len = Math.hypot(dx, dz);
		if (len < 0.001) return true;
		// Counts a point as visible when its horizontal direction lies within 78° of the look
		// direction; points almost directly under the feet always count.
		return (dx * f.lookX + dz * f.lookZ) / len > Math.cos(Math.toRadians(78));
	}

	static void draw(MoodFrame f) {
		Mood mood = f.mood;
		// The rig is live only for a mood it uses and a strength above 0.01.
		boolean live = mood != null && uses(mood) && f.strength > 0.01f;

		class_638 world = class_310.method_1551().field_1687;
		if (world != level) { level = world; reset(); }

		// Rises to full in 1.4 seconds when live; when not live it waits until shown has eased
		// below 0.35, then sinks over 1.3 seconds.
		leaving = !live;
		if (live) risen = Math.min(1f, risen + f.dt / 1.4f);
		else if (shown < 0.35f) risen = Math.max(0f, risen - f.dt / 1.3f);
		if (!live && (risen <= 0f || middle == null)) { reset(); return; }

		if (middle == null) {
			middle = new double[]{f.feet.field_1352, f.feet.field_1351, f.feet.field_1350};
		} else {
			// Exponential follow with a 2.5 second time constant that does not depend on frame
			// rate; at dt = 0.05 the centre covers about 2% of the gap.
			double k = 1 - Math.exp(-f.dt / 2.5);
			middle[0] += (f.feet.field_1352 - middle[0]) * k;
			middle[1] += (f.feet.field_1351 - middle[1]) * k;
			middle[2] += (f.feet.field_1350 - middle[2]) * k;
		}
		// Sight scaled by 0.45 and clamped to 48..140, so a sight of 200 gives a radius of 90.
		radius = Math.max(48f, Math.min(140f, f.sight * 0.45f));
		if (Double.isNaN(base)) base = f.lookAzimuth() + Math.PI / 12;

		for (int h = 0; h < HEADS; h++) GHOST_UP[h] = Math.max(0f, GHOST_UP[h] - f.dt / 1.8f);

		// Unplaced places are put at once. A settled place starts moving when it is beyond 1.6 or
		// within 0.5 of the radius from the feet.
		for (int i = 0; i < PLACES; i++) {
			if (!SET[i]) { put(i, f); continue; }
			double toMe = Math.hypot(AT[i][0] - f.feet.field_1352, AT[i][2] - f.feet.field_1350);
			boolean mine = toMe < radius * 0.35;
			if (!MOVING[i] && (toMe > radius * 1.6 || toMe < radius * 0.5)) MOVING[i] = true;
			if (!MOVING[i]) {
				UP[i] = Math.min(1f, UP[i] + f.dt / 2.2f);
				continue;
			}
			// A visible head leaves a fading ghost behind while it jumps to its new place
			if (i % 2 == 0 && UP[i] > 0.5f && GHOST_UP[i / 2] <= 0f && risen >= 1f && inView(f, AT[i])) {
				int h = i / 2;
				GHOST[h][0] = AT[i][0];
				GHOST[h][1] = AT[i][1];
				GHOST[h][2] = AT[i][2];
				GHOST_UP[h] = UP[i];
				put(i, f);
				continue;
			}
			// A moving place that is visible, not underfoot and within 2.2 radii stays where it
			// is, so it vanishes only when off screen. Otherwise it sinks, faster when it is not
			// underfoot, and is put anew once UP reaches 0.
			if (!mine && inView(f, AT[i]) && toMe <= radius * 2.2) continue;
			UP[i] = Math.max(0f, UP[i] - f.dt / (mine ? 1.6f : 0.8f));
			if (UP[i] <= 0f) put(i, f);
		}
		for (int h = 0; h < HEADS; h++) {
			double[] p = AT[h * 2];
			OUT[h] = (float) MoodPaint.azimuth(p[0] - middle[0], p[2] - middle[2]);
		}

		shown = MoodPaint.ease(shown, live ? 1f : 0f, f.dt, 0.5f);
		// Missing tempo falls back to 112 bpm. On a hit the fractional beat is replaced by the
		// reported phase, keeping the beat index but realigning within it.
		float bpm = f.bpm > 0 ? f.bpm : 112f;
		beats += f.dt * bpm / 60f;
		if (f.hit > 0 && f.phase >= 0) beats = (float) Math.floor(beats) + f.phase;

		// Once the rig stops being live, all later steps use the last accepted mood.
		if (mood != null && uses(mood)) lastLook = mood;
		mood = lastLook;

		choose(f, mood);
		aim(f, mood);

		blind = Math.max(0f, blind - f.dt / 0.14f);
		// The flash fires on a drop or chorus start, or for ROCK on a downbeat with chorus above
		// 0.6, but never while calm.
		if (!f.calm && (f.drop || f.chorusStart || (mood == Mood.ROCK && f.down && f.chorus > 0.6f))) blind = 1f;

		paint(f, mood);
	}

	static boolean uses(Mood m) {
		return m != Mood.CHILL && m != Mood.CLASSIC;
	}

	/**
	 * Priority: a build forces BUILD, a drop or chorus start forces CENTER for two bars, and
	 * otherwise the figure rotates on a downbeat once figureBars have passed, or right after a
	 * build ends. figureTurn advances before indexing, so the list cycles regardless of which list
	 * is active. The glide lasts hold × four beats with a 0.35 second floor, for example 2 seconds
	 * at 120 bpm with hold 1. figureFrom is not moved for BUILD.
	 */
	private static void choose(MoodFrame f, Mood mood) {
		Figure next = null;
		float hold = 1f;
		if (f.build > 0.02f) { next = Figure.BUILD; hold = 0.5f; }
		else if (f.drop || f.chorusStart) { next = Figure.CENTER; figureBars = 2; hold = 0.3f; }
		else if ((f.down && f.bars - figureFrom >= figureBars) || figure == Figure.BUILD) {
			Figure[] pick = f.chorus > 0.5f ? chorusFigures(mood) : verseFigures(mood);
			figureTurn++;
			next = pick[figureTurn % pick.length];
			figureBars = f.chorus > 0.5f ? 2 : 4;
			if (mood == Mood.HIPHOP) figureBars *= 2;
			hold = f.chorus > 0.5f ? 0.5f : 1f;
		}
		if (next == null) return;
		if (next != figure) {
			before = figure;
			figure = next;
			glided = 0f;
			glideSeconds = Math.max(0.35f, hold * 4f * 60f / (f.bpm > 0 ? f.bpm : 112f));
		}
		if (next != Figure.BUILD) figureFrom = f.bars;
	}

	private static Figure[] verseFigures(Mood mood) {
		return switch (mood) {
			case POP    -> new Figure[]{ Figure.SWAY, Figure.WAVE, Figure.CROWN };
			case ROCK   -> new Figure[]{ Figure.CROWN, Figure.SCISSORS, Figure.SWAY };
			case HIPHOP -> new Figure[]{ Figure.SWAY, Figure.CROWN };
			default     -> new Figure[]{ Figure.WAVE, Figure.CIRCLE, Figure.SWAY };
		};
	}

	private static Figure[] chorusFigures(Mood mood) {
		return switch (mood) {
			case POP    -> new Figure[]{ Figure.CIRCLE, Figure.SCISSORS, Figure.SEARCH };
			case ROCK   -> new Figure[]{ Figure.SEARCH, Figure.SCISSORS, Figure.WAVE };
			case HIPHOP -> new Figure[]{ Figure.SCISSORS, Figure.SWAY };
			default     -> new Figure[]{ Figure.SEARCH, Figure.SCISSORS, Figure.CIRCLE };
		};
	}

	private static final float[] FROM = new float[2];
	private static final float[] TO   = new float[2];

	/**
	 * Writes the target tilt for head h into out in degrees: out[0] sideways along the ring,
	 * out[1] outward from middle. The offset spreads heads around the ring, and rising splits them
	 * into alternating halves for SCISSORS.
	 */
	private static void lean(Figure fig, int h, MoodFrame f, float[] out) {
		float w = wide;
		double ph = swing;
		double offset = Math.PI * 2 * h / HEADS;
		boolean rising = h % 2 == 0;
		float along, away;
		switch (fig) {
			case SWAY -> {
				along = w * (float) Math.sin(ph);
				away  = 6f;
			}
			case SCISSORS -> {
				along = w * (rising ? 1 : -1) * (float) Math.sin(ph);
				away  = 5f;
			}
			case WAVE -> {
				along = w * (float) Math.sin(ph - offset * 2);
				away  = 7f + 5f * (float) Math.cos(ph - offset * 2);
			}
			case CIRCLE -> {
				along = 0.8f * w * (float) Math.cos(ph + offset);
				away  = 10f + 0.5f * w * (float) Math.sin(ph + offset);
			}
			case CROWN -> {
				along = 0f;
				away  = 6f + w * (0.5f - 0.5f * (float) Math.cos(ph));
			}
			case SEARCH -> {
				double search = ph + offset * 3;
				along = w * (float) Math.sin(search);
				away  = 9f + 0.4f * w * (float) Math.sin(2 * search);
			}
			case CENTER -> {
				double[] p = AT[h * 2];
				double have = Math.hypot(p[0] - middle[0], p[2] - middle[2]);
				double want = radius * (1.05 + 0.06 * Math.sin(ph));
				along = 0f;
				// Tilts inward by atan(have / want), aiming each beam across the centre axis about
				// want above the head, so all beams meet over middle. For example, have = 90 and
				// want = 94.5 give about -43.6°.
				away  = (float) -Math.toDegrees(Math.atan2(have, want));
			}
			default -> {
				// Only BUILD reaches the default: it sways at double speed and settles to upright
				// as f.build approaches 1.
				along = 0.7f * w * (1 - f.build) * (float) Math.sin(2 * ph);
				away  = 3f;
			}
		}
		out[0] = along;
		out[1] = away;
	}

	private static void aim(MoodFrame f, Mood mood) {
		boolean open = f.chorus > 0.5f;
		float wantWide = (open ? 30f : 20f)
			* (mood == Mood.ROCK ? 1.15f : mood == Mood.HIPHOP ? 0.85f : 1f)
			* (f.calm ? 0.6f : 1f);
		float wantPeriod = (open ? 4f : 8f)
			* (mood == Mood.HIPHOP ? 2f : 1f)
			* (f.calm ? 1.5f : 1f);
		// With period in beats, one sweep lasts period × 60 / bpm seconds; period 8 at 120 bpm is
		// a 4 second sweep.
		if (figure == Figure.BUILD) wantPeriod = 4f;

		wide   = MoodPaint.ease(wide, wantWide, f.dt, 0.8f);
		period = MoodPaint.ease(period, wantPeriod, f.dt, 0.6f);

		float bpm = f.bpm > 0 ? f.bpm : 112f;
		swing = (float) ((swing + f.dt * (bpm / 60f) * Math.PI * 2 / period) % (Math.PI * 2));

		glided = Math.min(1f, glided + f.dt / glideSeconds);
		float k = MoodPaint.smooth(glided);

		// The spring has stiffness rate² and damping 2·rate, which is critically damped. It runs
		// as two half steps of at most 0.05 seconds each, so long frames cannot make it overshoot
		// or diverge.
		float dt = Math.min(f.dt, 0.1f) / 2f;
		float rate = leaving ? 3f : figure == Figure.CENTER ? 11f : 8f;

		for (int h = 0; h < HEADS; h++) {
			float wantA;
			float wantC;
			if (leaving) {
				wantA = 0f;
				// When leaving, every head tilts outward to 80°, with the cap raised to 82°
				// instead of 48°.
				wantC = 80f;
			} else {
				lean(before, h, f, FROM);
				lean(figure, h, f, TO);
				wantA = FROM[0] + (TO[0] - FROM[0]) * k;
				wantC = FROM[1] + (TO[1] - FROM[1]) * k;
			}

			float cap = leaving ? 82f : 48f;
			wantA = Math.max(-cap, Math.min(cap, wantA));
			wantC = Math.max(-cap, Math.min(cap, wantC));

			// Degrees become tangents, the horizontal offset per unit of height used by leanVector
			// and by the beam direction in paint.
			float targetA = (float) Math.tan(Math.toRadians(wantA));
			float targetU = (float) Math.tan(Math.toRadians(wantC));

			for (int i = 0; i < 2; i++) {
				ALONG_SPEED[h] += (rate * rate * (targetA - ALONG[h]) - 2 * rate * ALONG_SPEED[h]) * dt;
				ALONG[h]       += ALONG_SPEED[h] * dt;
				AWAY_SPEED[h]  += (rate * rate * (targetU - AWAY[h])  - 2 * rate * AWAY_SPEED[h])  * dt;
				AWAY[h]        += AWAY_SPEED[h] * dt;
			}

			float[] d = leanVector(h);
			float len = (float) Math.hypot(d[0], d[1]);
			// Yaw follows the horizontal lean direction with a 0.12 second time constant, scaled
			// down for near-upright heads. Below a length of 0.02 the direction is undefined, so
			// yaw is left alone.
			if (len > 0.02f) {
				float want = (float) MoodPaint.azimuth(d[0], d[1]);
				YAW[h] += (float) MoodPaint.turn(YAW[h], want)
					* (1 - (float) Math.exp(-f.dt / 0.12f))
					* Math.min(1f, len / 0.12f);
			}
		}
	}

	/**
	 * Turns a head's spring tilts into a horizontal vector. ALONG runs along the ring tangent and
	 * AWAY along (sin, -cos) of OUT, the same direction put uses to push a place out from the
	 * feet.
	 */
	private static float[] leanVector(int h) {
		float oy = OUT[h];
		float sn = (float) Math.sin(oy);
		float cs = (float) Math.cos(oy);
		float dn = (float) -Math.cos(oy);
		return new float[]{
			ALONG[h] * cs + AWAY[h] * sn,
			ALONG[h] * sn + AWAY[h] * dn
		};
	}

	private static int[] palette(Mood mood) {
		return switch (mood) {
			case POP    -> new int[]{ 0xFF6EC4, 0xB088FF, 0xFFAE7A };
			case ROCK   -> new int[]{ 0xFF2A14, 0xFFE2C0, 0xFF8A1E };
			case HIPHOP -> new int[]{ 0xFFA828, 0xA060FF };
			default     -> new int[]{ 0x2EE6FF, 0xFF3CE0 };
		};
	}

	private static int colourFor(MoodFrame f, Mood mood, int h) {
		int[] pal = palette(mood);
		// The colour step advances every 2 bars in a chorus and every 4 otherwise. Per figure it
		// is shared by all heads or offset per head or pair; ROCK's other figures hold the first
		// palette entry.
		int beat = f.bars / (f.chorus > 0.5f ? 2 : 4);
		int slot = switch (figure) {
			case SWAY, WAVE    -> beat;
			case SCISSORS, CIRCLE -> h + beat;
			case SEARCH        -> h / 2 + beat;
			default            -> mood == Mood.ROCK ? 0
				: mood == Mood.HIPHOP ? h + beat : beat;
		};
		return pal[Math.floorMod(slot, pal.length)];
	}

	private static void paint(MoodFrame f, Mood mood) {
		// Everything is drawn in two passes per head, the real fixture and its ghost, and the
		// ghost pass is skipped once its fade reaches 0.
		float life = MoodPaint.smooth(risen);
		if (life <= 0.001f) return;
		float s = size();

		var opaque = MoodPaint.solid(f.batches);
		var glow   = MoodPaint.glowing(f.batches, MoodPaint.ORB);
		var light  = MoodPaint.glowing(f.batches, MoodPaint.GLOW);
		var ray    = MoodPaint.glowing(f.batches, MoodPaint.CONE);
		var near   = MoodPaint.glowing(f.batches, MoodPaint.HAZE);

		float dark = 1f - f.daylight;
		float bright = 0.72f + 0.28f * f.daylight;
		int iron  = MoodPaint.scaleRgb(0x4A4C56, bright) | 0xFF000000;
		int steel = MoodPaint.scaleRgb(0x8A8E9C, bright) | 0xFF000000;
		int lens  = MoodPaint.scaleRgb(0x5E6270, bright) | 0xFF000000;
		int brass = MoodPaint.scaleRgb(0xB8BCC8, bright) | 0xFF000000;
		var flat  = MoodPaint.glowing(f.batches, ShowEffects.FLAT);

		float I   = shown * f.strength * f.part() * (f.calm ? 0.75f : 1f);
		float hit = 0.78f + 0.42f * Math.min(1.2f, f.thump);
		float rayLength = Math.min(230f, Math.max(64f, radius * 1.5f));
		float half = (float) Math.toRadians(switch (mood) {
			case HIPHOP -> 4.8;
			case ROCK   -> 4.2;
			case POP    -> 5.0;
			default     -> 3.6;
		});

		long beat = (long) Math.floor(beats);
		for (int h = 0; h < HEADS; h++) {
			// Alpha is forced opaque for mixing, then stripped so COLOUR holds only RGB.
			COLOUR[h] = MoodPaint.mix(COLOUR[h] | 0xFF000000, colourFor(f, mood, h) | 0xFF000000,
				1f - (float) Math.exp(-f.dt / 0.3f)) & 0xFFFFFF;

			for (int pass = 0; pass < 2; pass++) {
				double[] at = pass == 0 ? AT[h * 2] : GHOST[h];
				float up = pass == 0 ? UP[h * 2] : GHOST_UP[h];
				if (pass == 1 && up <= 0f) continue;

				// Lowers the fixture by up to 2.6 × size while the rig or the place has not fully
				// risen, so it appears to come up out of the ground.
				float rise = (1 - Math.min(life, MoodPaint.smooth(up))) * 2.6f * s;
				float[] o = f.view(at[0], at[1] - rise, at[2]);
				float gx = o[0];
				float gy = o[1];
				float gz = o[2];

				float[] dir = leanVector(h);
				// The beam axis is the normalized (x, 1, z) of the lean vector. front is the yaw
				// direction with its nod component removed and falls back to plain yaw when the
				// two are parallel; side completes the frame as nod × front.
				float slope = (float) Math.sqrt(dir[0] * dir[0] + 1f + dir[1] * dir[1]);
				float[] nod  = { dir[0] / slope, 1f / slope, dir[1] / slope };

				float turn = YAW[h];
				float tn = (float) Math.sin(turn);
				float tc = (float) Math.cos(turn);
				float[] across = { tc, 0f, tn };
				float d = across[0] * nod[0] + across[2] * nod[2];
				float[] front = { across[0] - d * nod[0], -d * nod[1], across[2] - d * nod[2] };
				float fl = (float) Math.sqrt(front[0] * front[0] + front[1] * front[1] + front[2] * front[2]);
				if (fl < 0.0001f) front = new float[]{ tc, 0f, tn };
				else front = new float[]{ front[0] / fl, front[1] / fl, front[2] / fl };
				float[] side = {
					nod[1] * front[2] - nod[2] * front[1],
					nod[2] * front[0] - nod[0] * front[2],
					nod[0] * front[1] - nod[1] * front[0]
				};
				float[] ahead = { tc, 0f, tn };

				MoodPaint.box(opaque, gx, gy + 0.20f * s, gz,
					new float[]{ 0.75f * s, 0f, 0f },
					new float[]{ 0f, 0.20f * s, 0f },
					new float[]{ 0f, 0f, 0.75f * s }, iron);
				float[] mast = { 0f, 0.62f * s, 0f };
				float[] spoke = scale(ahead, 0.11f * s);
				float[] span = { -tn * 0.26f * s, 0f, tc * 0.26f * s };
				MoodPaint.box(opaque, gx, gy + 0.47f * s, gz,
					scale(ahead, 0.78f * s), new float[]{ 0, 0.07f * s, 0 }, span, steel);
				for (int arm = -1; arm <= 1; arm += 2) {
					MoodPaint.box(opaque, gx + ahead[0] * 0.67f * s * arm, gy + 1.1600001f * s,
						gz + ahead[2] * 0.67f * s * arm, spoke, mast, span, steel);
				}

				float cx = gx;
				float cy = gy + PIVOT * s;
				float cz = gz;
				MoodPaint.box(opaque, cx, cy, cz,
					scale(nod, 0.60f * s), scale(front, 0.50f * s), scale(side, 0.50f * s), lens);
				MoodPaint.box(opaque, cx + nod[0] * (0.60f * s), cy + nod[1] * (0.60f * s), cz + nod[2] * (0.60f * s),
					scale(nod, 0.04f * s), scale(front, 0.52f * s), scale(side, 0.52f * s), brass);

				// Brightness combines the master level, the thump pulse, the per-figure dimmer,
				// and a floor of 0.25 for heads that are still rising.
				float alive = I * hit * dimmer(f, h, beat) * (0.25f + 0.75f * MoodPaint.smooth(up));
				int colour = COLOUR[h];
				MoodPaint.box(flat, gx, gy + 0.20f * s, gz,
					new float[]{ 0.77f * s, 0f, 0f },
					new float[]{ 0f, 0.035f * s, 0f },
					new float[]{ 0f, 0f, 0.77f * s },
					MoodPaint.argb(Math.min(1f, 0.25f + 0.60f * alive), colour));

				float ox = cx + nod[0] * (0.66f * s);
				float oy = cy + nod[1] * (0.66f * s);
				float oz = cz + nod[2] * (0.66f * s);
				float push = blind;
				int hot = MoodPaint.whiter(colour, (mood == Mood.ROCK || mood == Mood.HIPHOP ? 0.5f : 0.35f) + 0.5f * push);
				float[] u = scale(front, 0.42f * s);
				float[] v = scale(side, 0.42f * s);
				int now = MoodPaint.argb(Math.min(1f, 0.5f + alive), hot);
				glow.plane(ox, oy, oz, u[0], u[1], u[2], v[0], v[1], v[2], now, 0xF000F0);
				glow.plane(ox, oy, oz, v[0], v[1], v[2], u[0], u[1], u[2], now, 0xF000F0);

				// straight measures how directly the beam axis points back at the origin of the
				// coordinates f.view returns; raised to the sixth power, it grows the flare
				// sharply only when nearly face-on, and the flash adds on top.
				float dist = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
				float straight = dist < 0.001f ? 0f
					: Math.max(0f, -(ox * nod[0] + oy * nod[1] + oz * nod[2]) / dist);
				float sent = (float) Math.pow(straight, 6.0) * 2.2f + 0.35f + 1.5f * push;
				MoodPaint.square(light, ox, oy, oz, f.right, f.up, 1.3f * s * sent, 0f,
					MoodPaint.argb(Math.min(1f, 0.5f * alive * sent), hot));

				MoodPaint.flat(light, gx, gy + 0.14f, gz, 3.4f * s,
					MoodPaint.argb(0.35f * alive * (0.5f + 0.5f * dark), colour));

				cone(ray, near, f, ox, oy, oz, nod, rayLength, half, 0.5f * s, colour, hot, alive, dark);
			}
		}
	}

	/**
	 * CROWN lights one head per beat in turn during verses. WAVE rolls two brightness cycles
	 * around the ring. BUILD runs a spot around the ring at 1 to 4 heads per beat, brightness
	 * falling to 0.35 over 1.6 heads of wrapped distance; for example, a gap of 0.8 gives 0.675.
	 */
	private static float dimmer(MoodFrame f, int h, long beat) {
		return switch (figure) {
			case CROWN -> beat % HEADS == h && f.chorus < 0.5f ? 1.15f : 0.88f;
			case WAVE  -> 0.6f + 0.4f * (float) Math.cos(swing - Math.PI * 4 * h / HEADS);
			case BUILD -> {
				float speed = 1f + 3f * f.build;
				float pos = (beats * speed) % HEADS;
				float gap = Math.abs(pos - h);
				yield 0.35f + 0.65f * Math.max(0f, 1f - Math.min(gap, HEADS - gap) / 1.6f);
			}
			default    -> 1f;
		};
	}

	private static void cone(ViewQuads mesh, ViewQuads veil, MoodFrame f,
	                         float ox, float oy, float oz, float[] nod,
	                         float length, float half, float brace, int colour, int accent,
	                         float alive, float dark) {
		boolean dense = lastLook == Mood.HIPHOP;
		if (alive <= 0.003f) return;
		// The cone widens by twice tan(half) per unit length. At a half angle of 3.6° and a length
		// of 135, the end radius is about brace + 17.
		float lift = (float) Math.tan(half) * 2f;
		// The bands are packed near the lens, where colour and fade change fastest along the beam.
		float[] bands = { 0f, 0.04f, 0.10f, 0.20f, 0.35f, 0.55f, 0.78f, 1f };
		float drift = -f.clock * 0.18f;
		for (int i = 0; i + 1 < bands.length; i++) {
			float t0 = bands[i];
			float t1 = bands[i + 1];
			float ax = ox + nod[0] * length * t0;
			float ay = oy + nod[1] * length * t0;
			float az = oz + nod[2] * length * t0;
			float bx = ox + nod[0] * length * t1;
			float by = oy + nod[1] * length * t1;
			float bz = oz + nod[2] * length * t1;
			float r0 = brace + lift * length * t0;
			float r1 = brace + lift * length * t1;
			// Each band draws three layers: a wide shell in the head colour, a narrower core in
			// the whitened accent fading quadratically, and a haze in the veil batch whose texture
			// offset scrolls with the clock. For HIPHOP the haze has zero strength and the other
			// layers are reweighted.
			float fade0 = (float) Math.pow(1f - t0, 1.2) * MoodPaint.smooth(t0 / 0.02f + 0.3f);
			float fade1 = (float) Math.pow(1f - t1, 1.2);
			float shine = (dense ? 0.18f : 0.30f) * (0.55f + 0.45f * dark) * alive;
			MoodPaint.beam(mesh, ax, ay, az, bx, by, bz, 2.1f * r0, 1.9f * r1,
				MoodPaint.argb(shine * fade0, colour), MoodPaint.argb(shine * fade1, colour));
			float core = (0.55f + 0.80f * f.daylight) * (dense ? 1.4f : 1f) * alive;
			float c0 = core * (float) Math.pow(1f - t0, 2.0);
			float c1 = core * (float) Math.pow(1f - t1, 2.0);
			MoodPaint.beam(mesh, ax, ay, az, bx, by, bz, r0 * (0.6f + 0.2f * f.daylight), r1 * (0.42f + 0.15f * f.daylight),
				MoodPaint.argb(c0, accent), MoodPaint.argb(c1, accent));
			float mote = (dense ? 0f : 0.16f) * dark * alive;
			MoodPaint.beam(veil, ax, ay, az, bx, by, bz, 1.1f * r0, 1.1f * r1,
				MoodPaint.argb(mote * fade0, colour), MoodPaint.argb(mote * fade1, colour),
				drift + t0 * length / 14f, drift + t1 * length / 14f);
		}
	}

	private static float[] scale(float[] v, float k) {
		return new float[]{ v[0] * k, v[1] * k, v[2] * k };
	}

	/**
	 * Clears placement, fades, ghost fades and the figure, but keeps spring tilts, yaw, colours,
	 * beat count and sweep phase, so a restarted rig resumes from the last aim.
	 */
	static void reset() {
		middle = null;
		base = Double.NaN;
		risen = 0f;
		shown = 0f;
		figure = Figure.CROWN;
		before = Figure.CROWN;
		glided = 1f;
		for (int h = 0; h < HEADS; h++) GHOST_UP[h] = 0f;
		for (int i = 0; i < PLACES; i++) {
			SET[i] = false;
			MOVING[i] = false;
			UP[i] = 0f;
		}
	}
}
