/*
 * Drives per-frame twin-item effects: tints on the two held items, glow quads, lightning,
 * particles and timed sound cues, all from static state shared by the calls. Each frame, begin()
 * sets the style and playback time. For each item, next() sets the tint that hand(), overlay() and
 * bright() report while it renders, and toolAt() records its tip. After that, frame() consumes the
 * recorded tips, fires sounds and spawns for every offset crossed since the previous frame's time,
 * and moves the sparks. It then batches quads by render type and submits them to the collector.
 * Cue detection depends on lastT carrying over from one frame() call to the next.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.AkimboStyle;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.Lightning;
import de.alvera.preiswaechter.draw.PairMoves;
import de.alvera.preiswaechter.draw.PairTricks;
import de.alvera.preiswaechter.watch.ShopSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_11785;
import net.minecraft.class_1921;
import net.minecraft.class_4587;

import org.joml.Vector3f;

/**
 * Twin-weapon effects that beat along with the hand animation -- the
 * in-world effect layer, driven from the same pipeline as {@link ShopSounds}.
 *
 * Two things are produced:
 * <ul>
 * <li>a {@link HeatOverlay} tint on the two tool items, so a charging
 *     instrument literally glows,</li>
 * <li>2D-style particle quads (additive, camera-facing) that fly off the
 *     tool tips and sell each action as it happens.</li>
 * </ul>
 *
 * Particles are frame-rate independent (dt-based).
 */
public final class PairEffects {

	private PairEffects() {}

	/**
	 * Shared unseeded generator for spawn positions and chances, and for new lightning seeds.
	 */
	private static final Random RANDOM = new Random();

	// --- per-frame public output ---------------------------------------
	private static AkimboStyle style;
	/**
	 * -1 means inactive; next() and frame() only react when this is non-negative.
	 */
	private static float at = -1f;
	// memory for onset detection
	private static AkimboStyle lastStyle;
	/**
	 * Playback time seen by the previous frame(), used as the lower bound of every passed() check;
	 * -1 marks a fresh start.
	 */
	private static float lastT = -1f;
	/**
	 * 0 means frame() has not run yet, which makes the first dt zero.
	 */
	private static long lastNanos;
	// per-item, per-frame
	private static int hand = -1, overlay = -1;
	private static boolean bright;
	/**
	 * xyz of the main tip in slots 0..2 and of the off tip in 3..5, overwritten by toolAt() every
	 * frame.
	 */
	private static final float[] TOOLS = new float[6]; // main, off
	/**
	 * Bit 0 is set by the main tip and bit 1 by the off tip; frame() clears it so stale tips never
	 * count twice.
	 */
	private static int seen; // bitmask: items extracted this frame

	/** Frame inputs. Call before rendering, with cooled() between items. */
	public static void begin(AkimboStyle style, float time) {
		// The style is kept only when it is non-null, allows pair effects and the time is
		// non-negative; otherwise everything downstream sees null and -1.
		PairEffects.style = style != null && style.pairEffects() && time >= 0 ? style : null;
		PairEffects.at = PairEffects.style == null ? -1 : time;
	}

	/** Select the item about to be extracted. */
	public static void next(boolean main) {
		// With no active style, hand stays -1 so the item renders untinted.
		hand = style == null ? -1 : main ? 0 : 1;
		// Cleared first so styles without a tint branch, and values below threshold, leave the
		// item plain.
		overlay = -1;
		bright = false;
		if (style == AkimboStyle.TWIN_STORM) {
			float c = PairMoves.glow(at);
			// The 0.01 floor keeps near-zero glow from switching the tint on.
			if (c > 0.01f) {
				overlay = HeatOverlay.charge(c);
				bright = c > 0.2f;
			}
		} else if (style == AkimboStyle.TWIN_FLAME) {
			float f = PairMoves.flame(at);
			if (f > 0.01f) {
				// Remaps flame 0..1 into heat 0.35..1, so any visible flame starts warm; f = 0.5
				// gives 0.675.
				overlay = HeatOverlay.at(0.35f + 0.65f * f);
				bright = f > 0.2f;
			}
		} else if (style == AkimboStyle.ORBIT) {
			float k = PairMoves.orbitGlow(at);
			if (k > 0.01f) overlay = HeatOverlay.gold(0.6f * k);
		} else if (style == AkimboStyle.MIRROR) {
			// Binary: any positive dance value gives the fixed 0.18 blossom tint, with no fade.
			float b = PairMoves.dance(at) > 0f ? 1f : 0f;
			if (b > 0f) overlay = HeatOverlay.blossom(0.18f);
		} else if (style == AkimboStyle.DRUMROLL) {
			float h = PairTricks.crashGlow(at);
			if (h > 0.01f) {
				overlay = HeatOverlay.gold(0.7f * h);
				bright = h > 0.3f;
			}
		} else if (style == AkimboStyle.CLOCKWORK) {
			float r = PairTricks.racing(at);
			// Takes the stronger of a quadratic racing glow and the twelve flash; r = 0.5 gives
			// 0.075 and a flash of 0.5 gives 0.4, so heat is 0.4.
			float heat = Math.max(0.3f * r * r,
					0.8f * PairTricks.twelveFlash(at));
			if (heat > 0.01f) {
				overlay = HeatOverlay.time(heat);
				bright = heat > 0.3f;
			}
		}
	}

	/** Items render normal again. */
	public static void cooled() {
		hand = -1;
		overlay = -1;
		bright = false;
	}

	public static int hand() { return hand; }

	public static int overlay() { return overlay; }

	public static boolean bright() { return bright; }

	/** Tool tip position for this frame. index 0/1 = main/off. */
	public static void toolAt(int index, Vector3f p) {
		// Indexes other than 0 and 1 are ignored, so they never write past the array or set a bit.
		if (index < 0 || index > 1) return;
		TOOLS[index * 3] = p.x;
		TOOLS[index * 3 + 1] = p.y;
		TOOLS[index * 3 + 2] = p.z;
		// Marks this tip as reported; frame() only fires cues when bit 0 is set.
		seen |= 1 << index;
	}

	// --- particles ------------------------------------------------------

	private static final class Spark {
		/**
		 * Position and velocity are in the same space the quads use; velocity is per second
		 * because moveSparks scales it by dt.
		 */
		float x, y, z, vx, vy, vz;
		/**
		 * Both in seconds; a spark is removed once age reaches life.
		 */
		float age, life;
		int colour;
		/**
		 * Selects the 0.3 gravity in moveSparks instead of 4.5; burst() leaves it false, so its
		 * sparks fall fast.
		 */
		boolean floating; // light gravity
	}

