package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The master builder show: a cathedral assembles block by block, the
 * tool comes to rest on the altar, then the building trembles and
 * collapses. Times are in seconds.
 */
public final class MasterBuilder implements ArsenalShow {
	/**
	 * This instance is created before the static block below runs, so the constructor must not
	 * read BLOCKS, CUES or any other array filled there. They are still null at that point.
	 */
	public static final MasterBuilder SHOW = new MasterBuilder();

	public static final int MILLIS = 31000;
	public static final float BLUEPRINT = 0.0f, FLOOR = 1.5f, WALLS = 3.0f, ROOF = 9.5f, GLASS = 10.5f,
			ROSE = 12.4f, ALTAR = 12.9f, CARPET = 13.2f, BUILT = 14.3f, TOOL = 15.6f, RESTING = 17.2f,
			HANDOVER = 18.8f, REFORM = 19.5f, TREMBLE = 20.8f, COLLAPSE = 21.4f, GONE = 30.0f;

	// Block material kinds (BLOCKS column 3); glass uses GLASS_0 .. GLASS_0 + COLOURS - 1.
	public static final int
			FLOOR_A = 0, FLOOR_B = 1, RUG = 2, WALL = 3, BUTTRESS = 4, PILLAR = 5, CAPITAL = 6, ARCH = 7,
			ROOF_TILE = 8, TOWER = 9, SPIRE = 10, STEP = 11, ALTAR_STONE = 12, GOLD = 13, CANDLE = 14,
			GLASS_0 = 15;
	public static final int COLOURS = 8;

	// Build-up modes (BLOCKS column 4).
	public static final int RISES = 0, FLIES = 1, FALLS_IN = 2, UNROLLS = 3;

	// End facades (depth along the nave, z).
	public static final int BACK = -13; // the facade with the door
	public static final int FRONT = 21; // the facade with the rose window
	// Nave side walls stand at x = ±SIDE.
	public static final int SIDE = 8;
	public static final int WALL_TOP = 14; // height of the side walls
	// Height of the gable peaks.
	public static final int RIDGE = 22;

	public static final float ALTAR_F = 17.5f;
	public static final float ROSE_H = 11.5f, ROSE_RADIUS = 3.6f;

	/** One row per block: x, y, z, kind, mode. */
	public static final float[][] BLOCKS;
	/** Per-block flight start and duration. */
	public static final float[] SET_OFF, FLIGHT;
	/** Per-block start point of the flight. */
	public static final float[][] FROM;
	/** Per-block collapse start time. */
	public static final float[] BREAK;
	/** Per-block collapse push (x, up, z); all zero sinks in place. */
	public static final float[][] FALL;
	/**
	 * One row per side window: side, z, colour. The last row stands for
	 * the rose window.
	 */
	public static final float[][] WINDOWS;

	private static final Cue[] CUES;

