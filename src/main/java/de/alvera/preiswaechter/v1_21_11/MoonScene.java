package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.MoonCut;

import java.util.Random;

import net.minecraft.class_310;

import org.joml.Vector3f;

/**
 * The moon show: a dusk dome with clouds and meteors, a moon that is cut in two and breaks
 * apart, an aura at the player's feet, floating stones, petals and speed lines.
 */
final class MoonScene implements Summoning {
	private static final int AURA_LIGHT = 0xFFA8E0FF;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int MOON_GLOW = 0xFFFF6A30;
	private static final float MOON_AT = 0.58F;

	private float dome = 170;
	private final float[][] cracks = new float[11][];  // angle, length
	private final float[][] clouds = new float[9][];   // yaw, pitch, w, h
	{
		// The fixed seed gives the same crack and cloud layout on every show. Changing the seed,
		// or the order or number of draws, reshuffles both arrays.
		Random r = new Random(3131L);
		for (int i = 0; i < cracks.length; i++)
			cracks[i] = new float[] {(float) (i * Math.PI * 2 / cracks.length + r.nextFloat() * 0.4),
					2.5F + r.nextFloat() * 4.0F};
		for (int i = 0; i < clouds.length; i++)
			clouds[i] = new float[] {-80.0F + r.nextFloat() * 160.0F, 3.0F + r.nextFloat() * 11.0F,
					22.0F + r.nextFloat() * 30.0F, 1.2F + r.nextFloat() * 1.6F};
	}

	@Override
	public float ahead() {
		return 1F;
	}

	@Override
	public float headroom() {
		return 4F;
	}

	@Override
	public void setUp(ArsenalStage st) {
		BigTextures.make();
		ShowEffects.make();
		st.scanCells(12);
		// the dome sits inside 82% of the render distance, between 60 and 170 blocks
		dome = Math.max(60, Math.min(170, class_310.method_1551().field_1690.method_38521() * 16 * .82F));
	}

	private static int alpha(int c, float v) {
		return WorldQuads.mix(c, c, 0, v);
	}

	/** Holds the tool at the stage's hand position. */
	@Override
	public float[] tool(ArsenalStage st, float l) {
		Vector3f h = st.hand();
		return new float[] {h.x, h.y, h.z, 1F};
	}

	/** Sky direction → camera-local. Elevation in degrees, azimuth 0 straight ahead. */
	private static float[] way(float az, float el) {
		double y = Math.toRadians(az), e = Math.toRadians(el);
		return new float[] {(float) (Math.sin(y) * Math.cos(e)), (float) Math.sin(e), (float) (Math.cos(y) * Math.cos(e))};
	}

	/** Camera-local → world space (yaw only; the dome belongs to the horizon, not to the camera's pitch). */
	private static float[] world(ArsenalStage st, float[] l) {
		// Only the yaw basis is applied and l[1] passes straight through, so looking up or down
		// never tilts the dome, the sun or the moon.
		return new float[] {(float) (st.rightX * l[0] + st.aheadX * l[2]), l[1],
				(float) (st.rightZ * l[0] + st.aheadZ * l[2])};
	}

	/** Where the player's eyes are, as an offset from the stage's camera position. */
	private static float[] eye(ArsenalStage st) {
		return new float[] {(float) (st.eyeX - st.camX), (float) (st.eyeY - st.camY), (float) (st.eyeZ - st.camZ)};
	}

	/** A point on the sky: local direction and distance, measured from the eye. */
	private static float[] inSky(ArsenalStage st, float[] localDir, float dist) {
		float[] e = eye(st), w = world(st, localDir);
		return new float[] {e[0] + w[0] * dist, e[1] + w[1] * dist, e[2] + w[2] * dist};
	}

	/** Right and up unit vectors for billboarding toward the eye, from a sky direction. */
	private static float[][] facing(ArsenalStage st, float az, float el) {
		double y = Math.toRadians(az), e = Math.toRadians(el);
		// The right and up vectors here are perpendicular to way(az, el), so quads built from them
		// face back along the sky direction toward the eye.
		float[] right = world(st, new float[] {(float) Math.cos(y), 0, (float) -Math.sin(y)});
		float[] up = world(st, new float[] {(float) (-Math.sin(y) * Math.sin(e)), (float) Math.cos(e),
				(float) (-Math.cos(y) * Math.sin(e))});
		return new float[][] {right, up};
	}