	/**
	 * Persists across frames; only moveSparks (on expiry) and reset() remove entries.
	 */
	private static final List<Spark> SPARKS = new ArrayList<>();
	/**
	 * boltSeedAt is in wall-clock milliseconds; starting at 0 forces a roll on the first storm
	 * frame.
	 */
	private static long boltSeed, boltSeedAt;

	/**
	 * Consumes this frame's inputs, fires cues, advances particles and submits every non-empty
	 * batch through the collector; light is passed unchanged to every quad.
	 */
	public static void frame(class_11785 collector, int light) {
		long now = System.nanoTime();
		// dt in seconds, capped at 0.05: after a 200 ms stall sparks advance only 50 ms, and the
		// very first call advances nothing.
		float dt = lastNanos == 0 ? 0f : Math.min(0.05f, (now - lastNanos) / 1_000_000_000f);
		lastNanos = now;

		AkimboStyle s = style;
		float t = at;
		// Snapshot then clear, so the next frame needs fresh toolAt() calls before it fires cues.
		int mask = seen;
		seen = 0;
		// Switching style or time running backwards (a loop or restart) drops lastT to -1 before
		// any passed() check.
		if (s != lastStyle || t < lastT) lastT = -1f; // new performance / loop -- re-arm

		// True only when both tips were reported this frame.
		boolean pair = (mask & 3) == 3;
		float[] a = {TOOLS[0], TOOLS[1], TOOLS[2]};
		// With one tip, b copies a, so mid equals a and pair effects collapse onto the main tip.
		float[] b = pair ? new float[]{TOOLS[3], TOOLS[4], TOOLS[5]} : a.clone();
		float[] mid = new float[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2};

		// Cues and spawns require the main tip; an off tip alone never fires anything.
		if (s != null && t >= 0 && (mask & 1) != 0) {
			sounds(s, t);
			happenings(s, t, a, b, mid);
		}
		// Runs even when inactive so existing sparks finish their lives and expire.
		moveSparks(dt);
		// Stored after the checks, so the next frame's crossing window starts exactly at this t.
		lastStyle = s;
		lastT = t;
		// Nothing to draw: no active style with a main tip, and no live sparks.
		if ((s == null || t < 0 || (mask & 1) == 0) && SPARKS.isEmpty()) return;

		ShowEffects.make();
		// Insertion order fixes the order in which render types are submitted below.
		Map<class_1921, ViewQuads> batches = new LinkedHashMap<>();

		if (s == AkimboStyle.TWIN_STORM && t >= 0 && (mask & 1) != 0)
			storm(batches, t, a, b, mid, pair, light);

		// --- charge glow: a soft core on each held instrument ---
		if (t >= 0 && (mask & 1) != 0
				&& (s == AkimboStyle.TWIN_FLAME || s == AkimboStyle.ORBIT)) {
			// Same glow source the item tint uses in next() for these two styles.
			float k = s == AkimboStyle.TWIN_FLAME ? PairMoves.flame(t) : PairMoves.orbitGlow(t);
			if (k > 0.01f) {
				ViewQuads q = ShowEffects.glowing(batches, ShowEffects.SOFT);
				// Flicker between 0.6 and 1.0, one cycle about every 195 ms of wall-clock time.
				float flick = 0.8f + 0.2f * (float) Math.sin(System.currentTimeMillis() / 31.0);
				for (float[] p : pair ? new float[][] {a, b} : new float[][] {a}) {
					// Pushed 0.02 forward in z; size grows from 0.09 to 0.15 as k goes 0 to 1.
					q.quad(p[0], p[1], p[2] + 0.02f, 0.09f + 0.06f * k, 0f,
							s == AkimboStyle.TWIN_FLAME
									? ShowEffects.color(0.55f * k * flick, 1f, 0.55f, 0.15f)
									: ShowEffects.color(0.4f * k, 1f, 0.9f, 0.55f),
							0, 0, 1, 1, light);
				}
			}
		}

		// --- drumroll's crash cymbal glow ---
		if (s == AkimboStyle.DRUMROLL && t >= 0 && (mask & 1) != 0) {
			float h = PairTricks.crashGlow(t);
			if (h > 0.01f) {
				ViewQuads q = ShowEffects.glowing(batches, ShowEffects.SOFT);
				for (float[] p : pair ? new float[][] {a, b} : new float[][] {a}) {
					// Cymbal core grows from 0.1 to 0.2 with the crash glow.
					q.quad(p[0], p[1], p[2] + 0.02f, 0.1f + 0.1f * h, 0f,
							ShowEffects.color(0.5f * h, 1f, 0.85f, 0.4f), 0, 0, 1, 1, light);
				}
			}
		}

		// --- clockwork's clock face ---
		if (s == AkimboStyle.CLOCKWORK && t >= 0 && (mask & 1) != 0)
			clockFace(batches, t, light);

		// --- flying particles ---
		ViewQuads streaks = ShowEffects.glowing(batches, ShowEffects.BEAM);
		for (Spark sp : SPARKS) {
			// Fraction of life left, 1 at spawn down to 0 at expiry, passed as the mix amount for
			// the fade.
			float k = 1f - sp.age / sp.life;
			float len = 0.025f;
			// Tail points back along velocity by 0.025 s of travel; a spark moving at 2 units/s
			// draws a 0.05 streak.
			streaks.band(sp.x, sp.y, sp.z,
					sp.x - sp.vx * len, sp.y - sp.vy * len, sp.z - sp.vz * len,
					0.006f, WorldQuads.mix(sp.colour, sp.colour, 0f, k), light);
		}

		class_4587 pose = new class_4587();
		// Empty batches are skipped so no draw is submitted for them.
		for (Map.Entry<class_1921, ViewQuads> e : batches.entrySet())
			if (!e.getValue().isEmpty())
				collector.method_73483(pose, e.getKey(), e.getValue()::draw);
	}

	// --- grand clockwork: face materialisation + minute hand edge ---

	private static final float DIAL = 0.78f; // clock radius, plate-local

