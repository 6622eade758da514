package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.MasterBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_4608;
import net.minecraft.class_5544;
import net.minecraft.class_765;

/**
 * Summoning scene in which a building is raised block by block over a gold
 * floor plan, lit from its windows, and later breaks apart with the blocks
 * falling away.
 */
final class BuilderScene implements Summoning {
	private static final int GOLD_LINE = 0xFFFFD27A;
	private static final int WHITE = 0xFFFFFFFF;
	private static final class_2248[] GLASS = new class_2248[]{
			class_2246.field_10060, class_2246.field_10272, class_2246.field_10049, class_2246.field_10399,
			class_2246.field_10248, class_2246.field_10227, class_2246.field_10574, class_2246.field_10157};
	/** Glow colours of the glass kinds, in the order of GLASS. */
	private static final int[] GLASS_LIGHT = new int[]{
			0xFF5A8CFF, 0xFFFF5A5A, 0xFFFFE070, 0xFFB070FF,
			0xFF60E8FF, 0xFFFFA040, 0xFFFF70D8, 0xFF9CFF60};
	private class_2680[] states = new class_2680[0];
	private int[] open = new int[0];

	@Override
	public float ahead() {
		return 1F;
	}

	@Override
	public float headroom() {
		return 4F;
	}

	@Override
	public void setUp(ArsenalStage stage) {
		ShowEffects.make();
		stage.scanCells(30);
		int count = MasterBuilder.BLOCKS.length;
		states = new class_2680[count];
		Map<Long, Integer> cells = new HashMap<>();
		for (int i = 0; i < count; i++) {
			float[] b = MasterBuilder.BLOCKS[i];
			// The kind is stored as a float in slot 3 and cut to an int here; the block index
			// doubles as the seed for the hashed default.
			states[i] = state((int) b[3], i);
			// The grid cell rounds x and z but floors y, so a block resting at y 2.7 counts as
			// cell 2 while x 2.7 counts as cell 3.
			cells.put(key(Math.round(b[0]), (int) Math.floor(b[1]), Math.round(b[2])), i);
		}
		// A face is open when no full block sits next to it
		open = new int[count];
		int[][] steps = new int[][]{{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
		for (int i = 0; i < count; i++) {
			float[] b = MasterBuilder.BLOCKS[i];
			int cx = Math.round(b[0]), cy = (int) Math.floor(b[1]), cz = Math.round(b[2]);
			int mask = 0;
			for (int face = 0; face < 6; face++) {
				// The z step is subtracted, so the ahead direction runs against world z here; this
				// matches the negated ahead axis used when laying blocks, so faces 2 and 3 line up
				// with the drawn back and front.
				Integer other = cells.get(key(cx + steps[face][0], cy + steps[face][1], cz - steps[face][2]));
				// Any neighbour that is not a full block leaves the face open, so faces against
				// slabs or glass-like shapes are still drawn.
				if (other == null || !BlockMesh.of(states[other]).full) {
					mask |= 1 << face;
				}
			}
			open[i] = mask;
		}
	}

	private static long key(int x, int y, int z) {
		// Each coordinate is offset by 512 into its own 20-bit field, so values from -512 up to
		// 524,287 stay apart; for example (0, 0, 0) packs to 512 in every field. Lower than -512
		// would borrow into the next field and could collide.
		return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512);
	}

	private static class_2680 state(int id, int seed) {
		// Kinds from 15 upward cycle through the eight glass colours, so kind 23 wraps back to the
		// first glass.
		if (id >= 15) {
			return GLASS[(id - 15) % GLASS.length].method_9564();
		}
		return switch (id) {
			case 0 -> class_2246.field_10093.method_9564();
			case 1 -> class_2246.field_10346.method_9564();
			case 2 -> class_2246.field_10536.method_9564();
			case 4 -> class_2246.field_28900.method_9564();
			case 5 -> class_2246.field_10437.method_9564();
			case 6 -> class_2246.field_10552.method_9564();
			case 7 -> class_2246.field_9978.method_9564();
			case 8 -> class_2246.field_28896.method_9564();
			case 10 -> class_2246.field_27121.method_9564();
			case 11 -> class_2246.field_10153.method_9564();
			case 13 -> class_2246.field_10205.method_9564();
			case 14 -> class_2246.field_27099.method_9564()
					.method_11657(class_5544.field_27174, 3)
					.method_11657(class_5544.field_27175, true);
			case 12 -> class_2246.field_10044.method_9564();
			// Other kinds: one block, with a hashed few swapped for another
			default -> BigTextures.hashInt(seed, 7) % 9 == 0
					? class_2246.field_10416.method_9564() : class_2246.field_10056.method_9564();
		};
	}

	private static int alpha(int rgb, float a) {
		// Mixing a colour with itself keeps the RGB and only sets the alpha; a is clamped first so
		// callers may pass values above 1.
		return WorldQuads.mix(rgb, rgb, 0F, Ease.clamp(a, 0F, 1F));
	}

	/** Scene-local right/up/ahead offset to a camera-relative position, with up measured from the feet. */
	private static float[] at(ArsenalStage s, float lx, float ly, float fz) {
		// 1.62 is taken off the eye height so that up offsets are measured from the feet.
		return new float[]{
				(float) (s.eyeX - s.camX + s.rightX * lx + s.aheadX * fz),
				(float) (s.eyeY - s.camY + ly - 1.62D),
				(float) (s.eyeZ - s.camZ + s.rightZ * lx + s.aheadZ * fz)};
	}

	@Override
	public float[] tool(ArsenalStage s, float t) {
		float[] local = MasterBuilder.tool(t);
		float[] at = at(s, local[0], local[1], local[2]);
		return new float[]{at[0], at[1], at[2], 0.8F};
	}

	@Override
	public void events(ArsenalStage s, float t, float dt) {
		float q = ArsenalStage.quality();
		// 1) Every seventh block sparks (glass) or may dust (others) as it lands
		int n = MasterBuilder.BLOCKS.length;
		// Stepping by seven limits the landing effects to one block in seven.
		for (int i = 0; i < n; i += 7) {
			// A block lands when its set-off time plus its flight time has passed.
			if (Summoning.passed(s, t, MasterBuilder.SET_OFF[i] + MasterBuilder.FLIGHT[i])) {
				float[] b = MasterBuilder.BLOCKS[i];
				float[] at = at(s, b[0], b[1], b[2]);
				if (MasterBuilder.BLOCKS[i][3] >= 15F) {
					s.sparks(at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ, 3, 2F,
							WHITE, GLASS_LIGHT[(int) (b[3] - 15F) % GLASS_LIGHT.length],
							0.06F, 0F);
				} else if (s.random.nextFloat() < 0.5F * q) {
					s.dust(at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ, 1, 0.5F, 0x90C8C0B0, 0xA09888);
				}
			}
		}
		// 2) Glowing motes drift down while the light is up
		float glow = MasterBuilder.light(t);
		if (glow > 0.1F && s.random.nextFloat() < dt * 40F * q * glow) {
			float[] at = at(s, s.spread(5F),
					1F + 8F * s.random.nextFloat(),
					-6F + 24F * s.random.nextFloat());
			ArsenalStage.Bit bit = s.add(9, at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ);
			bit.vy = -0.15F;
			bit.vx = s.spread(0.1F);
			bit.look(3F, 0.08F, 0.08F, 0xC0FFF0C0, 0xFFF0C0);
		}
		// 3) A burst of gold sparks at the tool
		if (Summoning.passed(s, t, 17.2F)) {
			float[] b = MasterBuilder.tool(t);
			float[] at = at(s, b[0], b[1], b[2]);
			s.sparks(at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ, 40, 4F,
					WHITE, GOLD_LINE, 0.1F, 0.3F);
		}
		// 4) Debris rains down from above for a while
		if (t > 20.8F && t < 23.4F
				&& s.random.nextFloat() < dt * 50F * q) {
			float[] at = at(s, s.spread(7F),
					13F, -10F + 30F * s.random.nextFloat());
			ArsenalStage.Bit bit = s.add(2, at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ);
			bit.vy = -3F;
			bit.drag = 0.3F;
			bit.look(2F, 0.4F, 1.3F, 0x80C8C0B0, 0xA09888);
		}
		// 5) Dust on the ground under falling blocks
		if (t > 22.199999F && t < 29F && s.random.nextFloat() < dt * 45F * q) {
			int i = s.random.nextInt(MasterBuilder.BLOCKS.length);
			float age = t - MasterBuilder.BREAK[i];
			// Only blocks that have been falling for more than 0.3 seconds, and are not nearly
			// gone or still nearly whole, leave dust.
			if (age > 0.3F) {
				float[] f = MasterBuilder.fall(i, age);
				if (f[3] > 0.2F && f[3] < 0.99F) {
					float[] at = at(s, f[0], 0.2F, f[2]);
					s.dust(at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ, 2, 1.5F, 0xC0C8C0B0, 0xA09888);
				}
			}
		}
	}

	@Override
	public void draw(ArsenalStage s, float t) {
		blueprint(s, t);
		blocks(s, t);
		light(s, t);
		// The spinning tool with its light, for a short window of time
		if (t >= 15.6F && t < 18.8F) {
			float[] b = MasterBuilder.tool(t);
			float[] at = at(s, b[0], b[1], b[2]);
			s.item(43, s.tool, at[0], at[1], at[2], 0.8F, t * 50F, 0F, 0F, class_4608.field_21444);
			s.light(at[0], at[1], at[2], 2.2F, alpha(0xFFFFF0C8, 0.7F));
		}
	}

	// ---------------- 1) the gold blueprint on the floor ----------------
	private void blueprint(ArsenalStage s, float t) {
		float[] bp = MasterBuilder.blueprint(t);
		// With the blueprint almost invisible nothing is drawn at all.
		if (bp[1] <= 0.01F) {
			return;
		}
		float reach = bp[0];
		int line = alpha(GOLD_LINE, bp[1]);
		// Outline of the footprint, each side growing out from its middle
		float bottom = -13F;
		float top = 21F;
		float half = 8F;
		float[][] outline = new float[][]{{-half, bottom}, {half, bottom}, {half, top}, {-half, top}};
		for (int i = 0; i < 4; i++) {
			float[] a = outline[i];
			float[] b = outline[(i + 1) % 4];
			float[] mid = new float[]{(a[0] + b[0]) / 2F, (a[1] + b[1]) / 2F};
			// At reach 0 both ends sit on the middle of the side; at reach 1 the side spans its
			// full corners.
			float[] p = new float[]{Ease.mix(mid[0], a[0], reach), Ease.mix(mid[1], a[1], reach)};
			float[] q = new float[]{Ease.mix(mid[0], b[0], reach), Ease.mix(mid[1], b[1], reach)};
			s.groundBeam(at(s, p[0], 0.03F, p[1]), at(s, q[0], 0.03F, q[1]), 0.12F, line);
		}
		// Floor grid
		for (int z = -10; z <= 14; z += 4) {
			for (int x = -5; x <= 5; x += 10) {
				square(s, x, z, 0.6F * reach, line);
			}
		}
		// Three larger squares, then posts rising from the outline corners
		square(s, -12, top + 1F, 2.5F * reach, line);
		square(s, 12, top + 1F, 2.5F * reach, line);
		square(s, 0, 17.5F, 2.5F * reach, line);
		// The posts rise between 0.6 and 2.5 seconds, eased so they slow near the top.
		float rise = Ease.outCubic(Ease.seg(t, 0.6F, 2.5F));
		for (float[] o : outline) {
			s.beam(at(s, o[0], 0F, o[1]), at(s, o[0], 14F * rise, o[1]), 0.1F,
					alpha(0xFF9CD8FF, 0.7F * bp[1]));
		}
	}

	/** A square line loop in scene-local x and forward, drawn just above the ground. */
	private static void square(ArsenalStage s, float cx, float cz, float r, int rgb) {
		// Squares this small are skipped, which also hides the grid while reach is near zero.
		if (r <= 0.02F) {
			return;
		}
		float[][] pts = new float[][]{{cx - r, cz - r}, {cx + r, cz - r}, {cx + r, cz + r}, {cx - r, cz + r}};
		for (int i = 0; i < 4; i++) {
			s.groundBeam(at(s, pts[i][0], 0.03F, pts[i][1]), at(s, pts[(i + 1) % 4][0], 0.03F, pts[(i + 1) % 4][1]),
					0.08F, rgb);
		}
	}

	// ---------------- 2) blocks arriving, standing, or falling ----------------
	private void blocks(ArsenalStage s, float t) {
		ViewQuads fade = s.blocks();
		ViewQuads clip = s.clearBlocks();
		float[] r = new float[]{(float) s.rightX, 0F, (float) s.rightZ};
		float[] u = new float[]{0F, 1F, 0F};
		// Ahead is negated to match the flipped z used for open faces in setUp.
		float[] a = new float[]{(float) -s.aheadX, 0F, (float) -s.aheadZ};
		float quake = MasterBuilder.tremble(t);
		int day = class_765.method_23687(12, 15);
		for (int i = 0; i < MasterBuilder.BLOCKS.length; i++) {
			float age = MasterBuilder.arrived(i, t);
			if (age <= 0F) {
				continue;
			}
			float[] b = MasterBuilder.BLOCKS[i];
			int id = (int) b[3];
			int flight = (int) b[4];
			// Glass and kind 14 are drawn at full brightness; all other kinds get daylight.
			int light = (id < 15 && id != 14) ? day : 0xF000F0;
			BlockMesh.Shape shape = BlockMesh.of(states[i]);
			float tip = t - MasterBuilder.BREAK[i];
			float x = b[0], y = b[1], z = b[2];
			float grow = 1F;
			float spin = 0F;
			int faces = open[i];
			if (tip > 0F) {
				float[] f = MasterBuilder.fall(i, tip);
				// A falling block that has all but vanished is skipped entirely.
				if (f[3] <= 0.01F) {
					continue;
				}
				x = f[0];
				y = f[1];
				z = f[2];
				// Falling blocks shrink to 0.4 of full size as f[3] goes to zero.
				grow = 0.4F + 0.6F * f[3];
				float[] fall = MasterBuilder.FALL[i];
				// Blocks that fall straight down do not spin; the rest spin up to 1.4 seconds,
				// alternating direction by index parity.
				spin = (fall[0] == 0F && fall[2] == 0F) ? 0F
						: Math.min(tip, 1.4F) * ((i % 2 == 0) ? 160F : -160F);
				// Neighbours may be moving too, so closed faces can no longer be trusted.
				faces = 0b111111; // all faces drawn while falling
			} else if (age < 1F) {
				float e = Ease.outCubic(age);
				float[] f = MasterBuilder.FROM[i];
				faces = 0b111111; // all faces drawn while arriving
				if (flight == 3) {
					// Flight kind 3 grows in place, kind 0 rises from below, and all others are
					// thrown along an arc.
					grow = age;
				} else if (flight == 0) {
					y = Ease.mix(f[1], b[1], e);
					grow = Math.min(1F, 0.5F + age);
				} else {
					// Thrown along an arc, spinning as it comes
					float arc = 3F + 0.08F * (float) Math.hypot(b[0] - f[0], b[2] - f[2]);
					x = Ease.mix(f[0], b[0], e);
					y = Ease.mix(f[1], b[1], e) + arc * (float) Math.sin(Math.PI * e);
					z = Ease.mix(f[2], b[2], e);
					spin = (1F - e) * 420F;
				}
			} else {
				// Only standing blocks tremble; arriving and falling ones follow their own paths.
				x += quake;
			}
			// Slight lift for blocks that grow or rise in place
			if (flight == 0 || flight == 3) {
				y += 0.05F;
			}
			float[] at = at(s, x, y, z);
			if (spin != 0F) {
				BlockMesh.lay(fade, clip, shape, at[0], at[1], at[2],
						grow, 31F * i + spin, spin * 0.6F, spin * 0.3F, 0xFFFFFF, 1F, light);
			} else {
				// The corner is moved back by half a block along each axis so the block stays
				// centred on its position.
				float half = grow / 2F;
				BlockMesh.lay(fade, clip, shape, faces,
						at[0] - (r[0] + u[0] + a[0]) * half,
						at[1] - (r[1] + u[1] + a[1]) * half,
						at[2] - (r[2] + u[2] + a[2]) * half,
						scale(r, grow), scale(u, grow), scale(a, grow),
						0xFFFFFF, 1F, light);
			}
		}
	}

	private static float[] scale(float[] v, float k) {
		return new float[]{v[0] * k, v[1] * k, v[2] * k};
	}

	// ---------------- 3) window light ----------------
	private void light(ArsenalStage s, float t) {
		float glow = MasterBuilder.light(t);
		if (glow <= 0.01F) {
			return;
		}
		// Flicker stays between 0.7 and 1.0, applied only to the wide beams.
		float flicker = 0.85F + 0.15F * Ease.sin(t * 0.8F);
		// Light beams from the windows
		for (float[] w : MasterBuilder.WINDOWS) {
			// A negative glass kind marks the central window.
			if (w[2] < 0F) {
				// A window without a glass kind: one broad beam down the middle
				float[] top = at(s, 0F, 11.5F, 20.4F);
				float[] low = at(s, 0F, 2.6F, 17.5F);
				s.beam(top, low, 2.6F, alpha(0xFFFFE8B0, 0.35F * glow * flicker));
				s.beam(top, low, 0.9F, alpha(WHITE, 0.4F * glow));
			} else {
				float side = w[0];
				// The glass kind indexes the glow colour directly here, with no offset of 15.
				int flame = GLASS_LIGHT[(int) w[2] % GLASS_LIGHT.length];
				// From high on the side down to a pool of light on the floor
				float[] top = at(s, side * 7.6F, 7F, w[1]);
				float[] low = at(s, side * 1.5F, 0.1F, w[1] + 2.5F);
				s.beam(top, low, 1.1F, alpha(flame, 0.38F * glow * flicker));
				s.beam(top, low, 0.35F, alpha(flame, 0.3F * glow));
				float[] pool = at(s, side * 1.8F, 0.04F, w[1] + 2.2F);
				WorldQuads.ground(s.glowing(ShowEffects.SOFT), pool[0], pool[1], pool[2],
						1.6F, alpha(flame, 0.4F * glow));
			}
		}
		// Four flickering lamps for a while
		if (t > 13.5F && t < 22.9F) {
			float[][] lamps = new float[][]{
					{-2F, 16F}, {2F, 16F},
					{-2F, 19F}, {2F, 19F}};
			for (float[] lamp : lamps) {
				float[] at = at(s, lamp[0], 2.8F, lamp[1]);
				float pulse = 0.85F + 0.15F * Ease.sin(t * 9F + lamp[0] * 3F + lamp[1]);
				s.light(at[0], at[1], at[2], 1.4F * pulse, alpha(0xFFFFC060, 0.6F));
			}
		}
	}
}