	@Override
	public void events(ArsenalStage st, float l, float dt) {
		float quality = ArsenalStage.quality();
		float[] ey = eye(st);
		// Eye height is 1.62 above the feet, so this moves the origin of the bursts and motes down
		// to the ground.
		ey[1] -= 1.62F;

		// a burst where each meteor ends
		double ox = ey[0] + st.camX, oy = ey[1] + st.camY, oz = ey[2] + st.camZ;
		float far = dome * 0.78F;
		for (MoonCut.Meteor m : MoonCut.METEORS)
			if (Summoning.passed(st, l, m.at() + 1.4F)) {
				// The end elevation is clamped to 0 so a burst is never placed below the horizon.
				float[] g = inSky(st, way(m.az1(), Math.max(0, m.el1())), far * 0.85F);
				st.add(4, g[0] + st.camX, g[1] + st.camY, g[2] + st.camZ)
						.look(1.2F, far * 0.03F, far * 0.09F, 0xFFFFC080, 0xFF6A30);
			}
		if (Summoning.passed(st, l, 13.5F)) {
			st.shockwave(ox, oy, oz, 9, .8F, AURA_LIGHT);
			st.sparks(ox, oy + 0.3, oz, 50, 6, WHITE, AURA_LIGHT, 0.12F, 0.6F);
		}

		// aura motes rise around the feet while the aura is on and time is not frozen
		float rise = MoonCut.aura(l) * (1 - MoonCut.frozen(l));
		// This is a per-frame chance, so the spawn rate scales with dt. At 60 fps with full
		// quality and rise = 1 the chance is 45 / 60 = 0.75. Anything above 1 is capped at one
		// mote per frame.
		if (rise > 0.05F && st.random.nextFloat() < dt * 45F * quality * rise) {
			double y = st.random.nextDouble() * Math.PI * 2;
			float rr = 1.6F + st.random.nextFloat() * 1.6F;
			ArsenalStage.Bit mote = st.add(9, ox + Math.sin(y) * rr, oy + 0.2, oz + Math.cos(y) * rr);
			mote.vy = 2 + st.random.nextFloat() * 3;
			mote.look(1, 0.12F, 0.04F, WHITE, 0xA8E0FF);
		}

		float[] mc = moonCentre(st, l);
		double mx = mc[0] + st.camX, my = mc[1] + st.camY, mz = mc[2] + st.camZ;
		float mr = moonRadius(l);
		float[] eyF = eye(st);
		// The burst and flash sit at the midpoint between the eye and the moon, so they read as
		// near the moon without being placed out at the dome.
		double lx = (eyF[0] + mc[0]) / 2 + st.camX, ly = (eyF[1] + mc[1]) / 2 + st.camY, lz = (eyF[2] + mc[2]) / 2 + st.camZ;
		float lr = mr / 2;
		// a flash halfway between the eye and the moon as the cut lands
		if (Summoning.passed(st, l, 24.4F)) st.add(4, lx, ly, lz)
				.look(0.5F, lr * 0.3F, lr * 1.2F, WHITE, 0xA8E0FF);
		// sparks crumble off a random half along the seam while the halves part
		if (l >= 24.4F && l < 27.0F && st.random.nextFloat() < dt * 50F * quality) {
			float[][] sf = moonFrame(st, l);
			// halfAt uses the live split, so the sparks follow whichever half is currently moving
			// away.
			float[] hlf = halfAt(sf, st.random.nextBoolean() ? 1 : -1, MoonCut.split(l));
			double e0 = Math.toRadians(34);
			float co = st.random.nextFloat() * 2 - 1;
			// The point is taken along the 34° seam diameter: co in [-1, 1] scales the unit seam
			// direction.
			float[] cp = onMoon(sf, hlf, (float) Math.cos(e0) * co, (float) Math.sin(e0) * co, hlf[3]);
			st.sparks(cp[0] + st.camX, cp[1] + st.camY, cp[2] + st.camZ, 3, mr * 0.12F,
					0xFFFFE0A0, 0xFFFF5020, mr * 0.025F, -0.6F);
		}
		// the moon bursts
		if (Summoning.passed(st, l, 27F)) {
			st.add(5, lx, ly, lz).look(1.4F, lr * 0.5F, lr * 2.6F, 0xFFFFE0B0, 0xFF6A30);
			st.add(5, lx, ly, lz).look(1.9F, lr * 0.3F, lr * 1.8F, 0xFFFFF4E0, 0xA8E0FF);
			st.sparks(mx, my, mz, 160, mr * 1.4F, 0xFFFFF0C0, MOON_GLOW, mr * 0.06F, 0F);
			st.shockwave(ox, oy, oz, 45, 1.6F, 0xFFFFD8B0);
		}
		// a small burst at each stone's cell
		if (Summoning.passed(st, l, 28.1F)) for (MoonCut.Stone rs : MoonCut.STONES) {
			double sx1 = st.x(rs.s(), rs.f()), sz1 = st.z(rs.s(), rs.f());
			st.sparks(sx1, st.cellAt(sx1, sz1) + 0.2, sz1, 6, 2F, 0xFFE0F4FF, AURA_LIGHT, 0.06F, 0.4F);
		}

		// embers drifting down through the view after the burst
		float reign = Ease.window(l, 27.6F, 28.5F, 33, 38);
		if (reign > 0.01F && st.random.nextFloat() < dt * 70F * quality * reign) {
			float ry = (st.random.nextFloat() * 2 - 1) * 40, rp = (st.random.nextFloat() * 2 - 1) * 40;
			float[] rr = st.view(ry, 18 + st.random.nextFloat() * 20, rp);
			ArsenalStage.Bit ru = st.add(9, rr[0] + st.camX, rr[1] + st.camY, rr[2] + st.camZ);
			ru.vy = -1.2F - st.random.nextFloat();
			ru.vx = -0.8F;
			ru.look(9, 0.22F, 0.1F, 0xFFFFC070, 0xFF5020);
		}
	}

	@Override
	public void draw(ArsenalStage st, float l) {
		sky(st, l);
		clouds(st, l);
		meteors(st, l);
		moon(st, l);
		cut(st, l);
		aura(st, l);
		stones(st, l);
		petals(st, l);
		speedLines(st, l);
	}