	/**
	 * Draws the dial only while the face strength is above 0.01, scaling every colour by it.
	 */
	private static void clockFace(Map<class_1921, ViewQuads> batches, float t, int light) {
		float out = PairTricks.clockFace(t);
		if (out <= 0.01f) return;
		float flash = PairTricks.twelveFlash(t);
		float[] c = PairTricks.clockHub();
		// Set 0.04 behind the hub so the hub cap at +0.06 sits in front of the dial.
		float z = c[2] - 0.04f;
		ViewQuads face = ShowEffects.glowing(batches, ShowEffects.SOFT);
		ViewQuads streaks = ShowEffects.glowing(batches, ShowEffects.BEAM);
		// dial glass
		face.quad(c[0], c[1], z, 0.858f, 0f,
				ShowEffects.color((0.08f + 0.2f * flash) * out, 0.4f, 0.95f, 0.95f),
				0, 0, 1, 1, light);
		// rim
		ring(streaks, c, z, DIAL, 0.004f, ShowEffects.color((0.3f + 0.4f * flash) * out, 0.55f, 1f, 0.95f), light);
		// 12 ticks (every third one bright), the 12-o'clock one flashes gold
		for (int i = 0; i < 12; i++) {
			// Ticks 0, 3, 6 and 9 start further in (0.62 instead of 0.68), so they are longer,
			// wider and brighter.
			boolean rad = i % 3 == 0;
			double a = Math.toRadians(i * 30);
			// x uses sin and y uses cos, so angle 0 points up and angles grow clockwise; i = 3
			// gives (1, 0), three o'clock.
			float sx = (float) Math.sin(a), sy = (float) Math.cos(a);
			float r0 = rad ? 0.62f : 0.68f, r1 = 0.74f;
			// The flash brightens every tick by up to 1.8 times.
			float heat = (rad ? 0.65f : 0.4f) * out * (1f + 0.8f * flash);
			// Only the 12 o'clock tick turns gold, and only while the flash is positive.
			int col = i == 0 && flash > 0
					? ShowEffects.color(heat, 1f, 0.88f, 0.55f)
					: ShowEffects.color(heat, 0.6f, 1f, 0.95f);
			streaks.band(c[0] + sx * r0, c[1] + sy * r0, z, c[0] + sx * r1, c[1] + sy * r1, z,
					rad ? 0.011f : 0.006f, col, light);
		}
		// the midnight flare -- a gold bloom + tight shockwave ring
		if (flash > 0.01f) {
			// The bloom sits 0.68 above the hub, over the 12 o'clock tick.
			face.quad(c[0], c[1] + 0.68f, z + 0.01f, 0.1f + 0.14f * flash, 0f,
					ShowEffects.color(flash, 1f, 0.9f, 0.6f), 0, 0, 1, 1, light);
			// Radius is DIAL plus 0.45 times (1 - flash): 0.78 at full flash, 1.005 at half, so
			// the ring spreads outward as the flash fades.
			ring(streaks, c, z, DIAL + 0.45f * (1f - flash),
					0.006f + 0.01f * flash, ShowEffects.color(0.6f * flash, 0.7f, 1f, 0.95f), light);
		}
		face.quad(c[0], c[1], c[2] + 0.06f, 0.045f, 0f,
				ShowEffects.color(0.7f * out, 1f, 0.85f, 0.5f), 0, 0, 1, 1, light);
	}

	private static void ring(ViewQuads q, float[] c, float z, float r, float w, int col, int light) {
		// 60 straight bands of 6 degrees each approximate the circle, using the same up-is-zero
		// clockwise angles as the ticks.
		int seg = 60;
		for (int i = 0; i < seg; i++) {
			double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
			q.band(c[0] + r * (float) Math.sin(a0), c[1] + r * (float) Math.cos(a0), z,
					c[0] + r * (float) Math.sin(a1), c[1] + r * (float) Math.cos(a1), z, w, col, light);
		}
	}

	/** A spark shed along the minute hand, flying off tangentially. */
	private static void minuteTrail(float t) {
		float[] c = PairTricks.clockHub();
		double a = Math.toRadians(PairTricks.minuteAngle(t));
		// Spawn radius is 75 to 100 percent of 0.64, so 0.48 to 0.64 along the hand.
		float r = 0.64f * (0.75f + 0.25f * RANDOM.nextFloat());
		Spark sp = new Spark();
		sp.x = c[0] + r * (float) Math.sin(a);
		sp.y = c[1] + r * (float) Math.cos(a);
		sp.z = c[2];
		// (cos a, -sin a) is perpendicular to the radius direction (sin a, cos a), so sparks leave
		// along the clockwise tangent at 0.9 units/s.
		sp.vx = (float) Math.cos(a) * 0.9f;
		sp.vy = (float) -Math.sin(a) * 0.9f;
		sp.vz = 0;
		sp.life = 0.25f + 0.15f * RANDOM.nextFloat();
		sp.colour = RANDOM.nextFloat() < 0.7f ? 0xFF9CF4EC : 0xFFE8FFFF;
		sp.floating = true;
		SPARKS.add(sp);
	}

	/** Drop all particles and re-arm the cues. */
	public static void reset() {
		// Also drops lastT to -1, so the next frame checks cues from a fresh start.
		SPARKS.clear();
		lastT = -1f;
	}

	/** Did playback time {@code at} get reached since the previous frame? */
	private static boolean passed(float t, float at) {
		// Every cue and onset burst compares against lastT, so these calls must run before frame()
		// stores the new time.
		return DragonFire.passed(lastT, t, at);
	}

	// --- per-style particle signatures ---------------------------------