	static {
		List<float[]> blocks = new ArrayList<>();
		List<float[]> windows = new ArrayList<>();

		// Floor: checkered stone, with a rug down the middle of the nave.
		for (int x = -7; x <= 7; x++) {
			for (int z = -12; z <= 20; z++) {
				blocks.add(new float[] { x, -0.5f, z, (x + z) % 2 == 0 ? FLOOR_A : FLOOR_B, 0f });
				if (Math.abs(x) <= 1 && z < 15) {
					blocks.add(new float[] { x, 0.5f, z, RUG, 3f });
				}
			}
		}

		// Side walls with glass windows in the y 3..10 band, and
		// buttresses on every fourth line.
		for (int side = -1; side <= 1; side += 2) {
			for (int z = BACK; z <= FRONT; z++) {
				// Buttress lines fall at z = -13, -9, ..., 21. Windows take the offsets 1 and 3 of
				// each group of four. Offset 2 stays solid wall.
				boolean pillar = Math.floorMod(z - BACK, 4) == 0;
				boolean window = !pillar && z > BACK + 1 && z < FRONT - 1
						&& Math.floorMod(z - BACK, 4) != 2;
				for (int y = 0; y < WALL_TOP; y++) {
					// The colour formula must stay in step with the WINDOWS row below, which
					// records the same colour index.
					int kind = window && y >= 3 && y <= 10 ? GLASS_0 + Math.floorMod(z * 3 + side, COLOURS) : WALL;
					blocks.add(new float[] { side * 8, y + 0.5f, z, kind, 1f });
				}
				if (pillar) {
					for (int i = 0; i < 10; i++) {
						blocks.add(new float[] { side * 9, i + 0.5f, z, BUTTRESS, 1f });
					}
					for (int i = 0; i < 6; i++) {
						blocks.add(new float[] { side * 10, i + 0.5f, z, BUTTRESS, 1f });
					}
				}
				// Only the first window column of each bay gets a WINDOWS row, so there is one row
				// per bay and side.
				if (window && Math.floorMod(z - BACK, 4) == 1) {
					windows.add(new float[] { side, z + 0.5f, Math.floorMod(z * 3 + side, COLOURS) });
				}
			}
		}
		// Gabled end facades: the door at the back, the rose window at
		// the front.
		for (int i = 0; i < 2; i++) { // 0 = door facade, 1 = rose facade
			int fz = i == 0 ? BACK : FRONT;
			for (int x = -7; x <= 7; x++) {
				for (int y = 0; y < RIDGE; y++) {
					// Each course above the walls narrows by one on each side. At y = 14, only |x|
					// ≥ 8 is cut, which lies outside -7..7, so the row stays full. At y = 21, only
					// x = 0 remains.
					if (y >= WALL_TOP && Math.abs(x) >= RIDGE - y) {
						continue; // beyond the gable slope
					}
					if (i == 0 && Math.abs(x) <= 1 && y <= 4) {
						continue; // the door
					}
					int kind = WALL;
					if (i == 1) { // the rose window
						float dx = x, dy = y + 0.5f - ROSE_H;
						if (Math.hypot(dx, dy) <= ROSE_RADIUS) {
							// Glass inside radius 1.2 is one fixed colour. The ring is cut by
							// angle into COLOURS equal sectors. atan2 + PI lies in 0..2π, and
							// floorMod folds the single value COLOURS at exactly 2π back to 0.
							kind = dx * dx + dy * dy < 1.2f * 1.2f ? GLASS_0 + 2 : GLASS_0
									+ Math.floorMod((int) Math.floor((Math.atan2(dy, dx) + Math.PI)
									/ (2 * Math.PI) * COLOURS), COLOURS);
						}
					}
					blocks.add(new float[] { x, y + 0.5f, fz, kind, 1f });
				}
			}
		}
		// Side 0 and colour -1 set this row apart from the side windows, which use ±1 and
		// 0..COLOURS-1.
		windows.add(new float[] { 0f, 21f, -1f }); // the rose window

		// Inner pillars with capitals, and arches between them.
		for (int side = -1; side <= 1; side += 2) {
			for (int z = -10; z <= 14; z += 4) {
				for (int y = 0; y < WALL_TOP - 3; y++) {
					blocks.add(new float[] { side * 5, y + 0.5f, z, y >= WALL_TOP - 4 ? CAPITAL : PILLAR, 1f });
				}
				if (z < 14) {
					for (int i = 1; i < 4; i++) {
						blocks.add(new float[] { side * 5, WALL_TOP - 3 + 0.5f, z + i, ARCH, 1f });
						if (i != 2) { // the lower course leaves the middle open
							blocks.add(new float[] { side * 5, WALL_TOP - 4 + 0.5f, z + i, ARCH, 1f });
						}
					}
				}
			}
		}

		// Pitched roof, one course per step up to the ridge.
		for (int step = 0; step <= RIDGE - WALL_TOP; step++) {
			for (int z = BACK - 1; z <= FRONT + 1; z++) {
				float y = WALL_TOP + step + 0.5f;
				blocks.add(new float[] { 8 - step, y, z, ROOF_TILE, 2f });
				// At the top step x = 8 - 8 = 0, so only one tile is added to avoid a duplicate
				// block on the ridge.
				if (step < RIDGE - WALL_TOP) {
					blocks.add(new float[] { -(8 - step), y, z, ROOF_TILE, 2f });
				}
			}
		}

		// Two hollow towers beside the rose facade, banded with glass,
		// topped by spires.
		for (int side = -1; side <= 1; side += 2) {
			// The tower centre line reuses RIDGE (22) as its z. Its shell spans z = 20..24.
			int cx = side * 12, cz = RIDGE;
			for (int y = 0; y < 28; y++) {
				for (int dx = -2; dx <= 2; dx++) {
					for (int dz = -2; dz <= 2; dz++) {
						if (Math.abs(dx) < 2 && Math.abs(dz) < 2) {
							continue; // hollow core
						}
						boolean edge = y % 7 == 4 && (dx == 0 || dz == 0);
						blocks.add(new float[] { cx + dx, y + 0.5f, cz + dz, edge ? GLASS_0 + 4 : TOWER, 1f });
					}
				}
			}
			// spire: tapering hollow rings, solid tip
			int[] taper = { 2, 2, 1, 1, 1, 0, 0 };
			for (int i = 0; i < taper.length; i++) {
				for (int dx = -taper[i]; dx <= taper[i]; dx++) {
					for (int dz = -taper[i]; dz <= taper[i]; dz++) {
						if (taper[i] > 0 && Math.abs(dx) < taper[i] && Math.abs(dz) < taper[i]) {
							continue;
						}
						blocks.add(new float[] { cx + dx, 28 + 0.5f + i, cz + dz, SPIRE, 1f });
					}
				}
			}
		}

		// Altar steps at z = 15..19 …
		for (int x = -3; x <= 3; x++) {
			// RIDGE - 7 .. RIDGE - 3 is z = 15..19. The second step covers z = 16..19 and |x| ≤ 2.
			for (int z = RIDGE - 7; z <= RIDGE - 3; z++) {
				blocks.add(new float[] { x, 0.5f, z, STEP, 2f });
				if (Math.abs(x) <= 2 && z >= RIDGE - 6) {
					blocks.add(new float[] { x, 1.5f, z, STEP, 2f }); // second step
				}
			}
		}
		// … the altar at z = ALTAR_F with a gold centre, and candles
		// around it.
		for (int x = -1; x <= 1; x++) {
			blocks.add(new float[] { x, 2.5f, ALTAR_F, x == 0 ? GOLD : ALTAR_STONE, 2f });
		}
		for (float[] o : new float[][] { { -2, 16 }, { 2, 16 }, { -2, 19 }, { 2, 19 } }) {
			blocks.add(new float[] { o[0], 2.5f, o[1], CANDLE, 2f });
		}

		// SET_OFF, FLIGHT, FROM, BREAK and FALL are indexed in the same order as this array.
		BLOCKS = blocks.toArray(new float[0][]);
		WINDOWS = windows.toArray(new float[0][]);

		// Build-up flights and collapse paths, seeded so every run is the same.
		Random r = new Random(4040);
		SET_OFF = new float[BLOCKS.length];
		FLIGHT = new float[BLOCKS.length];
		FROM = new float[BLOCKS.length][];
		BREAK = new float[BLOCKS.length];
		FALL = new float[BLOCKS.length][];
		for (int i = 0; i < BLOCKS.length; i++) {
			float x = BLOCKS[i][0], y = BLOCKS[i][1], z = BLOCKS[i][2];
			int kind = (int) BLOCKS[i][3], mode = (int) BLOCKS[i][4];
			float jitter = r.nextFloat();
			// outward side; blocks on the centre line pick one at random
			float dd = Math.signum(x) != 0 ? Math.signum(x) : (jitter < 0.5f ? -1 : 1);
			switch (mode) {
				case 0 -> {
					// floor rises from below, back to front
					SET_OFF[i] = 1.5f + 1.7f * (z - BACK) / (float) (FRONT - BACK) + 0.15f * jitter;
					FLIGHT[i] = 0.7f;
					FROM[i] = new float[] { x, y - 2.5f, z };
				}
				case 2 -> {
					if (kind == ROOF_TILE) {
						// roof tiles drop in from high above the sides, lowest course first
						SET_OFF[i] = 9.5f + 2.7f * (y - WALL_TOP) / (RIDGE - WALL_TOP) + 0.2f * jitter;
						FLIGHT[i] = 1.3f;
						FROM[i] = new float[] { x + dd * 18f, y + 26f, z + 6f * (jitter - 0.5f) };
					} else {
						// altar drops in from above, lowest course first
						SET_OFF[i] = 12.9f + 0.5f * y / 3f + 0.1f * jitter;
						FLIGHT[i] = 0.7f;
						FROM[i] = new float[] { x, y + 9f, z };
					}
				}
				case 3 -> {
					// rug unrolls from the altar end toward the door
					SET_OFF[i] = 13.2f + 0.6f * (FRONT - 6f - z) / 28f;
					FLIGHT[i] = 0.25f;
					FROM[i] = new float[] { x, y, z };
				}
				default -> { // walls, pillars and towers fly in
					boolean upper = kind >= GLASS_0;
					boolean endWall = z <= BACK || z >= FRONT;
					// The x bound keeps the tower glass out. Towers sit at |x| ≥ 10, beyond
					// ROSE_RADIUS + 1 = 4.6.
					if (upper && endWall && z == FRONT && Math.abs(x) <= ROSE_RADIUS + 1f) {
						// rose window fills outward from its centre
						float d = (float) Math.hypot(x, y - ROSE_H);
						SET_OFF[i] = 12.4f + 0.7f * d / ROSE_RADIUS;
					} else if (upper) {
						SET_OFF[i] = 10.5f + 2f * Ease.clamp((y - 3f) / 8f, 0, 1) + 0.3f * jitter;
					} else {
						// stone goes up bottom to top
						SET_OFF[i] = 3f + 7.5f * Math.min(1f, y / 34f) + 0.5f * jitter;
					}
					FLIGHT[i] = upper ? 0.9f : 1.1f;
					float rad = 28f + 20f * r.nextFloat(), dx, dz;
					if (endWall || Math.abs(x) > 10) { // end walls and towers: from away from the centre
						dx = x;
						dz = z - (BACK + FRONT) / 2f;
						// The floor of 0.001 avoids dividing by zero for a block at the nave
						// centre line.
						float len = (float) Math.max(0.001, Math.hypot(dx, dz));
						dx /= len;
						dz /= len;
					} else { // side walls: from their own side
						dx = dd;
						dz = 0.3f * (r.nextFloat() - 0.5f);
					}
					FROM[i] = new float[] { x + dx * rad, y + 8f + 12f * r.nextFloat(), z + dz * rad };
				}
			}
			// collapse: top first
			BREAK[i] = 21.4f + 4.5f * (1f - Math.min(1f, y / 34f)) + 0.6f * r.nextFloat();
			// && binds tighter than ||. The nave-interior rule therefore excludes only mode 2.
			// Altar pieces still sink through the kind checks, while roof tiles never do.
			boolean radial = Math.abs(x) < SIDE - 0.5f && z > BACK && z < FRONT && mode != 2
					|| mode == 0 || mode == 3 || kind == STEP || kind == ALTAR_STONE
					|| kind == GOLD || kind == CANDLE;
			if (radial) { // sink in place
				FALL[i] = new float[] { 0, 0, 0 };
			} else if (z <= BACK) { // door facade topples backwards
				FALL[i] = new float[] { 0.5f * (r.nextFloat() - 0.5f), 1, -3f - 2f * r.nextFloat() };
			} else if (z >= FRONT) { // rose facade topples forwards
				FALL[i] = new float[] { 0.5f * (r.nextFloat() - 0.5f), 1, 3f + 2f * r.nextFloat() };
			} else { // side walls fall outward
				FALL[i] = new float[] { dd * (3f + 2.5f * r.nextFloat()), 1, r.nextFloat() - 0.5f };
			}
		}

		CUES = buildCues();
	}