	private void sky(ArsenalStage st, float l) {
		float lift = MoonCut.sunset(l);
		if (lift <= 0.01F) return;
		float night = MoonCut.night(l);
		float frozen = MoonCut.frozen(l);

		// the dome as rings of quads, coloured by elevation
		ViewQuads sky = st.backdrop(ShowEffects.FLAT);
		int azSeg = 24, elSeg = 10;
		for (int j = 0; j < elSeg; j++) {
			// Ten rings run from -12° up to 90°, each 10.2° tall. The band below the horizon hides
			// the dome's edge when seen from slightly above.
			float e0 = -12 + 102.0F * j / elSeg, e1 = -12 + 102.0F * (j + 1) / elSeg;
			int c0 = skyColour(e0, night, frozen, 0.95F * lift), c1 = skyColour(e1, night, frozen, 0.95F * lift);
			for (int i = 0; i < azSeg; i++) {
				float y0 = 360.0F * i / azSeg, y1 = 360.0F * (i + 1) / azSeg;
				float[] v0 = inSky(st, way(y0, e0), dome), v1 = inSky(st, way(y1, e0), dome);
				float[] v2 = inSky(st, way(y1, e1), dome), v3 = inSky(st, way(y0, e1), dome);
				// 0xF000F0 is the packed full-bright light value, so the sky ignores world
				// lighting. The same value is used on every quad here.
				sky.corners(v0[0], v0[1], v0[2], v1[0], v1[1], v1[2], v2[0], v2[1], v2[2], v3[0], v3[1], v3[2],
						c0, c0, c1, c1, 0xF000F0);
			}
		}

		// the sun sinks until 27s, dimming with the night and the frozen time
		float sEl = 6 - 10.0F * Ease.seg(l, 0, 27);
		float[] sun = inSky(st, way(38, sEl), dome * 0.85F);
		float setting = lift * (1 - night) * (1 - 0.7F * frozen);
		WorldQuads.billboard(st.backdropGlow(BigTextures.SUN), sun[0], sun[1], sun[2], dome * 0.075F, 0, st.right, st.up, alpha(0xFFFFE0B0, setting));
		WorldQuads.billboard(st.backdropGlow(ShowEffects.SOFT), sun[0], sun[1], sun[2], dome * 0.24F, 0, st.right, st.up, alpha(0xFFFF9050, 0.6F * setting));

		// stars fade in with the night, twinkling
		if (night > 0.01F) {
			// The generator is reseeded on each call, so the stars keep the same positions from
			// frame to frame. Every star draws three values in a fixed order: azimuth, elevation,
			// then size. Adding a draw would move every star.
			Random r = new Random(55L);
			for (int i = 0; i < 140; i++) {
				float[] s = inSky(st, way(r.nextFloat() * 360, 4 + r.nextFloat() * 80), dome * 0.95F);
				float twinkle = 0.6F + 0.4F * Ease.sin(l * 3 + i);
				WorldQuads.billboard(st.backdropGlow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
						s[0], s[1], s[2], dome * (0.004F + 0.004F * r.nextFloat()), 0, st.right, st.up, alpha(WHITE, night * lift * twinkle));
			}
		}
	}

	// the piecewise-linear gradient: elevation degrees in, colour out
	private static int skyColour(float e, float night, float frozen, float lift) {
		// below the horizon → horizon → zenith
		float[][] ramp = {{-12, .90F, .45F, .25F}, {0, 1, .72F, .32F}, {8, 1, .50F, .36F},
				{25, .88F, .32F, .48F}, {50, .42F, .22F, .55F}, {90, .16F, .11F, .32F}};
		float r = 0, g = 0, b = 0;
		for (int i = 0; i < ramp.length - 1; i++)
			if (e <= ramp[i + 1][0] || i == ramp.length - 2) {
				float t = Ease.clamp((e - ramp[i][0]) / (ramp[i + 1][0] - ramp[i][0]), 0, 1);
				r = Ease.mix(ramp[i][1], ramp[i + 1][1], t);
				g = Ease.mix(ramp[i][2], ramp[i + 1][2], t);
				b = Ease.mix(ramp[i][3], ramp[i + 1][3], t);
				break;
			}
		// night turns the sky to a blue that darkens with elevation
		float blue = Ease.clamp(e / 70, 0, 1);
		r = Ease.mix(r, Ease.mix(0.10F, 0.015F, blue), night);
		g = Ease.mix(g, Ease.mix(0.14F, 0.025F, blue), night);
		b = Ease.mix(b, Ease.mix(0.32F, 0.07F, blue), night);
		// frozen time drains the colour toward grey
		float grey = 0.3F * r + 0.55F * g + 0.15F * b;
		r = Ease.mix(r, grey, 0.9F * frozen);
		g = Ease.mix(g, grey, 0.9F * frozen);
		b = Ease.mix(b, grey * 1.05F, 0.9F * frozen);
		return ShowEffects.color(lift, r, g, b);
	}