	private static void happenings(AkimboStyle s, float t, float[] a, float[] b, float[] mid) {
		// Onset spawns use passed() and fire once per crossing; continuous spawns are rolled once
		// per call, so their count follows the frame count.
		switch (s) {
			case WHET -> {
				// One gold burst for each scrape offset crossed this frame.
				for (int i = 0; i < PairMoves.scrapes(); i++)
					if (passed(t, PairMoves.scrape(i)))
						burst(mid, 16, 1.6f, 0xFFFFE8A0, 0.35f);
				if (PairMoves.stroke(t) != 0 && RANDOM.nextFloat() < 0.5f)
					burst(mid, 1, 1.2f, 0xFFFFD070, 0.3f); // scythe gleam
			}
			case GUNSLINGER -> {
				// Click 0 bursts at the main tip a and click 1 at the off tip b.
				for (int i = 0; i < 2; i++)
					if (passed(t, PairMoves.click(i)))
						burst(i == 0 ? a : b, 6, 0.8f, 0xFFFFFFFF, 0.2f);
			}
			case TWIN_STORM -> {
				// 0.46 is the same offset as the drop cues in sounds().
				if (passed(t, 0.46f))
					burst(mid, 50, 2.6f, 0xFFD8F0FF, 0.45f); // lightning spark shower
			}
			case ORBIT -> {
				if (PairMoves.orbitGlow(t) > 0.05f) {
					trail(a, 0xFFFFE08A, 0.35f);  // gold
					trail(b, 0xFF9CD8FF, 0.35f);  // aqua
				}
				// 0.80 lines up with the resonate crash cue.
				if (passed(t, 0.80f))
					burst(mid, 24, 1.2f, 0xFFFFF4C0, 0.4f);
			}
			case CLAP -> {
				for (float when : PairMoves.CLANGS)
					if (passed(t, when)) {
						// Two layers at each clash: a wide, longer gold spray and a short, tight
						// white one.
						burst(mid, 34, 2.2f, 0xFFFFE8A0, 0.45f);
						burst(mid, 12, 1.4f, 0xFFFFFFFF, 0.25f);
					}
			}
			case MIRROR -> {
				if (PairMoves.dance(t) > 0 && RANDOM.nextFloat() < 0.5f)
					petal(RANDOM.nextBoolean() ? a : b);
			}
			case WINGS -> {
				for (float onset : PairMoves.BEATS)
					if (passed(t, onset)) { feathers(a); feathers(b); }
			}
			case TWIN_FLAME -> {
				float c = PairMoves.flame(t);
				// Each tip sheds an ember with chance 0.8 times c per frame; c = 0.5 gives 40
				// percent.
				if (c > 0.05f)
					for (float[] p : new float[][] {a, b})
						if (RANDOM.nextFloat() < 0.8f * c) ember(p);
				if (passed(t, 0.62f)) burst(mid, 40, 2.0f, 0xFFFFC060, 0.45f); // pyre blast
			}
			case SCISSORS -> {
				for (float when : PairTricks.SNIPS)
					if (passed(t, when)) {
						snippets(mid);
						burst(mid, 8, 1.2f, 0xFFFFF4D0, 0.25f);
					}
			}
			case BOOMERANGS -> {
				// Trails follow each tip only while it is flying.
				if (PairTricks.flying(t, true)) trail(a, 0xFFE8F4FF, 0.3f);
				if (PairTricks.flying(t, false)) trail(b, 0xFFE8F4FF, 0.3f);
				for (int i = 0; i < 2; i++)
					if (passed(t, PairTricks.caught(i)))
						burst(i == 0 ? a : b, 8, 0.9f, 0xFFFFFFFF, 0.2f);
			}
			case DRUMROLL -> {
				for (float when : PairTricks.BEATS_RIGHT)
					if (passed(t, when)) burst(a, 4, 0.7f, 0xFFFFFFFF, 0.15f);
				for (float when : PairTricks.BEATS_LEFT)
					if (passed(t, when)) burst(b, 4, 0.7f, 0xFFFFFFFF, 0.15f);
				// 0.77 is the crash offset of the drum cues; both tips bloom and glitter.
				if (passed(t, 0.77f))
					for (float[] p : new float[][] {a, b}) {
						burst(p, 22, 1.8f, 0xFFFFD86A, 0.4f);   // crash bloom
						glitter(p);
					}
			}
			case HAND_SWAP -> {
				float ta = PairTricks.toss(t, true), tb = PairTricks.toss(t, false);
				// Excludes the first and last 5 percent of each toss, so the trail does not start
				// or linger at the hand.
				if (ta > 0.05f && ta < 0.95f) trail(a, 0xFFFFE08A, 0.3f);
				if (tb > 0.05f && tb < 0.95f) trail(b, 0xFF9CD8FF, 0.3f);
				for (int i = 0; i < 2; i++)
					if (passed(t, PairTricks.swapCaught(i)))
						burst(i == 0 ? a : b, 10, 1.0f, 0xFFFFF0C0, 0.25f);
			}
			case WINDMILL -> {
				float w = PairTricks.millSpeed(t);
				// Above 0.25, the chance per frame equals the spin speed.
				if (w > 0.25f && RANDOM.nextFloat() < w)
					gust(mid, t, w);
			}
			case CLOCKWORK -> {
				float r = PairTricks.racing(t);
				// Chance 2r - 0.4: r = 0.45 gives 0.5, and from r = 0.7 on it is at least 1, so a
				// spark comes every frame.
				if (r > 0.45f && RANDOM.nextFloat() < 2f * r - 0.4f)
					minuteTrail(t);  // sparks off the racing minute hand
				if (passed(t, 0.74f)) {
					float[] c = PairTricks.clockHub();
					// 0.68 above the hub is where clockFace draws the midnight bloom.
					float[] over = {c[0], c[1] + 0.68f, c[2]};
					burst(over, 26, 1.6f, 0xFFFFE08A, 0.45f);   // midnight mechanism bloom
					burst(c, 14, 1.0f, 0xFF9CF4EC, 0.35f);      // face awakens
					glitter(over);
				}
			}
		}
	}

	private static void snippets(float[] at) {
		// 14 pieces jittered within 0.06; vertical speed is halved and lifted by 0.15, so cut bits
		// drift out and slightly up.
		for (int i = 0; i < 14; i++) {
			Spark sp = new Spark();
			sp.x = at[0] + (RANDOM.nextFloat() - 0.5f) * 0.06f;
			sp.y = at[1] + (RANDOM.nextFloat() - 0.5f) * 0.06f;
			sp.z = at[2];
			double dir = RANDOM.nextDouble() * Math.PI * 2;
			float speed = 0.25f + 0.45f * RANDOM.nextFloat();
			sp.vx = (float) Math.cos(dir) * speed;
			sp.vy = (float) Math.sin(dir) * speed * 0.5f + 0.15f;
			sp.vz = (RANDOM.nextFloat() - 0.5f) * 0.2f;
			sp.life = 0.6f + 0.5f * RANDOM.nextFloat();
			sp.colour = RANDOM.nextFloat() < 0.75f ? 0xFFFFFFFF : 0xFFFFF1D6;
			sp.floating = true;
			SPARKS.add(sp);
		}
	}

	private static void glitter(float[] at) {
		// 8 slow-rising floaters jittered within 0.08, alternating between two colours at random.
		for (int i = 0; i < 8; i++) {
			Spark sp = new Spark();
			sp.x = at[0] + (RANDOM.nextFloat() - 0.5f) * 0.08f;
			sp.y = at[1] + (RANDOM.nextFloat() - 0.5f) * 0.08f;
			sp.z = at[2];
			sp.vx = (RANDOM.nextFloat() - 0.5f) * 0.3f;
			sp.vy = 0.05f + RANDOM.nextFloat() * 0.2f;
			sp.vz = (RANDOM.nextFloat() - 0.5f) * 0.1f;
			sp.life = 0.5f + 0.4f * RANDOM.nextFloat();
			sp.colour = RANDOM.nextBoolean() ? 0xFFFFE9A0 : 0xFFFFC940;
			sp.floating = true;
			SPARKS.add(sp);
		}
	}