	private MasterBuilder() {
	}

	@Override public int millis() { return MILLIS; }

	@Override public float handover() { return HANDOVER; }

	@Override public float reform() { return REFORM; }

	@Override public float spin() { return 0.5f; }

	@Override public Cue[] cues() { return CUES; }

	/**
	 * Blueprint state: drawing-in progress and visibility.
	 */
	public static float[] blueprint(float t) {
		return new float[] { Ease.outCubic(Ease.seg(t, 0f, 2f)), Ease.window(t, 0f, 0.5f, 5.0f, 9.5f) };
	}

	/** How far block {@code i} has travelled to its rest point. */
	public static float arrived(int i, float t) {
		return Ease.seg(t, SET_OFF[i], SET_OFF[i] + FLIGHT[i]);
	}

	/**
	 * Block {@code i}'s collapse position x, y, z plus alpha, {@code t}
	 * seconds into its fall: it either sinks in place or is thrown along
	 * its FALL push.
	 */
	public static float[] fall(int i, float t) {
		float[] b = BLOCKS[i], f = FALL[i];
		// Only x and z mark a sinking block. Every thrown push has a non-zero x or z (dd is never
		// 0, and the facade z push is at least 3), so the y of 1 never counts here.
		if (f[0] == 0f && f[2] == 0f) { // sink in place and fade
			float k = Ease.inCubic(Ease.seg(t, 0f, 1.6f));
			return new float[] { b[0], b[1] - 1.6f * k, b[2], 1f - k };
		}
		// thrown: ballistic arc down to y = lift, then sink and fade
		float lift = 0.5f, g = 9f, v0 = f[1], landT = (float) ((v0 + Math.sqrt(v0 * v0 + 4 * g
				* Math.max(0f, b[1] - lift))) / (2 * g));
		// Sideways drift stops at landing, so a landed block sinks straight down instead of
		// sliding on.
		float capped = Math.min(t, landT), y;
		if (t < landT) {
			y = b[1] + v0 * t - g * t * t;
		} else {
			y = lift - 1.2f * Ease.seg(t - landT, 0.3f, 1.2f);
		}
		return new float[] { b[0] + f[0] * capped, y, b[2] + f[2] * capped,
				1f - Ease.seg(t - landT, 0.3f, 1.2f) };
	}