	// clouds as two-sided sky-facing quads with the soft texture
	private void clouds(ArsenalStage st, float l) {
		float lift = MoonCut.sunset(l);
		if (lift <= 0.01F) return;
		float night = MoonCut.night(l);
		float frozen = MoonCut.frozen(l);
		float dist = dome * 0.80F;
		float slide = MoonCut.free(l) * 0.25F; // slow drift
		ViewQuads cl = st.shaded(ShowEffects.SOFT);
		for (float[] c : clouds) {
			float yaw = c[0] - slide, pitch = c[1];
			float[] p = inSky(st, way(yaw, pitch), dist);
			float[][] fr = facing(st, yaw, pitch);
			// The half width comes from half the angular size. For example, a 30° wide cloud at
			// dist 136 has tan(15°) * 136 ≈ 36.4 blocks of half width.
			float hw = (float) Math.tan(Math.toRadians(c[2] / 2)) * dist; // angular size → world size
			float hh = (float) Math.tan(Math.toRadians(c[3] / 2)) * dist;
			int colour = ShowEffects.color(lift * 0.75F,
					Ease.mix(Ease.mix(1F, 0.20F, night), 0.6F, frozen),
					Ease.mix(Ease.mix(0.62F, 0.24F, night), 0.6F, frozen),
					Ease.mix(Ease.mix(0.70F, 0.42F, night), 0.62F, frozen));
			// The up axis is flipped for the second pass, which reverses the winding so the cloud
			// is visible from both sides.
			for (int face = -1; face <= 1; face += 2)
				cl.plane(p[0], p[1], p[2], fr[0][0] * hw, fr[0][1] * hw, fr[0][2] * hw,
						fr[1][0] * hh * face, fr[1][1] * hh * face, fr[1][2] * hh * face, colour, 0xF000F0);
		}
	}

	private void meteors(ArsenalStage st, float l) {
		float dist = dome * 0.85F;
		for (MoonCut.Meteor m : MoonCut.METEORS) {
			float seg = Ease.seg(l, m.at(), m.at() + 1.4F);
			if (seg <= 0 || seg >= 1) continue;
			// The tail lags the head by 0.18 of the flight and is pinned at the start point during
			// the first 18%.
			float seg0 = Math.max(0, seg - 0.18F); // the streak trails its own head
			float[] head = inSky(st, way(Ease.mix(m.az0(), m.az1(), seg), Ease.mix(m.el0(), m.el1(), seg)), dist);
			float[] tail = inSky(st, way(Ease.mix(m.az0(), m.az1(), seg0), Ease.mix(m.el0(), m.el1(), seg0)), dist);
			// a wide dim beam and a thin bright one for the trail, a glow for the head
			st.beam(tail, head, dist * 0.006F, alpha(0xFFFF9050, 0.7F));
			st.beam(tail, head, dist * 0.0022F, alpha(0xFFFFF0D0, 0.95F));
			st.glow(ShowEffects.SOFT, head[0], head[1], head[2], dist * 0.020F, 0, alpha(0xFFFFE0B0, 0.9F));
		}
	}

	private float[] moonCentre(ArsenalStage st, float l) {
		return inSky(st, way(MoonCut.moonAz(l), MoonCut.moonEl(l)), dome * MOON_AT);
	}

	// angular size to world radius at the moon's distance
	private float moonRadius(float l) {
		// moonSize acts as the angular radius, and it is scaled at the same 0.58 dome distance
		// used by moonCentre so radius and position agree.
		return (float) Math.tan(Math.toRadians(MoonCut.moonSize(l))) * dome * MOON_AT;
	}

	/** The moon's centre, radius, facing axes and the same axes tilted by 34°. */
	private float[][] moonFrame(ArsenalStage st, float l) {
		float az = MoonCut.moonAz(l), el = MoonCut.moonEl(l);
		float[] p = moonCentre(st, l);
		float[][] fr = facing(st, az, el);
		float[] right = fr[0], up = fr[1];
		double t = Math.toRadians(34);
		float cs = (float) Math.cos(t), sn = (float) Math.sin(t);
		float[] tr = {right[0] * cs + up[0] * sn, right[1] * cs + up[1] * sn, right[2] * cs + up[2] * sn};
		float[] tu = {-right[0] * sn + up[0] * cs, -right[1] * sn + up[1] * cs, -right[2] * sn + up[2] * cs};
		// The frame layout is {centre, {radius}, right, up, tiltedRight, tiltedUp}. halfAt, onMoon
		// and moon() index into it by these positions.
		return new float[][] {p, {moonRadius(l)}, right, up, tr, tu};
	}

	/** Centre of one half, pushed out along the tilted axes by the split, plus its roll angle. */
	private static float[] halfAt(float[][] fr, int half, float split) {
		float r = fr[1][0];
		float[] p = fr[0], tr = fr[4], tu = fr[5];
		// Each half moves 0.55 r along the tilted up axis and 0.32 r along the tilted right axis.
		// The sign of half sends the two halves in opposite directions. At split = 1 the offset is
		// about 0.64 r from the centre.
		float a = split * 0.55F * r * half, b = split * 0.32F * r * half;
		return new float[] {p[0] + tu[0] * a + tr[0] * b, p[1] + tu[1] * a + tr[1] * b,
				p[2] + tu[2] * a + tr[2] * b, (float) Math.toRadians(9) * split * half};
	}