	/** A tangential gust puff toward the blade tips. */
	private static void gust(float[] hub, float t, float power) {
		// 45 degrees plus the mill angle plus a random multiple of 90 picks one of four diagonal
		// blade directions.
		double angle = Math.toRadians(45 + PairTricks.millAngle(t) + 90 * RANDOM.nextInt(4));
		float reach = 0.38f;
		float speed = 1.2f + 0.8f * power;
		Spark sp = new Spark();
		sp.x = hub[0] - (float) Math.sin(angle) * reach;
		// Spawned 0.38 from the hub along that direction, with the centre lowered by 0.20.
		sp.y = hub[1] - 0.20f + (float) Math.cos(angle) * reach;
		sp.z = hub[2];
		// Speed along the tangent (-cos, -sin) plus 0.3 outward along the radius (-sin, cos);
		// power 0..1 gives tangential speed 1.2..2.0.
		sp.vx = (float) (-Math.cos(angle) * speed - Math.sin(angle) * 0.3f);
		sp.vy = (float) (-Math.sin(angle) * speed + Math.cos(angle) * 0.3f);
		sp.vz = 0;
		sp.life = 0.2f + 0.15f * RANDOM.nextFloat();
		sp.colour = RANDOM.nextFloat() < 0.7f ? 0xFFF2F8FF : 0xFFD8ECFF;
		sp.floating = true;
		SPARKS.add(sp);
	}

	private static void trail(float[] at, int colour, float life) {
		Spark sp = new Spark();
		// Tiny jitter and a slow drift up, so the tip leaves a short, soft line behind it as it
		// moves.
		sp.x = at[0] + (RANDOM.nextFloat() - 0.5f) * 0.02f;
		sp.y = at[1] + (RANDOM.nextFloat() - 0.5f) * 0.02f;
		sp.z = at[2];
		sp.vx = (RANDOM.nextFloat() - 0.5f) * 0.15f;
		sp.vy = 0.05f;
		sp.vz = 0;
		sp.life = life;
		sp.colour = colour;
		sp.floating = true;
		SPARKS.add(sp);
	}

	private static void petal(float[] at) {
		Spark sp = new Spark();
		sp.x = at[0];
		sp.y = at[1];
		sp.z = at[2];
		sp.vx = (RANDOM.nextFloat() - 0.5f) * 0.4f;
		// Starts moving down at 0.1 to 0.3, then sinks further under the light gravity.
		sp.vy = -0.1f - RANDOM.nextFloat() * 0.2f;
		sp.vz = (RANDOM.nextFloat() - 0.5f) * 0.2f;
		sp.life = 0.7f + RANDOM.nextFloat() * 0.4f;
		sp.colour = RANDOM.nextBoolean() ? 0xFFFFB7D5 : 0xFFE86AA6;
		sp.floating = true;
		SPARKS.add(sp);
	}

	private static void feathers(float[] at) {
		// 10 feathers per tip, thrown in all directions in the xy plane with vertical speed scaled
		// by 0.6.
		for (int i = 0; i < 10; i++) {
			Spark sp = new Spark();
			sp.x = at[0];
			sp.y = at[1];
			sp.z = at[2];
			double dir = RANDOM.nextDouble() * Math.PI * 2;
			float speed = 0.4f + 0.6f * RANDOM.nextFloat();
			sp.vx = (float) Math.cos(dir) * speed;
			sp.vy = (float) Math.sin(dir) * speed * 0.6f;
			sp.vz = (RANDOM.nextFloat() - 0.5f) * 0.3f;
			sp.life = 0.6f + 0.5f * RANDOM.nextFloat();
			sp.colour = RANDOM.nextFloat() < 0.7f ? 0xFFFFFFFF : 0xFFE0ECFF;
			sp.floating = true;
			SPARKS.add(sp);
		}
	}

	private static void ember(float[] at) {
		Spark sp = new Spark();
		sp.x = at[0] + (RANDOM.nextFloat() - 0.5f) * 0.06f;
		sp.y = at[1] + (RANDOM.nextFloat() - 0.5f) * 0.06f;
		sp.z = at[2];
		sp.vx = (RANDOM.nextFloat() - 0.5f) * 0.2f;
		// Rises at 0.35 to 0.75, enough to outrun the 0.3 gravity within its 0.35..0.65 s life.
		sp.vy = 0.35f + RANDOM.nextFloat() * 0.4f;
		sp.vz = (RANDOM.nextFloat() - 0.5f) * 0.1f;
		sp.life = 0.35f + RANDOM.nextFloat() * 0.3f;
		sp.colour = RANDOM.nextFloat() < 0.5f ? 0xFFFFD060 : 0xFFFF7020;
		sp.floating = true;
		SPARKS.add(sp);
	}

	/** Spray of happy sparks from a point. */
	private static void burst(float[] at, int count, float speed, int colour, float lifeBase) {
		// Not floating, so these sparks arc down under 4.5 gravity.
		for (int i = 0; i < count; i++) {
			Spark sp = new Spark();
			sp.x = at[0];
			sp.y = at[1];
			sp.z = at[2];
			double cone = RANDOM.nextDouble() * Math.PI * 2;
			// Each spark gets 40 to 100 percent of speed in a random xy direction; vy is scaled by
			// 0.8 and lifted by 0.4.
			float s = speed * (0.4f + 0.6f * RANDOM.nextFloat());
			sp.vx = (float) Math.cos(cone) * s;
			sp.vy = (float) Math.sin(cone) * s * 0.8f + 0.4f;
			// (rand - 0.3) spans -0.3..0.7, so most sparks move toward +z.
			sp.vz = (RANDOM.nextFloat() - 0.3f) * s * 0.6f;
			// Life is 60 to 140 percent of lifeBase.
			sp.life = lifeBase * (0.6f + 0.8f * RANDOM.nextFloat());
			sp.colour = colour;
			SPARKS.add(sp);
		}
	}