	/** Interior glow, 11–24.4s. */
	public static float inside(float t) {
		return Ease.window(t, 11.0f, 14.3f, 21.9f, 24.4f);
	}

	/** Light strength, 11.5–23.4s. */
	public static float light(float t) {
		return Ease.window(t, 11.5f, 14.900001f, 21.4f, 23.4f);
	}

	/** The flying tool's position: x, y, z. */
	public static float[] tool(float t) {
		float k = Ease.inOutSine(Ease.seg(t, TOOL, RESTING)), bob = 0.12f * Ease.sin(t * 2.2f);
		return new float[] { 0, Ease.mix(11.5f, 4.1f, k) + bob, Ease.mix(20f, ALTAR_F, k) };
	}

	public static float tremble(float t) {
		return 0.08f * Ease.window(t, TREMBLE, TREMBLE + 0.3f, COLLAPSE + 1f, COLLAPSE + 3f)
				* Ease.sin(t * 53);
	}

	@Override
	public ScreenFx screenFx(float t) {
		float dt = t - COLLAPSE - 1.2f;
		// The ring pulse lives only in [COLLAPSE + 1.2, COLLAPSE + 2.4), and k fades it from 1 to
		// 0.
		if (dt < 0 || dt >= 1.2f) {
			return ScreenFx.NONE;
		}
		float k = 1 - dt / 1.2f;
		// ring pulse starting 1.2s into the collapse
		return ScreenFx.ring(0.4f * k, 0.1f + 1.2f * Ease.outCubic(dt / 1.2f)).with(0.15f * k, 0f);
	}