	/** A disc-unit point (u,v — unit radius) around a half's centre, rolled in the disc plane, in sky space. */
	private static float[] onMoon(float[][] fr, float[] half, float u, float v, float roll) {
		float r = fr[1][0];
		float cs = (float) Math.cos(roll), sn = (float) Math.sin(roll);
		float a = (u * cs - v * sn) * r, b = (u * sn + v * cs) * r;
		float[] right = fr[2], up = fr[3];
		return new float[] {half[0] + right[0] * a + up[0] * b, half[1] + right[1] * a + up[1] * b,
				half[2] + right[2] * a + up[2] * b};
	}

	private void moon(ArsenalStage st, float l) {
		float lift = MoonCut.sunset(l);
		// -2 lets the moon set with a small margin before drawing stops, so its upper edge does
		// not pop out at the horizon.
		if (lift <= 0.01F || MoonCut.moonEl(l) + MoonCut.moonSize(l) < -2) return; // fully down
		float[][] fr = moonFrame(st, l);
		float[] p = fr[0];
		float r = fr[1][0];
		// frozen time drains the moon's colour too
		float grey = 0.9F * MoonCut.frozen(l);
		int colour = ShowEffects.color(lift, Ease.mix(1, 0.78F, grey), Ease.mix(1, 0.74F, grey), Ease.mix(1, 0.74F, grey));
		double tilt = Math.toRadians(34);

		// Up to 27 s the moon is drawn as two halves, and this branch returns early. After 27 s
		// only the fragments and the flash are drawn.
		if (l < 27) {
			// a breathing halo around the whole moon
			float breathe = 0.88F + 0.12F * Ease.sin(MoonCut.free(l) * 2);
			st.skyGlow(ShowEffects.SOFT, p[0], p[1], p[2], r * 1.6F, 0, alpha(0xFFFF5A28, 0.55F * lift * breathe * (1 - grey)), dome);
			st.skyGlow(ShowEffects.SOFT, p[0], p[1], p[2], r * 3.2F, 0, alpha(MOON_GLOW, 0.30F * lift * breathe * (1 - grey)), dome);

			// two half discs, fan-filled, parting along the tilted axis
			float split = MoonCut.split(l);
			float appear = Math.min(1, Ease.seg(l, 24.4F, 24.8F) * 1.2F);
			ViewQuads disc = st.shaded(BigTextures.MOON);
			for (int half = -1; half <= 1; half += 2) {
				float[] hc = halfAt(fr, half, split);
				float roll = hc[3];
				int segs = 24;
				// Each half fans over π radians starting at the tilt angle, so the two straight
				// edges lie along the 34° seam.
				double h0 = tilt + (half > 0 ? 0 : Math.PI); // each half covers its own side of the axis
				for (int i = 0; i < segs; i++) {
					double a0 = h0 + Math.PI * i / segs, a1 = h0 + Math.PI * (i + 1) / segs;
					float u0 = (float) Math.cos(a0), v0 = (float) Math.sin(a0);
					float u1 = (float) Math.cos(a1), v1 = (float) Math.sin(a1);
					float[] s0 = onMoon(fr, hc, u0, v0, roll), s1 = onMoon(fr, hc, u1, v1, roll);
					// The texture is addressed as a unit disc centred on (0.5, 0.5), and v is
					// flipped so the image is upright. The repeated last pair matches the
					// duplicated s1 corner.
					float[] uv = {0.5F, 0.5F, (u0 + 1) / 2, (1 - v0) / 2, (u1 + 1) / 2, (1 - v1) / 2, (u1 + 1) / 2, (1 - v1) / 2};
					// Each wedge is a triangle, written as a quad with a repeated corner. The
					// second call reverses the winding so the half stays visible from both sides.
					disc.corners(hc, s0, s1, s1, uv, colour, 0xF000F0);
					disc.corners(s1, s1, s0, hc, new float[] {uv[4], uv[5], uv[4], uv[5], uv[2], uv[3], 0.5F, 0.5F}, colour, 0xF000F0);
				}
				// the seam: a pulsing glowing line along each half's straight edge
				if (appear > 0.01F) {
					float u0 = (float) Math.cos(tilt), v0 = (float) Math.sin(tilt);
					float[] seam0 = onMoon(fr, hc, u0, v0, roll);
					float[] seam1 = onMoon(fr, hc, -u0, -v0, roll);
					float pulse = appear * (0.85F + 0.15F * Ease.sin(l * 9 + half));
					st.beam(seam0, seam1, r * 0.13F, alpha(0xFFB01808, 0.45F * pulse * lift)); // the glow
					st.beam(seam0, seam1, r * 0.055F, alpha(0xFFFF7A20, 0.9F * pulse * lift));
					st.beam(seam0, seam1, r * 0.020F, alpha(0xFFFFF0B0, 1F * pulse * lift));   // the white-hot core
				}
			}
			// a bright line along the tilted axis through both halves while they are apart
			if (split > 0.01F) {
				float[] a = {p[0] - fr[4][0] * r * 1.2F, p[1] - fr[4][1] * r * 1.2F, p[2] - fr[4][2] * r * 1.2F};
				float[] b = {p[0] + fr[4][0] * r * 1.2F, p[1] + fr[4][1] * r * 1.2F, p[2] + fr[4][2] * r * 1.2F};
				st.beam(a, b, r * 0.22F * split, alpha(0xFFFFD0A0, 0.22F * lift));
				st.beam(a, b, r * 0.06F * split + r * 0.012F, alpha(WHITE, 0.85F * lift));
			}
			return;
		}

		// from 27s: a flash, then the fragments fly apart and fall
		float ts = 27, fr27 = Ease.outCubic(Ease.seg(l - ts, 0, 0.9F));
		float bloom = 1 - Ease.seg(l - ts, 0.1F, 1.1F);
		float core = 1 - Ease.seg(l - ts, 0.3F, 2.4F);
		st.skyGlow(ShowEffects.SOFT, p[0], p[1], p[2], r * (0.4F + 1.4F * fr27), 0, alpha(0xFFFFF4E0, bloom * lift), dome);
		st.skyGlow(ShowEffects.SOFT, p[0], p[1], p[2], r * (0.9F + 2.2F * fr27), 0, alpha(MOON_GLOW, 0.55F * core * lift), dome);

		float left = MoonCut.left(l);
		if (left <= 0.01F) return;
		// The split is frozen at its 27 s value, so the fragments start where the halves were when
		// they burst.
		float s = MoonCut.split(ts);
		// each fragment is drawn lit, plus a fading glowing pass on top
		ViewQuads lit = st.shaded(BigTextures.MOON), dark = st.glowing(BigTextures.MOON);
		// The orange glowing pass fades out over the first 0.9 s, while the lit pass fades with
		// left.
		int ash = alpha(0xFFFF8030, 0.6F * (1 - Ease.seg(l - ts, 0, 0.9F)) * lift), core2 = alpha(colour, left);
		for (MoonCut.Fragment f : MoonCut.FRAGMENTS) {
			float[] hc = halfAt(fr, f.half(), s);
			// Fragment angles are measured from the same base angle as that half's fan, so a0 and
			// a1 are relative to the seam.
			double ang = tilt + (f.half() > 0 ? 0 : Math.PI), mid = ang + (f.a0() + f.a1()) / 2;
			float rm = (f.r0() + f.r1()) / 2, ru = (float) Math.cos(mid) * rm, rv = (float) Math.sin(mid) * rm;
			// the fragment flies outward along its wander direction and falls under gravity
			double wander = mid + f.wander();
			float out = MoonCut.flown(f, l);
			// The fall is 0.18 * t² in moon radii. For example, 2 s after the burst a fragment has
			// dropped 0.72 radii.
			float wu = (float) Math.cos(wander) * out, wv = (float) Math.sin(wander) * out - 0.18F * (l - ts) * (l - ts);
			// Adding the half's roll makes the spin continue from the pose the half had at the
			// burst.
			float spin = f.spin() * (l - ts) + hc[3];
			// four corners of the fragment's ring sector, spun about its middle
			float[][] corner = new float[4][];
			float[] cuv = new float[8];
			double[] a4 = {ang + f.a0(), ang + f.a0(), ang + f.a1(), ang + f.a1()};
			float[] r4 = {f.r0(), f.r1(), f.r1(), f.r0()};
			for (int i = 0; i < 4; i++) {
				float du = (float) Math.cos(a4[i]) * r4[i], dv = (float) Math.sin(a4[i]) * r4[i];
				cuv[i * 2] = (du + 1) / 2;
				cuv[i * 2 + 1] = (1 - dv) / 2;
				float ex = du - ru, ey = dv - rv, cs = (float) Math.cos(spin), sn = (float) Math.sin(spin);
				// The roll passed here is 0 because the spin has already been applied to these
				// coordinates.
				corner[i] = onMoon(fr, hc, ru + wu + ex * cs - ey * sn, rv + wv + ex * sn + ey * cs, 0);
			}
			// The UV pairs are reversed to match the reversed corner order of the back face.
			float[] cuvBack = {cuv[6], cuv[7], cuv[4], cuv[5], cuv[2], cuv[3], cuv[0], cuv[1]};
			lit.corners(corner[0], corner[1], corner[2], corner[3], cuv, core2, 0xF000F0);
			// both faces, so a spinning fragment never vanishes when seen from behind
			lit.corners(corner[3], corner[2], corner[1], corner[0], cuvBack, core2, 0xF000F0);
			dark.corners(corner[0], corner[1], corner[2], corner[3], cuv, ash, 0xF000F0);
			dark.corners(corner[3], corner[2], corner[1], corner[0], cuvBack, ash, 0xF000F0);
		}
	}