	private static void moveSparks(float dt) {
		Iterator<Spark> it = SPARKS.iterator();
		while (it.hasNext()) {
			Spark sp = it.next();
			sp.age += dt;
			// Expired sparks are removed through the iterator before moving, so they are never
			// drawn past their life.
			if (sp.age >= sp.life) {
				it.remove();
				continue;
			}
			float gravity = sp.floating ? 0.3f : 4.5f; // floaters sink slowly
			// Velocity changes before position, so gravity already affects this step's movement.
			sp.vy -= gravity * dt;
			sp.x += sp.vx * dt;
			sp.y += sp.vy * dt;
			sp.z += sp.vz * dt;
		}
	}

	// --- thunderstorm poses --------------------------------------------

	/**
	 * The storm style's poses. The bolt shapes come from a seed that is
	 * re-rolled every 60 ms, so forks hold still briefly before jumping.
	 */
	private static void storm(Map<class_1921, ViewQuads> batches, float t,
			float[] a, float[] b, float[] mid, boolean pair, int light) {
		ViewQuads bloom = ShowEffects.glowing(batches, ShowEffects.SOFT);
		ViewQuads bolts = ShowEffects.glowing(batches, ShowEffects.BEAM);
		// the setup's light breathes along, like every other charged style
		float cloudFlick = 0.75f + 0.25f * (float) Math.sin(System.currentTimeMillis() / 23.0);
		// A new Random from the held seed replays the same sequence each frame. Shapes therefore
		// repeat for 60 ms, as long as the same branches below draw the same numbers.
		Random bolt = bolts(60L);

		// --- charge: small fork lightning dancing around the cloud ---
		float c = PairMoves.charge(t);
		if (c > 0.01f) {
			for (float[] p : pair ? new float[][] {a, b} : new float[][] {a}) {
				bloom.quad(p[0], p[1], p[2] + 0.02f, 0.08f + 0.07f * c, 0f,
						ShowEffects.color(0.55f * c * cloudFlick, 0.55f, 0.8f, 1f), 0, 0, 1, 1, light);
				// Small forks between two random points near the tip, 0.05 and 0.09 out.
				bolt(bolts, bolt, around(bolt, p, 0.05f), around(bolt, p, 0.09f),
						0.4f, 3, 0.003f, 0.8f * c, light);
			}
			// forks between the two charged points, more as the charge grows
			if (pair) {
				// Fork count steps with charge: above 0.6 gives 3, above 0.25 gives 2, otherwise
				// 1.
				int n = c > 0.6f ? 3 : c > 0.25f ? 2 : 1;
				for (int i = 0; i < n; i++)
					bolt(bolts, bolt, around(bolt, a, 0.03f), around(bolt, b, 0.03f),
							0.35f, 4, 0.004f + 0.004f * c, c, light);
			}
		}

		// --- the drop: thick white fork lightning + cloud flash ---
		float s = PairMoves.strike(t);
		if (s > 0) {
			// Three bolts from start points at mid x - 0.3, mid x and mid x + 0.3 (each jittered
			// by up to 0.1), at y 0.8 and z -1.4, all striking mid.
			for (int i = 0; i < 3; i++)
				bolt(bolts, bolt, new float[]{mid[0] - 0.3f + 0.3f * i + (bolt.nextFloat() - 0.5f) * 0.2f, 0.8f, -1.4f},
						mid.clone(), 0.3f, 5, 0.014f, s, light);
			// The flash is a screen flash -- a fullscreen sheet over the camera.
			ShowEffects.glowing(batches, ShowEffects.FLAT)
					.quad(0, 0, -0.13f, 0.5f, 0.0f,
							ShowEffects.color(0.6f * s, 0.82f, 0.9f, 1f), 0, 0, 1, 1, light);
			// Bloom at mid grows from 0.2 to 0.45 with strike strength.
			bloom.quad(mid[0], mid[1], mid[2] + 0.03f, 0.2f + 0.25f * s, 0f,
					ShowEffects.color(s, 0.9f, 0.95f, 1f), 0, 0, 1, 1, light);
		}

		// --- the arc: separate forks reach between the two charged points ---
		float w = PairMoves.arc(t);
		// The 85 percent roll comes from the seeded generator, so the choice holds for the whole
		// 60 ms take.
		if (w > 0.01f && pair && bolt.nextFloat() < 0.85f) {
			// Clones are passed so Lightning.bolt cannot change a or b in place.
			bolt(bolts, bolt, a.clone(), b.clone(), 0.25f, 5, 0.006f * w + 0.002f, w, light);
			if (bolt.nextFloat() < 0.5f)
				bolt(bolts, bolt, a.clone(), b.clone(), 0.4f, 4, 0.003f, 0.7f * w, light);
		}

		// --- deep rumble: a blue pulse on each instrument ---
		float dro = PairMoves.glow(t);
		// The pulse only runs from the drop offset 0.46 on.
		if (dro > 0.01f && t >= 0.46f)
			for (float[] p : pair ? new float[][] {a, b} : new float[][] {a}) {
				bloom.quad(p[0], p[1], p[2] + 0.02f, 0.1f + 0.05f * dro, 0f,
						ShowEffects.color(0.45f * dro * cloudFlick, 0.45f, 0.7f, 1f), 0, 0, 1, 1, light);
				if (bolt.nextFloat() < 0.5f * dro)
					bolt(bolts, bolt, around(bolt, p, 0.06f), around(bolt, p, 0.06f),
							0.4f, 3, 0.003f, 0.8f * dro, light);
			}
	}

	/** Jagged poly-line between two points: jitter each joint sideways. */
	private static void bolt(ViewQuads q, Random r, float[] from, float[] to,
			float jitter, int depth, float width, float heat, int light) {
		// the branching fork geometry comes from Lightning
		float[] points = Lightning.bolt(r, from, to, jitter, depth);
		// points holds packed xyz triples; last is the number of segments, and segment i joins
		// point i to point i + 1.
		int last = points.length / 3 - 1;
		for (int i = 0; i < last; i++) {
			int s = i * 3, e = s + 3;
			// tapering width toward the tip -- a spear, not a rope
			float taper = 1f - 0.5f * i / last;
			// Each segment draws twice: a dim blue halo 3.2 times wider, then a narrow bright core
			// over it.
			q.band(points[s], points[s + 1], points[s + 2],
					points[e], points[e + 1], points[e + 2], width * 3.2f * taper,
					ShowEffects.color(0.45f * heat, 0.45f, 0.65f, 1f), light);
			q.band(points[s], points[s + 1], points[s + 2],
					points[e], points[e + 1], points[e + 2], width * taper,
					ShowEffects.color(heat, 0.92f, 0.96f, 1f), light);
		}
	}