	@Override public float shake(float t) {
		// The sum can pass 1 where the windows overlap, so it is capped.
		return Math.min(1f, 0.1f * Ease.window(t, WALLS, WALLS + 1f, 12.5f, 13.5f)
				+ 0.3f * Ease.window(t, TREMBLE, TREMBLE + 0.3f, COLLAPSE, COLLAPSE + 0.3f)
				+ 0.5f * Ease.window(t, COLLAPSE, COLLAPSE + 0.6f, 25.9f, GONE - 1.5f));
	}

	@Override public float flash(float t) {
		return Ease.flash(t, BUILT, 0.25f, 0.8f) + Ease.flash(t, RESTING, 0.2f, 0.6f);
	}

	@Override public int flashColor() { return 0xFFF0C8; }

	@Override public float veil(float t) { return 0.3f * inside(t); }

	@Override public int veilColor() { return 0x1A1008; }

	private static float note(int semis) {
		// 0.5 * 2^(semis/12). For example, 12 gives 1.0 and 6 gives about 0.707.
		return (float) (0.5 * Math.pow(2, semis / 12.0));
	}

	/**
	 * Sound cues for the whole show, sorted by time.
	 */
	private static Cue[] buildCues() {
		List<Cue> c = new ArrayList<>();
		c.add(Cue.at(0.1f, "block/bell/bell_use01", 0.5f, 0.9f)); // opening
		c.add(Cue.at(0.3f, "block/beacon/activate", 1.2f, 0.5f));
		for (int i = 0; i < 5; i++) { // floor
			c.add(Cue.at(1.5f + 0.35f * i, "step/stone" + (1 + i), 0.6f, 0.7f));
		}
		for (int i = 0; i < 26; i++) { // walls going up
			c.add(Cue.at(3f + 0.42f * i, i % 2 == 0 ? "block/deepslate_bricks/place" + (1 + i % 6)
					: "dig/stone" + (1 + i % 4), 0.6f + 0.02f * (i % 8), 0.5f));
		}
		for (int i = 0; i < 6; i++) { // roof
			c.add(Cue.at(9.5f + 0.5f * i, "block/copper/step" + (1 + i), 0.6f, 0.5f));
		}
		for (int i = 0; i < 6; i++) { // glass, rising pitch
			c.add(Cue.at(10.5f + 0.4f * i, "block/amethyst/break" + (1 + i % 4), 1.4f + 0.05f * i, 0.35f));
		}
		c.add(Cue.at(12.4f, "block/amethyst/resonate1", 1.0f, 0.6f)); // rose window
		c.add(Cue.at(13.099999f, "block/candle/ambient3", 1.0f, 0.6f));
		c.add(Cue.at(14.3f, "block/bell/bell_use01", 0.6f, 1.0f)); // building complete
		c.add(Cue.at(14.320001f, "block/bell/resonate", 0.8f, 0.6f));
		c.add(Cue.at(14.900001f, "block/bell/bell_use02", 0.75f, 0.9f));
		c.add(Cue.at(15.5f, "block/bell/bell_use01", 0.5f, 0.9f));
		// Four-bar theme: each bar a bass note under four bell and flute
		// notes, then a closing chord.
		int[][] theme = {{6, 10, 13, 18}, {3, 6, 10, 15}, {11, 15, 18, 15}, {13, 17, 20, 13}};
		float melody = 15.9f;
		for (int[] bar : theme) {
			c.add(Cue.at(melody, "note/bass", note(bar[0]), 0.7f));
			for (int i = 0; i < 4; i++) {
				c.add(Cue.at(melody + 0.28f * i, "note/bell", note(bar[i]), 0.55f));
				c.add(Cue.at(melody + 0.28f * i + 0.01f, "note/flute", note(bar[i]), 0.3f));
			}
			melody += 1.12f;
		}
		for (int semis : new int[]{6, 10, 13, 18}) { // closing chord
			c.add(Cue.at(melody, "note/bell", note(semis), 0.55f));
			c.add(Cue.at(melody + 0.01f, "note/flute", note(semis), 0.3f));
		}
		c.add(Cue.at(melody, "note/bass", note(6), 0.7f));
		c.add(Cue.at(melody + 0.02f, "block/bell/bell_use02", 0.7f, 0.7f));
		c.add(Cue.at(15.6f, "block/beacon/power1", 1.4f, 0.6f)); // tool sets off
		c.add(Cue.at(17.2f, "block/amethyst/resonate2", 1.2f, 0.7f)); // the tool comes to rest
		c.add(Cue.at(18.699999f, "block/amethyst/shimmer", 1.2f, 0.8f));
		c.add(Cue.at(20.8f, "ambient/cave/cave1", 0.5f, 0.8f)); // rumble
		c.add(Cue.at(21.0f, "dig/stone2", 0.4f, 0.8f));
		for (int i = 0; i < 12; i++) { // collapse: an explosion on every third hit
			c.add(Cue.at(21.4f + 0.4f * i, i % 3 == 0 ? "random/explode" + (1 + i % 4)
					: "dig/stone" + (1 + i % 4), 0.4f + 0.03f * i, i % 3 == 0 ? 0.6f : 0.8f));
		}
		c.add(Cue.at(21.699999f, "block/bell/bell_use02", 0.4f, 0.6f));
		c.add(Cue.at(28.0f, "block/sand/sand1", 0.6f, 0.5f)); // dust settles
		// Cues are added out of time order, for example the tool cues at 15.6s come after the
		// melody. List.sort is stable, so cues with equal times keep their insertion order.
		c.sort((x, y) -> Float.compare(x.at(), y.at()));
		return c.toArray(Cue[]::new);
	}
}