	// the cut across the sky: a glowing ribbon swept along a great circle through the moon's
	// position at 20.5s, tilted with the moon's 34° axis
	private void cut(ArsenalStage st, float l) {
		float burn = MoonCut.line(l);
		if (burn <= 0.01F) return;
		// The ribbon sits at 0.52 of the dome, nearer than the moon at 0.58, so the cut passes in
		// front of it.
		float traced = MoonCut.slash(l), dist = dome * 0.52F;
		// The cut is anchored to where the moon stands at 20.5 s, so its path does not drift as
		// the moon moves afterward.
		float[] fwd = way(MoonCut.moonAz(20.5F), MoonCut.moonEl(20.5F));
		double cAz = Math.toRadians(MoonCut.moonAz(20.5F)), cEl = Math.toRadians(MoonCut.moonEl(20.5F));
		double t = Math.toRadians(34); // tilted with the moon's axis: the cut and the seam agree
		float[] e = {(float) Math.cos(cAz), 0, (float) -Math.sin(cAz)},
				n = {(float) (-Math.sin(cAz) * Math.sin(cEl)), (float) Math.cos(cEl), (float) (-Math.cos(cAz) * Math.sin(cEl))};
		float[] up = {e[0] * (float) Math.cos(t) + n[0] * (float) Math.sin(t),
				e[1] * (float) Math.cos(t) + n[1] * (float) Math.sin(t),
				e[2] * (float) Math.cos(t) + n[2] * (float) Math.sin(t)};
		float ground = Ease.window(l, 24.4F, 24.5F, 27, 28); // the ribbon widens around the split
		float[] cam = eye(st);
		// As traced goes from 0 to 1, the end angle a0 runs from 100° down to -100°, sweeping 200°
		// of the great circle in 2° steps.
		float w = 100, a0 = w - traced * 2 * w;
		for (float a = w; a > a0; a -= 2) {
			float a1 = Math.max(a0, a - 2);
			float[] g0 = rotate(fwd, up, a), c = rotate(fwd, up, a1);
			// A segment is skipped only when both of its ends are below the horizon, so segments
			// that cross it are still drawn.
			if (g0[1] < -0.03F && c[1] < -0.03F) continue; // segment fully below the horizon
			float[] c0 = inSky(st, g0, dist), c1 = inSky(st, c, dist);
			float[] nrm = side(c0, c1, cam);
			float hw = dist * 0.0018F * (1 + 3 * ground);
			ribbon(st.glowing(ShowEffects.FLAT), c0, c1, nrm, hw * 5, alpha(AURA_LIGHT, 0.35F * burn)); // the glow around it
			ribbon(st.glowing(ShowEffects.FLAT), c0, c1, nrm, hw, alpha(WHITE, burn)); // the edge itself
		}
	}