	private static float[] around(Random r, float[] c, float radius) {
		// Random point in the xy plane at 40 to 100 percent of radius from c, with z jittered
		// within a quarter radius either way.
		float ang = r.nextFloat() * 2 * (float) Math.PI;
		float dist = radius * (0.4f + 0.6f * r.nextFloat());
		return new float[]{c[0] + dist * (float) Math.cos(ang),
				c[1] + dist * (float) Math.sin(ang),
				c[2] + (r.nextFloat() - 0.5f) * radius * 0.5f};
	}

	/** The lightning take: one fixed seed for the whole rotation interval. */
	private static Random bolts(long intervalMs) {
		long now = System.currentTimeMillis();
		// Rolls a new seed once the interval has elapsed, so all calls within it share one seed.
		if (now - boltSeedAt >= intervalMs) {
			boltSeedAt = now;
			boltSeed = RANDOM.nextLong();
		}
		return new Random(boltSeed);
	}

	// --- sounds ----------------------------------------------------------

	/**
	 * Per-style accompaniment: each cue fires once when the playback time
	 * crosses its offset.
	 */
	private static void sounds(AkimboStyle s, float t) {
		PreiswaechterAddon addon = PreiswaechterAddon.get();
		// Without an addon instance no sounds play; lastT still advances, so skipped cues do not
		// fire later.
		if (addon == null) return;
		ShopSounds q = addon.sounds();
		switch (s) {
			case WHET -> {
				cue(q, t, 0.02f, "entity/player/attack/sweep1", 1.5f, 0.35f);       // straight blade
				for (int i = 0; i < PairMoves.scrapes(); i++) {
					// Each scrape plays 0.03 before its offset, with variants cycling 1..3 and
					// pitch alternating 1.35 and 1.45.
					cue(q, t, PairMoves.scrape(i) - 0.03f,
							"item/axe/scrape" + (1 + i % 3), 1.35f + 0.1f * (i % 2), 0.5f);
					// Even scrapes add a grindstone on the beat; i / 2 cycles its variant 1..3.
					if (i % 2 == 0)   // every other stroke -- the grindstone
						cue(q, t, PairMoves.scrape(i),
								"block/grindstone/grindstone" + (1 + (i / 2) % 3), 1.7f, 0.3f);
				}
				cue(q, t, 0.68f, "entity/player/attack/sweep4", 1.3f, 0.45f);       // scythe draw
				cue(q, t, 0.97f, "block/chain/step1", 1.6f, 0.4f);                  // grip jingle
			}
			case GUNSLINGER -> {
				cue(q, t, 0.04f, "entity/player/attack/sweep3", 1.7f, 0.3f);        // fan spin
				cue(q, t, 0.30f, "entity/player/attack/sweep5", 1.9f, 0.25f);
				cue(q, t, 0.50f, "entity/player/attack/sweep2", 2.0f, 0.25f);
				cue(q, t, PairMoves.click(0), "random/click", 1.7f, 0.6f);          // hammers
				cue(q, t, PairMoves.click(1), "random/click", 1.5f, 0.6f);
				cue(q, t, PairMoves.click(1) + 0.02f, "block/chain/step2", 1.8f, 0.35f); // twirl jingle
			}
			case TWIN_STORM -> {
				cue(q, t, 0.02f, "item/trident/riptide1", 1.5f, 0.4f);              // clouding up
				cue(q, t, 0.16f, "block/respawn_anchor/charge1", 1.6f, 0.45f);      // piercing charge
				cue(q, t, 0.28f, "block/respawn_anchor/charge2", 1.8f, 0.4f);
				cue(q, t, 0.42000002f, "ambient/weather/thunder2", 1.3f, 0.25f);    // deep rumble rolls
				cue(q, t, 0.46f, "item/trident/thunder1", 1.1f, 0.6f);              // THE DROP
				cue(q, t, 0.46f, "item/mace/smash_ground_heavy", 1.3f, 0.45f);
				cue(q, t, 0.62f, "entity/player/attack/sweep6", 1.1f, 0.45f);       // draw
				cue(q, t, 0.86f, "block/beacon/power2", 1.9f, 0.3f);                // bow
			}
			case ORBIT -> {
				cue(q, t, 0.03f, "entity/player/attack/sweep1", 1.8f, 0.3f);        // gold draw
				float[] chimes = {1.0f, 1.26f, 1.5f, 2.0f};        // rising harmonics
				for (int i = 0; i < chimes.length; i++)
					cue(q, t, 0.18f + 0.14f * i, "note/icechime", chimes[i], 0.3f);
				cue(q, t, 0.80f, "block/amethyst/resonate1", 1.6f, 0.45f);          // the crash
			}
			case CLAP -> {
				cue(q, t, 0.03f, "entity/player/attack/sweep2", 1.6f, 0.3f);
				for (float when : PairMoves.CLANGS) {   // each clash rings
					cue(q, t, when, "random/anvil_land", 1.7f, 0.25f);
					cue(q, t, when, "item/shield/block1", 1.4f, 0.5f);
				}
				cue(q, t, 0.66f, "entity/player/attack/sweep4", 1.4f, 0.35f);       // holsters
			}
			case MIRROR -> {
				float[] tones = {1.0f, 1.19f, 1.5f, 1.78f, 1.5f, 1.19f};   // bright arpeggio
				for (int i = 0; i < tones.length; i++)
					cue(q, t, 0.12f + 0.12f * i, "note/harp", tones[i], 0.3f);
				cue(q, t, 0.12f, "block/cherry_leaves/break1", 1.3f, 0.4f);         // petals fly
				cue(q, t, 0.84f, "block/amethyst/resonate1", 1.8f, 0.35f);          // unison
			}
			case WINGS -> {
				cue(q, t, 0.05f, "item/elytra/elytra_loop", 1.6f, 0.15f);           // wind under wings
				for (float onset : PairMoves.BEATS)                  // powerful beats
					cue(q, t, onset - 0.04f, "mob/phantom/flap1", 1.5f, 0.6f);
				cue(q, t, 0.95f, "entity/player/attack/sweep1", 1.4f, 0.3f);        // gust
			}
			case TWIN_FLAME -> {
				cue(q, t, 0.08f, "fire/ignite", 1.0f, 0.6f);
				cue(q, t, 0.22f, "fire/fire", 1.2f, 0.5f);                          // pyre crackles
				cue(q, t, 0.37f, "mob/blaze/breathe1", 1.4f, 0.35f);
				cue(q, t, 0.62f, "entity/player/attack/sweep6", 1.2f, 0.45f);
				cue(q, t, 0.64f, "item/trident/riptide1", 1.6f, 0.3f);              // detonation
			}
			case SCISSORS -> {
				cue(q, t, 0.03f, "entity/player/attack/sweep1", 1.7f, 0.3f);          // smooth draw
				cue(q, t, 0.20f, "block/chain/step3", 1.8f, 0.3f);                  // chain jingle
				for (int i = 0; i < PairTricks.SNIPS.length; i++) {
					float when = PairTricks.SNIPS[i];
					// For snip i the shear plays 0.01 early with pitch 1.5 + 0.2 i, the click
					// plays on the beat and book variant 1 + i plays 0.01 late.
					cue(q, t, when - 0.01f, "mob/sheep/shear", 1.5f + 0.2f * i, 0.6f);
					cue(q, t, when,         "random/click",            1.9f, 0.35f);
					cue(q, t, when + 0.01f, "item/book/open_flip" + (1 + i), 1.4f, 0.35f);
				}
				cue(q, t, 0.70f, "entity/player/attack/sweep4", 1.5f, 0.35f);        // tuck away
				cue(q, t, 0.97f, "block/chain/step1",     1.6f, 0.35f);
			}
			case BOOMERANGS -> {
				cue(q, t, 0.12f, "item/trident/throw1", 1.4f, 0.5f);                // hurl (near-sync)
				cue(q, t, 0.17f, "item/trident/throw2", 1.3f, 0.45f);
				cue(q, t, 0.19999999f, "mob/breeze/whirl", 1.5f, 0.3f);             // spinning air
				cue(q, t, 0.50f, "item/trident/return1", 1.5f, 0.45f);              // out and back
				cue(q, t, 0.60f, "item/trident/return2", 1.4f, 0.4f);
				cue(q, t, PairTricks.caught(0), "item/armor/equip_generic1", 1.3f, 0.6f); // catch claps
				cue(q, t, PairTricks.caught(1), "item/armor/equip_generic2", 1.2f, 0.6f);
			}
			case DRUMROLL -> {
				cue(q, t, PairTricks.BEATS_RIGHT[0], "note/bd",    1.0f, 0.5f);     // first beat
				for (float when : PairTricks.BEATS_RIGHT) cue(q, t, when, "note/snare", 1.0f, 0.45f);
				for (float when : PairTricks.BEATS_LEFT)  cue(q, t, when, "note/snare", 0.94f, 0.45f);
				cue(q, t, 0.66499996f, "entity/player/attack/sweep2", 1.6f, 0.3f);  // raise up
				cue(q, t, 0.77f, "note/bd",    0.8f, 0.6f);                         // THE CRASH hit
				cue(q, t, 0.77f, "note/hat",   0.6f, 0.6f);
				cue(q, t, 0.77f, "random/anvil_land", 2.0f, 0.15f);
				cue(q, t, 0.78f, "block/amethyst/resonate1", 1.4f, 0.4f);           // cymbal ring
			}
			case HAND_SWAP -> {
				cue(q, t, 0.30f, "entity/player/attack/sweep3", 1.5f, 0.35f);        // tosses
				cue(q, t, 0.33f, "entity/player/attack/sweep5", 1.7f, 0.3f);
				cue(q, t, PairTricks.swapCaught(0), "item/armor/equip_iron1", 1.4f, 0.5f);
				cue(q, t, PairTricks.swapCaught(1), "item/armor/equip_iron2", 1.3f, 0.5f);
			}
			case WINDMILL -> {
				cue(q, t, 0.05f, "random/door_open", 1.2f, 0.3f);                   // harness creak engaged
				cue(q, t, 0.25f, "mob/breeze/whirl", 1.3f, 0.3f);                   // the spin begins
				// Starts at pass 1, so the first pass is silent; sweep variants cycle 1..6.
				for (int i = 1; i < PairTricks.millPasses(); i++) {                 // every pass of the blade
					float when = PairTricks.millPass(i);
					float w = PairTricks.millSpeed(when);                           // faster spin = louder pass
					// Faster spin at that pass raises both pitch and volume; w = 1 gives pitch 1.4
					// and volume 0.45.
					cue(q, t, when, "entity/player/attack/sweep" + (1 + i % 6), 1.0f + 0.4f * w, 0.2f + 0.25f * w);
				}
				cue(q, t, 0.78f, "random/wood_click", 0.8f, 0.5f);                  // released -- a dull thud
			}
			case CLOCKWORK -> {
				cue(q, t, 0.03f, "entity/player/attack/sweep1", 1.6f, 0.25f);        // handful of gears in
				cue(q, t, 0.10f, "block/enchantment_table/enchant1", 1.4f, 0.3f);   // the swirl
				// Integer two fifths of the tick count, for example 20 ticks gives 8.
				int before = PairTricks.ticks() * 2 / 5;   // steady ticks as they wind up
				for (int i = 1; i <= before; i++)
					cue(q, t, PairTricks.tick(i), i % 2 == 1 ? "random/click" : "random/wood_click",
							i % 2 == 1 ? 2.0f : 1.6f, 0.35f);
				cue(q, t, PairTricks.tick(before), "block/grindstone/grindstone1", 1.8f, 0.25f);
				// The second grindstone lands six ticks after the first.
				cue(q, t, PairTricks.tick(before + 6), "block/grindstone/grindstone2", 2.0f, 0.3f);
				cue(q, t, 0.74f, "random/door_close", 0.7f, 0.35f);                 // the trapdoor snaps shut
				cue(q, t, 0.74f, "block/bell/bell_use01", 1.0f, 0.5f);              // the midnight strike
				float[] tones = {1.0f, 1.26f, 1.5f};   // the clock wakes -- a rising arpeggio
				for (int i = 0; i < tones.length; i++)
					cue(q, t, 0.74f + 0.03f * i, "note/bell", tones[i], 0.35f);
				cue(q, t, 0.75f, "block/amethyst/resonate1", 1.6f, 0.3f);
				cue(q, t, 0.97f, "block/chain/step1", 1.6f, 0.3f);                  // the final set of the hands
			}
		}
	}

	private static void cue(ShopSounds q, float t, float at, String key, float pitch, float volume) {
		// Plays the effect only on the frame whose window crosses at, so each cue sounds once per
		// performance or loop.
		if (passed(t, at)) q.effect(key, pitch, volume);
	}
}
