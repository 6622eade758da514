/*
 * A timed scene, driven by a stage and a time t, builds a nether floor, lava pools, rising basalt
 * columns and a sky dome, walks a bone dragon model across them, and finally shows the tool
 * floating at the dragon's mouth. setUp scans the ground cells, builds one LavaCells per
 * BoneDragon.POOLS entry and clears known. Each draw poses the dragon and stores its mouth, chest
 * and feet in camera-relative coordinates. events, tool and yours read those arrays, and the mouth
 * is used only while known is true, so they depend on the latest dragon() call.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.BoneDragon;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_630;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

final class BoneScene implements Summoning
{
	/**
	 * ARGB colours, with alpha in the top byte.
	 */
	private static final int EMBER = 0xFFFF7A20, SOUL = 0xFF50E8FF, WHITE = 0xFFFFFFFF;
	private static final class_2960 NETHERRACK = Blocks3D.tex("netherrack"),
		BASALT_TOP = Blocks3D.tex("basalt_top"), BASALT_SIDE = Blocks3D.tex("basalt_side"),
		BLACKSTONE = Blocks3D.tex("blackstone"), MAGMA = Blocks3D.tex("magma"),
		SOUL_SOIL = Blocks3D.tex("soul_soil");

	/**
	 * Body pivot offsets in model units; place() translates by their negatives before the
	 * model-space flip.
	 */
	private static final float BODY_Y = 2.5F, BODY_Z = -0.5F;

	/**
	 * Created lazily in setUp and reused by every later run; setUp only replaces it while it is
	 * null.
	 */
	private BoneDragonModel model;

	/**
	 * Index i matches BoneDragon.POOLS.get(i) and BoneDragon.pool(i, t).
	 */
	private final List<LavaCells> lakes = new ArrayList<>();
	/**
	 * Sky dome radius in blocks, clamped to 60..170 in setUp; billboard sizes scale by dome / 170.
	 */
	private float dome = 170F;

	/**
	 * Camera-relative points (world minus camX/camY/camZ) written by dragon(), which is why events
	 * adds the camera position back.
	 */
	private final float[] mouth = new float[3], chest = new float[3];
	/**
	 * True only after dragon() has computed mouth and chest for the current appearance; cleared
	 * when the dragon is absent and on setUp.
	 */
	private boolean known;

	/**
	 * Camera-relative sole positions in legChains order (left front, right front, left hind, right
	 * hind), with the same sink as the drawn body.
	 */
	private final float[][] feet = new float[4][3];

	public float ahead() {
		return 1F;
	}

	public float headroom() {
		return 8F;
	}

	public void setUp(ArsenalStage s) {
		BoneTextures.make();
		BigTextures.make();
		ShowEffects.make();
		s.scanCells(64);
		lakes.clear();
		for (int i = 0; i < BoneDragon.POOLS.size(); i++) {
			float[] pd = BoneDragon.POOLS.get(i);
			// Pool radius is the listed radius times 1.15, and the seed i * 13 + 5 gives each pool
			// its own fixed layout.
			lakes.add(LavaCells.pool(s, s.x(pd[0], pd[1]), s.z(pd[0], pd[1]), pd[2] * 1.15F, i * 13 + 5));
		}
		// The client value is scaled by 16 * 0.82 and clamped, so a value of 8 gives 104.96 and
		// anything from 13 upward is capped at 170.
		dome = Math.max(60F, Math.min(170F, class_310.method_1551().field_1690.method_38521() * 16 * 0.82F));
		if (model == null) model = new BoneDragonModel(class_310.method_1551().method_31974()
			.method_32072(class_5602.field_27562));
		known = false;
	}

	private static int alpha(int c, float alpha) {
		return WorldQuads.mix(c, c, 0F, alpha);
	}

	/**
	 * Before the mouth is known, the tool is placed 14 ahead and 4 up at size 1.6; afterwards it
	 * sits at the mouth at 2.6, the full size yours() grows to.
	 */
	public float[] tool(ArsenalStage s, float t) {
		if (!known) {
			float[] f = s.view(0F, 4F, 14F);
			return new float[] { f[0], f[1], f[2], 1.6F };
		}
		return new float[] { mouth[0], mouth[1], mouth[2], 2.6F };
	}

	public void events(ArsenalStage s, float t, float dt) {
		float q = ArsenalStage.quality();
		float hu = BoneDragon.hell(t);

		// The chance per frame is dt * 90 * q, which reaches 1 at about 60 frames per second with
		// q = 1, so roughly one fragment spawns per frame. Spawns land within min(hu, 28) of the
		// centre.
		if (hu > 1F && s.random.nextFloat() < dt * 90F * q) {
			double a = s.random.nextDouble() * Math.PI * 2D;
			float rr = s.random.nextFloat() * Math.min(hu, 28F);
			float ox = (float) Math.sin(a) * rr, oz = (float) Math.cos(a) * rr;
			// 70% are type 12 pieces falling from 8..18 above midY; the rest are type 9 embers
			// rising from near the floor.
			boolean coal = s.random.nextFloat() < 0.7F;
			var b = s.add(coal ? 12 : 9, s.x(ox, oz),
				s.midY + (coal ? 8F + s.random.nextFloat() * 10F : s.random.nextFloat() * 3F),
				s.z(ox, oz));
			b.vx = s.spread(0.6F);
			b.vz = s.spread(0.6F);
			b.vy = coal ? -1.2F - s.random.nextFloat() : 1F + s.random.nextFloat() * 2F;
			b.spin = s.spread(2F);
			if (coal) b.look(6F + s.random.nextFloat() * 3F, 0.16F, 0.12F, 0xFFB8B0A8, 0x60605858);
			else b.look(2F + s.random.nextFloat() * 2F, 0.18F, 0.06F, EMBER, 0x00FF7A20);
		}

		for (int ci = 0; ci < BoneDragon.COLUMNS.size(); ci++) {
			float[] c = BoneDragon.COLUMNS.get(ci);
			// When a column's time c[4] is crossed, debris and dust burst from the ground cell at
			// its base, sized by its width c[2].
			if (Summoning.passed(s, t, c[4])) {
				double px = s.x(c[0], c[1]), pz = s.z(c[0], c[1]), py = s.cellAt(px, pz);
				s.debris(px, py, pz, 3, class_2246.field_22091.method_9564(), 6F, 0.6F, c[2]);
				s.dust(px, py, pz, 3, c[2], 0xC0404048, 0x40302830);
			}
		}

		for (int i = 0; i < lakes.size(); i++) {
			// Pools under 0.3 growth emit nothing, even though pools() draws them from 0.01.
			if (BoneDragon.pool(i, t) < 0.3F) continue;
			LavaCells lk = lakes.get(i);
			if (s.random.nextFloat() < dt * 7F * q) {
				float[] p = lk.somewhere(s.random);
				if (p != null) {
					s.sparks(p[0], p[1] + 0.1, p[2], 5, 2.5F, 0xFFFFE080, EMBER, 0.12F, 1F);
					var sp = s.add(0, p[0], p[1] + 0.25, p[2]);
					sp.vy = 1.2F;
					sp.look(0.5F, 0.35F, 0.7F, 0xFFFFD070, 0x00FF4010);
				}
			}
			if (s.random.nextFloat() < dt * 0.5F) {
				float[] p = lk.somewhere(s.random);
				// s.many(14) is re-evaluated on every loop test.
				if (p != null) for (int j = 0; j < s.many(14); j++) {
					var d = s.add(3, p[0], p[1] + 0.2, p[2]);
					d.vx = s.spread(1.6F);
					d.vz = s.spread(1.6F);
					d.vy = 4F + s.random.nextFloat() * 4F;
					d.gravity = -16F;
					d.look(1F + s.random.nextFloat() * 0.4F, 0.3F, 0.2F, 0xFFFFC040, EMBER);
				}
			}
			if (s.random.nextFloat() < dt * 2F * q) {
				float[] p = lk.somewhere(s.random);
				if (p != null) {
					var fl = s.add(2, p[0], p[1] + 0.4, p[2]);
					fl.vy = 0.8F;
					fl.look(2.5F, 0.6F, 2.2F, 0x30FF8040, 0x00402010);
				}
			}
		}
		// Everything below is tied to the dragon's body and ends when it leaves.
		if (!BoneDragon.present(t)) return;

		for (int i = 0; i < BoneDragon.STEPS_AT.length; i++) {
			if (Summoning.passed(s, t, BoneDragon.STEPS_AT[i])) {
				// Step times cycle through the four feet with i % 4. The ground height is sampled
				// again at the foot's world x/z instead of reusing the stored y.
				float[] f = feet[i % 4];
				double sx = f[0] + s.camX, sz = f[2] + s.camZ, sy = s.groundAt(class_310.method_1551().field_1687, sx, sz);
				s.dust(sx, sy, sz, 6, 2.5F, 0xC0605050, 0x40403838);
				s.shockwave(sx, sy, sz, 7F, 0.6F, 0xFFFF8040);
				s.debris(sx, sy, sz, 4, class_2246.field_10515.method_9564(), 6F, 0.8F, 1.5F);
				s.sparks(sx, sy + 0.3, sz, 20, 5F, 0xFFFFD080, EMBER, 0.2F, 0.6F);
			}
		}

		float bu = BoneDragon.breath(t);
		// Count per frame is dt * 170 * bu * q rounded down, plus a coin flip. For example, dt =
		// 0.016, bu = 1 and q = 1 gives 2 plus 0 or 1.
		if (bu > 0.05F && known) {
			int n = (int) (dt * 170F * bu * q) + (s.random.nextFloat() < 0.5F ? 1 : 0);
			for (int i = 0; i < n; i++) {
				var d = s.add(0, mouth[0] + s.camX, mouth[1] + s.camY, mouth[2] + s.camZ);
				float w = 22F + s.random.nextFloat() * 10F;
				d.vx = s.spread(3F);
				d.vy = w;
				d.vz = s.spread(3F);
				d.drag = 0.6F;
				d.look(1.4F + s.random.nextFloat() * 0.6F, 1F, 5F, 0xFFA0F8FF, 0x002080FF);
			}
		}

		// At 24.3 both front feet (indices 0 and 1) slam down, and a 34-wide shockwave spreads
		// from under the chest at midY.
		if (Summoning.passed(s, t, 24.3F)) {
			for (int i = 0; i < 2; i++) {
				float[] f = feet[i];
				double sx = f[0] + s.camX, sz = f[2] + s.camZ, sy = s.groundAt(class_310.method_1551().field_1687, sx, sz);
				s.blast(sx, sy + 0.5, sz, 0.8F, 0xFFFFE0A0, EMBER);
				s.debris(sx, sy, sz, 14, class_2246.field_10515.method_9564(), 11F, 1.2F, 2F);
				s.dust(sx, sy, sz, 14, 4F, 0xC0605050, 0x40403838);
			}
			s.shockwave(chest[0] + s.camX, s.midY, chest[2] + s.camZ, 34F, 1.2F, EMBER);
		}

		// Soul motes circle the mouth from 26.3 to 28.4, covering the window where yours() shows
		// the tool.
		if (t >= 26.300001F && t < 28.4F && s.random.nextFloat() < dt * 50F * q) {
			var d = s.add(9, mouth[0] + s.camX + s.spread(1.2F), mouth[1] + s.camY + s.spread(0.8F), mouth[2] + s.camZ + s.spread(1.2F));
			d.vy = 1.5F;
			d.look(1F, 0.3F, 0.1F, SOUL, WHITE);
		}

		// Each of the three times breaks the body up further: a large burst under the chest, a
		// smaller one at the mouth and one at each foot, all made of the same block state.
		for (float ft : new float[] { 29.4F, 30.1F, 30.9F }) if (Summoning.passed(s, t, ft)) {
			class_2680 ash = class_2246.field_10166.method_9564();
			double cx = chest[0] + s.camX, cy = chest[1] + s.camY, cz = chest[2] + s.camZ;
			s.debris(cx, cy - 3D, cz, 22, ash, 11F, 2.4F, 7F);
			s.debris(mouth[0] + s.camX, mouth[1] + s.camY, mouth[2] + s.camZ, 8, ash, 7F, 1.6F, 2F);
			for (float[] f : feet) s.debris(f[0] + s.camX, f[1] + s.camY + 1D, f[2] + s.camZ, 4, ash, 6F, 1.4F, 1.5F);
			s.sparks(cx, cy, cz, 140, 13F, SOUL, 0xFF2050FF, 0.3F, 0.4F);
			s.blast(cx, cy, cz, 0.7F, 0xFFC0FFFF, 0xFF2060FF);
			s.dust(cx, cy - 6D, cz, 16, 8F, 0xC0807868, 0x40504840);
		}
	}

	/**
	 * Order matters: yours() must run after dragon() so it uses this frame's mouth and known.
	 */
	public void draw(ArsenalStage s, float t) {
		sky(s, t);
		ground(s, t);
		pools(s, t);
		columns(s, t);
		dragon(s, t);
		yours(s, t);
	}

	private void sky(ArsenalStage s, float t) {
		// k fades the whole sky in and out, and it is skipped below 0.01.
		float k = Ease.window(t, 0.2F, 4.5F, 30.7F, 33.5F);
		if (k <= 0.01F) return;
		ViewQuads sl = s.backdrop(ShowEffects.FLAT);
		// A grid of 25 by 11 vertices. Elevation runs from -0.25 to 1.6 radians, so the dome dips
		// slightly below the horizon and almost closes overhead.
		int rings = 24, segs = 10;
		float ka = 0.95F * k;
		float[][] g = new float[(segs + 1) * (rings + 1)][];
		for (int y = 0; y <= segs; y++) {
			float el = -0.25F + 1.85F * y / segs;
			for (int x = 0; x <= rings; x++) {
				double az = x * 2D * Math.PI / rings;
				float c = (float) Math.cos(el), px = c * (float) Math.sin(az), py = (float) Math.sin(el),
					pz = c * (float) Math.cos(az);
				// up grows from 0 at the horizon to 1 once sin(el) reaches 0.625. Red and green
				// fall with height, and the noise sliding with t makes them shimmer.
				float up = Math.max(0F, Math.min(1F, py * 1.6F)),
					n = 0.5F + 0.5F * BigTextures.noise(x * 0.7F + t * 0.05F, y * 0.9F);
				g[y * (rings + 1) + x] = new float[] { px * dome, py * dome, pz * dome,
					(0.42F - 0.34F * up) * (0.75F + 0.35F * n), (0.09F - 0.07F * up) * (0.8F + 0.3F * n),
					0.03F + 0.02F * up };
			}
		}
		// Each cell joins vertices (x, y), (x+1, y), (x+1, y+1) and (x, y+1); the seam column x =
		// rings repeats azimuth 0 with its own noise sample.
		for (int y = 0; y < segs; y++) for (int x = 0; x < rings; x++) {
			float[] a = g[y * (rings + 1) + x], b = g[y * (rings + 1) + x + 1],
				c = g[(y + 1) * (rings + 1) + x + 1], d = g[(y + 1) * (rings + 1) + x];
			sl.corners(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2],
				ShowEffects.color(ka, Math.min(1F, a[3]), Math.min(1F, a[4]), Math.min(1F, a[5])),
				ShowEffects.color(ka, Math.min(1F, b[3]), Math.min(1F, b[4]), Math.min(1F, b[5])),
				ShowEffects.color(ka, Math.min(1F, c[3]), Math.min(1F, c[4]), Math.min(1F, c[5])),
				ShowEffects.color(ka, Math.min(1F, d[3]), Math.min(1F, d[4]), Math.min(1F, d[5])), 0xF000F0);
		}

		var st = s.backdrop(BigTextures.NEBULA);
		// The fixed seed replays the same 16 clouds every frame, and only the t * 0.006 term makes
		// them drift.
		var rs = new Random(13);
		for (int i = 0; i < 16; i++) {
			double az = rs.nextDouble() * Math.PI * 2D + t * 0.006D;
			float el = 0.04F + rs.nextFloat() * 0.3F, rr = dome * 0.86F,
				px = (float) (Math.sin(az) * Math.cos(el)),
				py = (float) Math.sin(el), pz = (float) (Math.cos(az) * Math.cos(el));
			WorldQuads.billboard(st, px * rr, py * rr, pz * rr, (30F + rs.nextFloat() * 30F) * dome / 170F,
				rs.nextFloat() * 6F, s.right, s.up, alpha(i % 2 == 0 ? 0xFF501008 : 0xFF200808, 0.75F * k));
		}
	}

	private void ground(ArsenalStage s, float t) {
		float hu = BoneDragon.hell(t);
		if (hu <= 0.5F) return;
		var netherrack = s.solid(NETHERRACK);
		var top = s.solid(BASALT_TOP);
		var blackstone = s.solid(BLACKSTONE);
		var soul = s.solid(SOUL_SOIL);
		var magma = s.glowing(MAGMA);
		// seg cycles 0, 1, 2 four times a second and picks one third of the magma texture height,
		// from flw to fhw, as its frame.
		int seg = (int) (t * 4F) % 3; float flw = seg / 3F, fhw = (seg + 1) / 3F;
		// light is 1 at the spreading edge and falls to 0 by 2.5 cells inside. For example, hu =
		// 10 and dd = 9 gives 0.6, which tints that cell orange.
		s.cells(hu, (ix, iz, bx, by, bz, dd) -> {
			float ha = BigTextures.noise(ix * 0.12F, iz * 0.12F),
				hb = BigTextures.noise(ix * 0.31F + 40F, iz * 0.31F + 17F),
				ah = 0.82F + 0.18F * (((ix * 73856093) ^ (iz * 19349663)) & 255) / 255F;
			float light = Math.max(0F, 1F - (hu - dd) / 2.5F);
			(ha > 0.66F ? top : ha < 0.24F ? blackstone : hb > 0.8F ? soul : netherrack)
				.plane(bx, by + 0.014F, bz, 0.5F, 0, 0, 0, 0, -0.5F,
					ShowEffects.color(1F, ah + 0.40F * light, ah - 0.10F * light, ah - 0.20F * light), 0xF000F0);
			// Magma follows the thin contour where this noise is within 0.014 of 0.5, and only
			// more than 4 cells from the centre.
			if (Math.abs(BigTextures.noise(ix * 0.09F + 7F, iz * 0.09F + 3F) - 0.5F) < 0.014F && dd > 4F)
				magma.plane(bx, by + 0.03F, bz, 0.5F, 0, 0, 0, 0, -0.5F, 0F, flw, 1F, fhw, alpha(WHITE, 0.95F), 0xF000F0);
		});
		float[] p = s.view(0F, 0.1F, 0F);
		WorldQuads.ground(s.glowing(ShowEffects.CIRCLE), p[0], p[1], p[2], hu * 1.1F, alpha(EMBER, 0.7F));
	}

	private void pools(ArsenalStage s, float t) {
		for (int i = 0; i < lakes.size(); i++) {
			float u = BoneDragon.pool(i, t);
			if (u <= 0.01F) continue;
			lakes.get(i).draw(s, u, t, 1F);
			float[] pd = BoneDragon.POOLS.get(i);
			float[] b = s.view(pd[0], 0.8F, pd[1]);
			// The i * 2 phase keeps the pools from pulsing in step.
			float pulse = 0.28F + 0.10F * Ease.sin(t * 1.7F + i * 2);
			s.light(b[0], b[1], b[2], pd[2] * 2.4F * u, alpha(EMBER, pulse));
		}
	}

	private void columns(ArsenalStage s, float t) {
		var side = s.solid(BASALT_SIDE);
		var top = s.solid(BASALT_TOP);
		for (int i = 0; i < BoneDragon.COLUMNS.size(); i++) {
			float cu = BoneDragon.column(i, t);
			if (cu <= 0.01F) continue;
			float[] c = BoneDragon.COLUMNS.get(i);
			// gy is the ground height relative to midY. The box keeps its full height c[3] and
			// only slides up: its top sits at gy + h, so at cu = 0 it is fully buried and at cu =
			// 1 its base rests on the ground.
			float gy = (float) (s.cellAt(s.x(c[0], c[1]), s.z(c[0], c[1])) - s.midY);
			float h = c[3] * cu;
			float[] far = s.view(c[0], gy + h - c[3] / 2F, c[1]);
			Blocks3D.box(top, side, top, far[0], far[1], far[2], s.axes(0, 0, 0),
				c[2] / 2F, c[3] / 2F, c[2] / 2F, 0xFFD0C8D0, 1F);
		}
	}

	// Converts a heading relative to the camera into a world yaw in degrees.
	private static float turn(ArsenalStage s, float deg) {
		double r = Math.toRadians(deg);
		return (float) Math.toDegrees(Math.atan2(-(Math.sin(r) * s.rightX + Math.cos(r) * s.aheadX),
			-(Math.sin(r) * s.rightZ + Math.cos(r) * s.aheadZ)));
	}

	private void dragon(ArsenalStage s, float t) {
		if (!BoneDragon.present(t)) {
			known = false;
			return;
		}
		// Slots used below: 0 and 1 position, 2 heading, 3 walk, 4 rear, 5 bow, 6 jaw, 7 grew.
		float[] d = new float[8];
		BoneDragon.dragon(t, d);
		var st = new BoneDragonModel.State();
		st.field_53313 = t * 0.12F + 0.35F * d[4];
		st.field_53320 = 0F;
		st.field_53328 = t * 20F;
		st.field_61820 = 0xF000F0;
		st.field_61821 = 0;
		st.walk = d[3];
		// Striding is 1 until t = 20 and then falls linearly to 0 by t = 20.5.
		st.striding = t < 20F ? 1F : Math.max(0F, 1F - (t - 20F) * 2F);
		st.rear = d[4];
		st.bow = d[5] - 0.6F * d[4];
		st.jaw = d[6];

		float yaw = turn(s, d[2]);
		// Pushes 26 yaw values, oldest first, sampled from t - 1.25 to t. Each one includes a sway
		// that lags 0.05 per step and is scaled by striding.
		for (int i = 25; i >= 0; i--) {
			float sx = 7F * Ease.sin((t - i * 0.05F) * 2.4F) * st.striding;
			st.field_53321.method_61483(0D, -(yaw + sx));
		}
		// The model must be posed before the leg chains are read, so the soles reflect this frame.
		model.method_23621(st);

		float grew = d[7];
		float grow = 4.6F;
		var m = new class_4587();
		float[] ap = s.view(d[0], 0F, d[1]);
		float pitch = 28F * d[4] - 6F * d[5];
		place(m, ap, yaw, pitch, grow);
		// Soles are measured in the unsunk pose. low becomes the lowest sole y, and drop then
		// lifts or lowers the body so that sole meets the ground.
		float low = Float.MAX_VALUE;
		var lc = legChains();
		float[][] sole = { { 0F, 0.25F, -0.25F }, { 0F, 0.25F, -0.25F },
			{ 0F, 0.375F, -0.5F }, { 0F, 0.375F, -0.5F } };
		for (int i = 0; i < 4; i++) {
			m.method_22903();
			for (var cp : lc[i]) cp.method_22703(m);
			var ps = m.method_23760().method_23761().transformPosition(
				new Vector3f(sole[i][0], sole[i][1], sole[i][2]));
			m.method_22909();
			feet[i][0] = ps.x;
			feet[i][1] = ps.y;
			feet[i][2] = ps.z;
			low = Math.min(low, ps.y);
		}
		double floor = s.groundAt(class_310.method_1551().field_1687, ap[0] + s.camX, ap[2] + s.camZ);
		float drop = (float) (floor - s.camY) - low;
		if (d[5] > 0.01F) {
			// bisect the deepest bow that keeps the mouth above the ground
			float limit = (float) (floor - s.camY) + 2.4F;
			// Eight halvings of 0..1.8 narrow the bow to within about 0.007. The result is then
			// scaled by d[5], so a partial bow stays proportionally shallower than the ground
			// limit.
			float lo = 0F, hi = 1.8F;
			for (int i = 0; i < 8; i++) {
				float mid = (lo + hi) / 2F;
				st.bow = mid;
				model.method_23621(st);
				if (mouthY(s, drop, ap, yaw, pitch, grow) > limit) lo = mid;
				else hi = mid;
			}
			st.bow = (lo + hi) / 2F * d[5];
			model.method_23621(st);
		}
		// Sinking grows with grew squared. For example, grew = 0.5 lowers the body 3.5 below drop,
		// and full growth lowers it 14.
		float sink = drop - 14F * grew * grew;
		class_4587 pose = s.pose;
		pose.method_22903();
		pose.method_46416(0F, sink, 0F);
		place(pose, ap, yaw, pitch - 18F * grew, grow);
		// Feet follow the same sink so footstep and collapse effects stay under the drawn body.
		for (float[] f : feet) f[1] += sink;
		// Each chain is applied inside its own push and pop, so the pose afterwards is back to the
		// placed model root.
		pose.method_22903();
		for (var c : model.headChain()) c.method_22703(pose);
		var mp = pose.method_23760().method_23761().transformPosition(new Vector3f(0F, 0.4375F, -1.1875F));
		var ep = pose.method_23760().method_23761().transformPosition(new Vector3f(0F, -0.25F, -0.75F));
		pose.method_22909();
		pose.method_22903();
		for (var c : model.bodyChain()) c.method_22703(pose);
		var cp = pose.method_23760().method_23761().transformPosition(new Vector3f(0F, 0.75F, 0.5F));
		pose.method_22909();
		mouth[0] = mp.x;
		mouth[1] = mp.y;
		mouth[2] = mp.z;
		chest[0] = cp.x;
		chest[1] = cp.y;
		chest[2] = cp.z;
		known = true;
		// The model is drawn only until grew reaches 0.98, while the lights below fade with 1 -
		// grew.
		if (grew < 0.98F) {
			BoneDragonModel dm = model;
			s.collector.method_73483(pose, class_12249.method_75994(BoneTextures.skin), (e, v) -> {
				class_4587 ms = new class_4587();
				// The submitted entry's matrices are copied into a fresh stack for the render
				// call.
				ms.method_23760().method_23761().set(e.method_23761());
				ms.method_23760().method_23762().set(e.method_23762());
				dm.method_62100(ms, v, class_765.method_23687(10, 15), class_4608.field_21444, -1);
			});
			s.collector.method_73483(pose, class_12249.method_76014(BoneTextures.eyes), (e, v) -> {
				class_4587 ms = new class_4587();
				ms.method_23760().method_23761().set(e.method_23761());
				ms.method_23760().method_23762().set(e.method_23762());
				dm.method_62100(ms, v, 0xF000F0, class_4608.field_21444, -1);
			});
		}
		pose.method_22909();
		float fade = 1F - grew;
		float glow = 0.7F + 0.3F * Math.abs(Ease.sin(t * 3.2F));
		s.light(cp.x, cp.y, cp.z, 6F * grow / 3.2F, alpha(EMBER, 0.55F * glow * fade));
		s.light(cp.x, cp.y, cp.z, 3F * grow / 3.2F, alpha(0xFFFFE0A0, 0.6F * glow * fade));
		s.light(ep.x, ep.y, ep.z, 3.2F, alpha(SOUL, 0.7F * fade));
		// A jaw-driven glow, where the jaw value exceeds breath, is dimmed to 0.35, while breath
		// itself shines at 0.8.
		float br = Math.max(BoneDragon.breath(t), d[6]);
		if (br > 0.05F)
			s.light(mp.x, mp.y, mp.z, 4F + 4F * br, alpha(SOUL, (d[6] > BoneDragon.breath(t) ? 0.35F : 0.8F) * br));
	}

	/**
	 * Both dragon() and mouthY() use this same sequence, so the bisection measures the same pose
	 * that is later drawn. The order is translate, yaw, pitch, uniform scale, pivot offsets, then
	 * the axis flip.
	 */
	private static void place(class_4587 st, float[] ap, float yaw, float pitch, float grow) {
		st.method_46416(ap[0], ap[1], ap[2]);
		st.method_22907(class_7833.field_40716.rotationDegrees(yaw));
		st.method_22907(class_7833.field_40714.rotationDegrees(pitch));
		st.method_22905(grow, grow, grow);
		st.method_46416(0F, -BODY_Y, -BODY_Z);
		st.method_46416(0F, 0F, 1F);
		// flip into model space
		st.method_22905(-1F, -1F, 1F);
		st.method_46416(0.0f, -1.501F, 0.0f);
	}

	/**
	 * Each chain runs root, body, leg, leg tip, foot, and the array order matches the feet indices
	 * used by events.
	 */
	private class_630[][] legChains() {
		class_630 root = model.method_63512(), body = root.method_32086("body");
		String[] names = { "left_front", "right_front", "left_hind", "right_hind" };
		class_630[][] ps = new class_630[4][];
		for (int i = 0; i < 4; i++) {
			String side = names[i].startsWith("left") ? "left" : "right",
					p = names[i].endsWith("front") ? "front" : "hind";
			class_630 leg = body.method_32086(side + "_" + p + "_leg"),
					lower = leg.method_32086(side + "_" + p + "_leg_tip"),
					foot = lower.method_32086(side + "_" + p + "_foot");
			ps[i] = new class_630[] { root, body, leg, lower, foot };
		}
		return ps;
	}

	/**
	 * Rebuilds the pose on a fresh stack, starting from s.pose's matrix plus drop but without
	 * sink, and returns the world-relative y of the mouth point that dragon() records.
	 */
	private float mouthY(ArsenalStage s, float drop, float[] ap, float yaw, float pitch, float grow) {
		class_4587 st = new class_4587();
		st.method_23760().method_23761().set(s.pose.method_23760().method_23761());
		st.method_46416(0F, drop, 0F);
		place(st, ap, yaw, pitch, grow);
		for (var c : model.headChain()) c.method_22703(st);
		return st.method_23760().method_23761().transformPosition(new Vector3f(0F, 0.4375F, -1.1875F)).y;
	}

	private void yours(ArsenalStage s, float t) {
		// The window matches the soul motes in events and needs a known mouth.
		if (t < 26.4F || t >= 28.4F || !known) return;
		// Over 0.6 the item grows with overshoot, then holds at scale 2.6 while spinning 120
		// degrees per second.
		float k = Ease.outBack(Ease.seg(t, 26.4F, 27.0F), 1.5F);
		float ang = s.facing() + t * 120F;
		s.item(10, s.tool, mouth[0], mouth[1], mouth[2], 2.6F * k, ang, 0F, -45F,
			ArsenalGlow.overlay(s.material, 0.6F));
		s.light(mouth[0], mouth[1], mouth[2], 2.6F * k, alpha(SOUL, 0.6F));
		// Eight runes sit 45 degrees apart on a 1.3 radius, orbit at 2 radians per second and bob
		// with an offset of one per rune.
		if (s.enchanted) for (int i = 0; i < 8; i++) {
			double ea = i * Math.PI / 4D + t * 2F;
			s.glow(ShowEffects.RUNES[(i * 3 + 1) % ShowEffects.RUNES.length],
				mouth[0] + (float) Math.cos(ea) * 1.3F, mouth[1] + 0.3F * Ease.sin(t * 3F + i),
				mouth[2] + (float) Math.sin(ea) * 1.3F, 0.2F, 0F, alpha(0xFFD0A0FF, 0.9F));
		}
	}
}