	private static float[] rotate(float[] v, float[] o, float deg) {
		double d = Math.toRadians(deg);
		float co = (float) Math.cos(d), sn = (float) Math.sin(d);
		return new float[] {v[0] * co + o[0] * sn, v[1] * co + o[1] * sn, v[2] * co + o[2] * sn};
	}

	/** Facing normal for a sky-space quad seen from the given eye. */
	private static float[] side(float[] a, float[] b, float[] e) {
		float ax = b[0] - a[0], ay = b[1] - a[1], az = b[2] - a[2];
		float bx = a[0] - e[0], by = a[1] - e[1], bz = a[2] - e[2];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		// The floor of 1e-6 avoids dividing by zero when the segment points straight at the eye.
		float m = (float) Math.max(1e-6, Math.sqrt(nx * nx + ny * ny + nz * nz));
		return new float[] {nx / m, ny / m, nz / m};
	}

	private static void ribbon(ViewQuads q, float[] a, float[] b, float[] n, float hw, int colour) {
		float[] v0 = {a[0] - n[0] * hw, a[1] - n[1] * hw, a[2] - n[2] * hw};
		float[] v1 = {a[0] + n[0] * hw, a[1] + n[1] * hw, a[2] + n[2] * hw};
		float[] v2 = {b[0] + n[0] * hw, b[1] + n[1] * hw, b[2] + n[2] * hw};
		float[] v3 = {b[0] - n[0] * hw, b[1] - n[1] * hw, b[2] - n[2] * hw};
		float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
		// both faces, so backface culling never hides the ribbon
		q.corners(v0, v1, v2, v3, uv, colour, 0xF000F0);
		q.corners(v3, v2, v1, v0, uv, colour, 0xF000F0);
	}

	// the aura at the player's feet: rings, ground cracks and flame-like arms, plus a light
	private void aura(ArsenalStage st, float l) {
		float on = MoonCut.aura(l);
		if (on <= 0.01F) return;
		float froz = MoonCut.frozen(l), free = MoonCut.free(l);
		float[] e = eye(st);
		e[1] -= 1.62F; // feet, not eyes
		float pulse = 0.85F + 0.15F * Ease.sin(free * 9);
		// frozen time turns the aura grey
		int hue = WorldQuads.mix(AURA_LIGHT, 0xFFC8C8C8, froz, 1);
		int col = alpha(hue, on * pulse);
		st.groundRing(e[0], e[1] + 0.05F, e[2], 2.3F + 0.2F * pulse, col);
		st.groundRing(e[0], e[1] + 0.05F, e[2], 3.6F, alpha(AURA_LIGHT, 0.4F * on));
		// cracks grow outward along the ground once the aura awakens
		float grow = Ease.outCubic(Ease.seg(l, 13.5F, 14.1F));
		for (float[] ry : cracks) {
			float reach = ry[1] * grow;
			st.groundBeam(new float[] {e[0] + (float) Math.sin(ry[0]) * .8F, e[1] + .06F, e[2] + (float) Math.cos(ry[0]) * .8F},
					new float[] {e[0] + (float) Math.sin(ry[0]) * (.8F + reach), e[1] + .06F, e[2] + (float) Math.cos(ry[0]) * (.8F + reach)},
					.07F, alpha(AURA_LIGHT, 0.8F * on));
		}

		// arms in an arc around the player, leaving the view straight ahead open
		double yaw = Math.atan2(st.aheadX, st.aheadZ);
		int arms = 16;
		for (int i = 0; i < arms; i++) {
			// Sixteen arms span 40° to 320° at about 18.7° spacing, leaving an 80° gap centred on
			// the view direction.
			double y = yaw + Math.toRadians(40 + i * 280.0F / (arms - 1));
			float ringR = 2.3F + 0.4F * Ease.sin(i * 1.7F),
					riseH = (1.3F + 1.2F * Ease.sin(i * 2.3F + 1) * Ease.sin(i * 2.3F + 1)); // some arms reach higher than others
			float amp = riseH * on * (0.8F + 0.2F * Ease.sin(free * 7 + i));
			float tx = e[0] + (float) Math.sin(y) * ringR, tz = e[2] + (float) Math.cos(y) * ringR;
			float wag = 0.15F * Ease.sin(free * 5 + i * 1.3F);
			float[] s0 = {tx, e[1], tz}, s1 = {tx + wag, e[1] + amp * 0.55F, tz - wag},
					s2 = {tx - wag, e[1] + amp, tz + wag};
			st.beam(s0, s1, 0.22F, alpha(col, 0.5F));
			st.beam(s1, s2, 0.13F, alpha(col, 0.35F));
		}
		st.light(e[0], e[1] + 1F, e[2], 3.5F * on, alpha(AURA_LIGHT, 0.35F * on));
	}

	private void stones(ArsenalStage st, float l) {
		float up = MoonCut.lift(l);
		if (up <= 0.001F) return;
		float t = MoonCut.free(l);
		for (int i = 0; i < MoonCut.STONES.size(); i++) {
			MoonCut.Stone b = MoonCut.STONES.get(i);
			double x = st.x(b.s(), b.f()), z = st.z(b.s(), b.f());
			float gy = (float) (st.cellAt(x, z) - st.camY);
			float rest = 0.15F * Ease.sin(t * 1.3F + i); // gentle bob while floating
			// Half the size lifts the block's centre so its base rests on the ground. rise and the
			// bob are then scaled by the lift.
			float y = gy + b.size() / 2.0F + (b.rise() + rest) * up; // base planted on the ground
			st.block(st.ground, (float) (x - st.camX), y, (float) (z - st.camZ),
					b.size(), b.spin() * t, b.spin() * t * 0.6F, i * 10, 0xF000F0);
		}
	}

	// cherry petals drifting through the scene, greyed while time is frozen
	private void petals(ArsenalStage st, float l) {
		float vis = Ease.seg(l, 0.3F, 2) * (1 - Ease.seg(l, 35, 39));
		if (vis <= 0.01F) return;
		float t = MoonCut.free(l);
		int petal = WorldQuads.mix(0xFFFFB8D4, 0xFFD0D0D0, 0.9F * MoonCut.frozen(l), 1);
		for (int i = 0; i < MoonCut.PETALS.size(); i++) {
			float[] q = MoonCut.petal(MoonCut.PETALS.get(i), l);
			float[] v = st.view(q[0], q[1], q[2]);
			// skip petals too close to the camera
			if (v[0] * v[0] + v[1] * v[1] + v[2] * v[2] < 1.5F) continue;
			st.glow(ShowEffects.CHERRY[i % ShowEffects.CHERRY.length], v[0], v[1], v[2], MoonCut.PETALS.get(i).size(),
					t * 2 + MoonCut.PETALS.get(i).phase(), alpha(petal, vis));
		}
	}

	private void speedLines(ArsenalStage st, float l) {
		float fall = MoonCut.speed(l);
		if (fall <= 0.01F) return;
		// streaks in a cone around the view direction, streaming toward the camera
		Vector3f fwd = st.orientation.transform(new Vector3f(0, 0, -1));
		// The fixed reseed keeps each streak on the same direction every frame. Only the distance
		// along it animates.
		Random sr = new Random(808L);
		for (int i = 0; i < 28; i++) {
			double y = sr.nextFloat() * Math.PI * 2;
			// the cone's half-angle, between 30 and 46 degrees
			float above = 30 + 16 * sr.nextFloat();
			float k = (float) Math.tan(Math.toRadians(above));
			// d0 lies in the range (2, 12] and decreases with time, wrapping every 1/3 s, so each
			// streak moves toward the camera. For example, at l = 0 with a draw of 0.5, d0 = 7 and
			// d1 = 9.5.
			float d0 = (float) 12 - (l * 30 + sr.nextFloat() * 10) % 10, d1 = d0 + 2.5F;
			float cyv = (float) Math.cos(y), syv = (float) Math.sin(y);
			float[] p0 = {fwd.x * d0 + (st.right.x * cyv + st.up.x * syv) * d0 * k,
					fwd.y * d0 + (st.right.y * cyv + st.up.y * syv) * d0 * k,
					fwd.z * d0 + (st.right.z * cyv + st.up.z * syv) * d0 * k};
			float[] p1 = {fwd.x * d1 + (st.right.x * cyv + st.up.x * syv) * d1 * k,
					fwd.y * d1 + (st.right.y * cyv + st.up.y * syv) * d1 * k,
					fwd.z * d1 + (st.right.z * cyv + st.up.z * syv) * d1 * k};
			// The width scales with d0, so streaks thin out as they approach the camera.
			st.beam(p0, p1, 0.03F * d0 / 6, alpha(WHITE, 0.4F * fall));
		}
	}
}
