/*
 * Stages one of five summoning spectacles, picked by the Wonder value, around a ground point 4.5
 * blocks ahead of the eye, and ends with the tool floating above that point. setUp prepares
 * textures, ground heights, the sky dome radius, the bird model and the fish stacks, so it has to
 * run before draw and events, which read them. Each frame, draw emits geometry and events spawns
 * particle bits on the stage, both driven by eased timing curves that the Wonder computes from the
 * scene time t. Geometry is placed relative to the camera through centre, spot and sky, while
 * particle calls take world coordinates, so events adds the camera position back.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Wonder;

import java.util.Random;

import net.minecraft.class_10051;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_584;
import net.minecraft.class_7833;

/**
 Die Wunder-Szenen der Arsenal-Bühne: Sternenfall, Nordlicht, Runenkreis, Phönix und Wasserhose.
 Jede Szene baut sich um einen Punkt vor dem Auge auf und übergibt am Ende das Werkzeug.
 */
final class WonderScene implements Summoning {

	/**
	 * Colours throughout are packed ARGB ints with alpha in the top byte; alpha() rescales that
	 * byte.
	 */
	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * Texture drawn twice onto the bird model in phoenix(), once plainly and once as a glowing
	 * layer.
	 */
	private static final class_2960 PARROT_SKIN =
			class_2960.method_60656("textures/entity/parrot/parrot_red_blue.png");

	/** Die Farben der Nordlichtbänder. */
	private static final int[] AURORA = {0xFF3CFF96, 0xFF3CE6FF, 0xFF9C6CFF, 0xFF6CFFD0};

	/**
	 * VIOLET, FIRE and WATER double as the tool's light colour in toolLight() for the rune circle,
	 * phoenix and water spout.
	 */
	private static final int VIOLET = 0xFFB070FF;
	private static final int FIRE = 0xFFFF8A28;
	private static final int WATER = 0xFF6CC8FF;

	/** Die Fische, die aus der Wasserhose springen. */
	private static final String[] FISH = {"minecraft:cod", "minecraft:tropical_fish",
			"minecraft:salmon", "minecraft:pufferfish", "minecraft:tropical_fish"};

	/**
	 * Fixed for the scene's lifetime and selects the branch in every switch below.
	 */
	private final Wonder wonder;

	/**
	 Die Sterne der Himmelskuppel als Rohdaten — Gierwinkel, Höhenwinkel, Größe, Phase
	 ({@code yaw, pitch, size, phase}), je Wunder fest gewürfelt, damit sie nicht springen.
	 */
	private final float[][] stars = new float[140][];

	/**
	 * Created only for PHOENIX, and only once, in setUp; for every other wonder it stays null,
	 * which phoenix() checks before drawing.
	 */
	private class_584 bird;
	/**
	 * Reused every frame; phoenix() overwrites the fields it needs before each render, so no state
	 * from a previous frame carries over.
	 */
	private final class_10051 birdState = new class_10051();

	/** Die Item-Stacks zu {@link #FISH}. */
	private final class_1799[] fish = new class_1799[FISH.length];

	/** Der Radius der Himmelskuppel, nach der Sichtweite bemessen. */
	private float dome = 150f;

	/**
	 * Only the star table is built here; everything that needs the client or the stage waits for
	 * setUp.
	 */
	WonderScene(final Wonder wonder) {

		this.wonder = wonder;
		// The seed depends only on the wonder's ordinal, so the same wonder gets the same sky
		// every time; ordinal 2, for example, seeds 2 * 31 + 7 = 69.
		final Random random = new Random(wonder.ordinal() * 31L + 7L);
		for (int i = 0; i < this.stars.length; i++) {
			// Yaw lies in -110 to 110 degrees around the view direction, pitch in 8 to 78 degrees,
			// size in 0.12 to 0.42 and phase in 0 to 6, the offset fed into the twinkle sine.
			this.stars[i] = new float[] {-110f + 220f * random.nextFloat(),
					8f + 70f * (float) Math.sqrt(random.nextFloat()), // dichter über dem Horizont
					0.12f + 0.30f * random.nextFloat(),
					random.nextFloat() * 6f};
		}
	}

	// region Lebenszyklus

	@Override
	public float ahead() { return 1f; }

	@Override
	public float headroom() { return 4f; }

	@Override
	public void setUp(final ArsenalStage stage) {

		// Texture sets used later by draw; make() runs on every setUp call.
		BigTextures.make();
		ShowEffects.make();
		SeaTextures.make();
		// Called before any drawing; spot() later reads ground height through stage.cellAt.
		stage.scanCells(9);

		// Der Kuppelradius folgt der Sichtweite, begrenzt auf 60 bis 150 Blöcke.
		this.dome = Math.max(60f, Math.min(150f, class_310.method_1551().field_1690.method_38521() * 16f * 0.8f));

		// Der Phönix nutzt das Papageienmodell.
		if (this.wonder == Wonder.PHOENIX && this.bird == null) {
			// Built once from the client's model set; later setUp calls keep the existing model.
			this.bird = new class_584(
					class_310.method_1551().method_31974().method_32072(class_5602.field_27619));
		}
		// Stacks are rebuilt on every setUp; index i here is also the leap index that waterSpout()
		// and fishAt() use.
		for (int i = 0; i < FISH.length; i++) {
			this.fish[i] = ArsenalStage.item(FISH[i]);
		}
	}

	// endregion

	// region Helfer

	/** Die Farbe, mit der auf 0 bis 1 begrenzten Deckkraft {@code a} abgeblendet. */
	private static int alpha(final int rgb, final float a) { return WorldQuads.mix(rgb, rgb, 0f, Ease.clamp(a, 0f, 1f)); }

	/**
	 Ein Bodenpunkt relativ zur Kamera, {@code right} Blöcke seitlich und {@code ahead} Blöcke vor dem Auge.
	 */
	private static float[] spot(final ArsenalStage stage, final float right, final float ahead) {
		// Only the horizontal components of the right and ahead vectors are used, so the point
		// moves along the ground plane.
		final double x = stage.eyeX + stage.rightX * right + stage.aheadX * ahead;
		final double z = stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead;
		// Height comes from the ground under the world position, then all three values are made
		// camera-relative; spot(stage, 0, 4.5) is the wonder's centre.
		return new float[] {(float) (x - stage.camX),
			(float) (stage.cellAt(x, z) - stage.camY), (float) (z - stage.camZ)};
	}

	/** Der Mittelpunkt des Wunders, 4,5 Blöcke vor dem Auge am Boden. */
	private static float[] centre(final ArsenalStage stage) { return spot(stage, 0f, 4.5f); }

	/**
	 Ein Punkt auf einer Kugel um das Auge, relativ zur Kamera — Gierwinkel zur Blickrichtung, Höhenwinkel über dem Horizont.
	 */
	private static float[] sky(final ArsenalStage stage, final float yawDeg, final float pitchDeg, final float radius) {

		// Yaw 0 is straight ahead and positive values turn toward the right vector; pitch 90 is
		// straight up.
		final double yaw = Math.toRadians(yawDeg);
		final double pitch = Math.toRadians(pitchDeg);
		// Example: yaw 90, pitch 0, radius 40 gives x = 40, z = 0, a point 40 blocks to the right
		// at eye height.
		final float x = (float) (Math.sin(yaw) * Math.cos(pitch)) * radius; // seitlich
		final float z = (float) (Math.cos(yaw) * Math.cos(pitch)) * radius; // nach vorn
		// The vertical offset depends on pitch alone and starts from eye height, not ground
		// height.
		return new float[] {
				(float) (stage.eyeX - stage.camX + stage.rightX * x + stage.aheadX * z),
				(float) (stage.eyeY - stage.camY + Math.sin(pitch) * radius),                 // nach oben
				(float) (stage.eyeZ - stage.camZ + stage.rightZ * x + stage.aheadZ * z)};
	}

	/** Der Weltgierwinkel einer Richtung, die in Grad relativ zur Blickrichtung angegeben ist. */
	private static float yaw(final ArsenalStage stage, final float deg) {

		// Turns the view direction by deg around the vertical axis and hands the resulting world
		// vector to SpiritModels.yaw.
		final double rad = Math.toRadians(deg);
		final double xs = stage.rightX * Math.sin(rad) + stage.aheadX * Math.cos(rad);
		final double zs = stage.rightZ * Math.sin(rad) + stage.aheadZ * Math.cos(rad);
		return SpiritModels.yaw(xs, zs);
	}

	/** Eine waagerechte, um {@code angle} gedrehte Scheibe in voller Helligkeit. */
	private static void disc(final ViewQuads quads, final float x, final float y, final float z,
			final float radius, final float angle, final int color) {

		// The two edge vectors (cos, 0, sin) and (sin, 0, -cos) are perpendicular and both scaled
		// by radius, so plane() receives half-axes of a square of side 2 * radius turned by angle;
		// any roundness comes from the texture.
		final float cos = (float) Math.cos(angle) * radius;
		final float sin = (float) Math.sin(angle) * radius;
		quads.plane(x, y, z, cos, 0, sin, sin, 0, -cos, color, 15728880);
	}

	/**
	 Eine runde, waagerechte Scheibe aus 28 Segmenten mit drehender, gekachelter Textur.
	 */
	private static void roundDisc(final ViewQuads quads, final float x, final float y, final float z,
			final float radius, final float spin, final float tile, final int color) {

		// Each of the 28 wedges is sent as a quad whose last corner repeats p0, turning it into a
		// triangle fanned from the centre.
		final int SIDES = 28;
		for (int k = 0; k < SIDES; k++) {

			// Rim points a0 and a1 bound wedge k; k + 1 = SIDES reaches 2 PI and closes the ring.
			final double a0 = Math.PI * 2 * k / SIDES;
			final double a1 = Math.PI * 2 * (k + 1) / SIDES;

			final float[] c = {x, y, z};
			final float[] p1 = {x + (float) Math.cos(a1) * radius, y, z + (float) Math.sin(a1) * radius};
			final float[] p0 = {x + (float) Math.cos(a0) * radius, y, z + (float) Math.sin(a0) * radius};

			// Die Texturkoordinaten drehen mit spin; tile gibt die Kachelgröße in Blöcken.
			final float u1 = 0.5f + (float) Math.cos(a1 + spin) * radius / tile;
			// spin turns only the texture, not the geometry; the centre maps to UV (0.5, 0.5) and
			// the rim lies radius / tile away, so radius 3 with tile 2 spans UV 0.5 ± 1.5.
			final float v1 = 0.5f + (float) Math.sin(a1 + spin) * radius / tile;
			final float u0 = 0.5f + (float) Math.cos(a0 + spin) * radius / tile;
			final float v0 = 0.5f + (float) Math.sin(a0 + spin) * radius / tile;

			// UVs follow the corner order: centre, p1, p0, p0.
			quads.corners(c, p1, p0, p0, new float[] {
					0.5f, 0.5f, u1, v1, u0, v0, u0, v0}, color, 15728880);
		}
	}

	/** Lineare Interpolation zwischen zwei Punkten. */
	private static float[] lerp(final float[] a, final float[] b, final float t) {
		// t is not clamped, so values outside 0 to 1 extrapolate beyond a or b.
		return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
	}

	// endregion

	// region Werkzeug

	/**
	 Die Lage des Werkzeugs relativ zur Kamera samt seiner Größe.
	 */
	@Override
	public float[] tool(final ArsenalStage stage, final float t) {
		// The returned fourth element is a fixed size of 0.9, independent of how far the tool has
		// faded in.
		final float[] p = toolAt(stage, t);
		return new float[] {p[0], p[1], p[2], 0.9f};
	}

	/**
	 Die Lage des Werkzeugs über dem Mittelpunkt, je nach Wunder.
	 */
	private float[] toolAt(final ArsenalStage stage, final float t) { return switch (this.wonder) {

		// Rises from 0.3 to 1.4 blocks above the crater as starRise goes from 0 to 1.
		case STAR_FALL -> {

			final float[] c = centre(stage);
			yield new float[] {c[0], c[1] + 0.3f + 1.1f * this.wonder.starRise(t), c[2]};
		}
		// Fixed at 1.6 blocks, the same height as the crown that the aurora streams flow into.
		case AURORA -> {

			final float[] c = centre(stage);
			yield new float[] {c[0], c[1] + 1.6f, c[2]};
		}
		// Climbs from 0.2 to 1.5 blocks with an out-cubic ease between formed() - 0.10 and
		// handover().
		case RUNE_CIRCLE -> {
			final float[] c = centre(stage);
			yield new float[] {c[0], c[1] + 0.2f + 1.3f * Ease.outCubic(
					Ease.seg(t, this.wonder.formed() - 0.10f, this.wonder.handover())), c[2]};
		}
		// Rises from 0.15 to 1.4 blocks with the wonder's rise curve.
		case PHOENIX -> {

			final float[] c = centre(stage);
			yield new float[] {c[0], c[1] + 0.15f + 1.25f * this.wonder.rise(t), c[2]};
		}
		// Rides the top of the column, whose height is 4.4 * spout, plus 0.35, then lifts a
		// further 1.2 blocks between formed() + 0.3 and handover().
		case WATER_SPOUT -> {

			final float[] c = centre(stage); // oben auf der Wasserhose
			yield new float[] {c[0], c[1] + 4.4f * this.wonder.spout(t) + 0.35f
					+ 1.2f * Ease.outCubic(Ease.seg(t, this.wonder.formed() + 0.3f, this.wonder.handover())), c[2]};
		}
	}; }

	/** Wie weit das Werkzeug eingeblendet ist, von 0 bis 1. */
	private float toolShown(final float t) { return switch (this.wonder) {

		// Each wonder fades the tool in over its own window, placed around formed() or after
		// climax(); draw() uses this both as a scale and as a light strength.
		case STAR_FALL -> Ease.seg(t, this.wonder.formed() - 0.35f, this.wonder.formed());
		case AURORA -> Ease.seg(t, this.wonder.formed() - 0.50f, this.wonder.formed());
		case RUNE_CIRCLE -> Ease.seg(t, this.wonder.formed() - 0.10f, this.wonder.formed() + 0.20f);
		case PHOENIX -> Ease.seg(t, this.wonder.climax() + 0.5f, this.wonder.formed() - 0.3f);
		case WATER_SPOUT -> Ease.seg(t, this.wonder.climax() + 0.8f, this.wonder.formed() - 0.4f);
	}; }

	/**
	 * One-off bursts are gated by Summoning.passed at fixed moments; continuous effects fire with
	 * probability dt * rate * k per call, so at dt 0.05, rate 30 and k 1 the product is 1.5 and a
	 * bit appears on every call.
	 */
	@Override
	public void events(final ArsenalStage stage, final float t, final float dt) {

		// Quality multiplier that scales every random emission rate below.
		final float k = ArsenalStage.quality();
		final float[] c = centre(stage);
		// Der Mittelpunkt in Weltkoordinaten.
		final double wx = c[0] + stage.camX;
		final double wy = c[1] + stage.camY;
		final double wz = c[2] + stage.camZ;

		switch (this.wonder) {

			case STAR_FALL -> {

				// Einschlag des Sterns.
				if (Summoning.passed(stage, t, this.wonder.climax())) {

					// Impact burst at climax: blast, sparks, shockwave, ground debris and one flat
					// bit just above the ground.
					stage.blast(wx, wy + 0.4, wz, 1.4f, 0xFFF0F6FF, 0xFF7CA8FF);
					stage.sparks(wx, wy + 0.3, wz, 120, 9f, WHITE, 0xFF8CB8FF, 0.16f, 0.8f);
					stage.shockwave(wx, wy, wz, 9f, 0.8f, 0xFFB8D8FF);
					stage.debris(wx, wy, wz, stage.many(14), stage.ground, 7f, 0.7f, 1.2f);
					stage.add(6, wx, wy + 0.05, wz).look(1.2f, 0.5f, 6f, 0xFFE8F4FF, 0x7CA8FF);
				}

				// Funkeln um das aufsteigende Werkzeug.
				if (t > this.wonder.climax() && t < this.wonder.formed() && stage.random.nextFloat() < dt * 30f * k) {
					// Glints only between climax and formed, while the tool is rising out of the
					// crater.
					final float[] p = toolAt(stage, t);
					glint(stage, p[0] + stage.camX + stage.spread(0.6f), p[1] + stage.camY,
							p[2] + stage.camZ + stage.spread(0.6f), 0xFFE8F0FF, 0.6f);
				}

				// One burst at the tool's own position once the tool is formed.
				if (Summoning.passed(stage, t, this.wonder.formed())) {

					final float[] p = toolAt(stage, t);
					stage.sparks(p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ,
							70, 4f, WHITE, 0xFFFFE8A0, 0.08f, 0.2f);
					stage.add(5, p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ)
							.look(0.8f, 0.2f, 3.5f, WHITE, 0xFFE8A0);
				}
			}

			case AURORA -> {

				// Funkeln oben am Himmel, solange die Bänder stehen.
				if (this.wonder.curtains(t) > 0.1f && stage.random.nextFloat() < dt * 22f * k) {
					// Random sky point in yaw -70 to 70 and pitch 8 to 20 at radius 40, nearer
					// than the bands at 48; the negative vy makes the glint sink.
					final float[] p = sky(stage, -70f + 140f * stage.random.nextFloat(),
							8f + 12f * stage.random.nextFloat(), 40f);
					glint(stage, p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ,
							AURORA[stage.random.nextInt(AURORA.length)], -1.2f);
				}

				// Burst at the crown once the streams have delivered the tool.
				if (Summoning.passed(stage, t, this.wonder.formed())) {

					final float[] p = toolAt(stage, t);
					stage.sparks(p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ,
							90, 5f, WHITE, AURORA[1], 0.08f, 0.3f);
					// The second colour is passed without its alpha byte, as in the other look()
					// calls.
					stage.add(5, p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ)
							.look(1f, 0.2f, 4.5f, 0xFFE0FFF4, AURORA[0] & 0x00FFFFFF);
				}
			}

			case RUNE_CIRCLE -> {

				// Glints appear on the rim, radius 2.6 * circle, only once the pillars pass 0.3.
				if (this.wonder.pillars(t) > 0.3f && stage.random.nextFloat() < dt * 30f * k) {
					final double a = stage.random.nextDouble() * Math.PI * 2;
					final float r = 2.6f * this.wonder.circle(t);
					glint(stage, wx + Math.sin(a) * r, wy + 0.2, wz + Math.cos(a) * r, VIOLET, -1.5f);
				}

				if (Summoning.passed(stage, t, this.wonder.formed())) {

					// Single burst when the circle completes the tool.
					stage.blast(wx, wy + 0.6, wz, 1f, 0xFFF8F0FF, VIOLET);
					stage.sparks(wx, wy + 0.5, wz, 100, 7f, WHITE, VIOLET, 0.1f, 1.2f);
					stage.shockwave(wx, wy, wz, 7f, 0.7f, 0xFFD8B0FF);
				}
			}

			case PHOENIX -> {

				// Der Vogel zieht Flammen und Funken hinter sich her.
				final float[] b = this.wonder.bird(t);
				// b[5] is the bird's opacity; the trail only spawns while it is visible.
				if (b[5] > 0.05f) {

					final float[] bp = birdAt(stage, b);
					// many(2) bits per call, not scaled by dt, so the trail density follows the
					// call rate.
					for (int i = 0; i < stage.many(2); i++) {

						final ArsenalStage.Bit bit = stage.add(0, bp[0] + stage.camX + stage.spread(0.5f),
								bp[1] + stage.camY + stage.spread(0.3f), bp[2] + stage.camZ + stage.spread(0.5f));
						// Each flame bit rises at 0.6 to 1.6 with drag.
						bit.vy = 0.6f + stage.random.nextFloat();
						bit.drag = 1.2f;
						bit.look(0.5f + 0.3f * stage.random.nextFloat(), 0.3f, 0.8f, 0xFFFFE080, 0xFF4010);
					}
					if (stage.random.nextFloat() < dt * 40f * k) {
						glint(stage, bp[0] + stage.camX, bp[1] + stage.camY, bp[2] + stage.camZ, 0xFFFFC040, 0.8f);
					}
				}

				// Aufprall: Feuerring um den Mittelpunkt.
				if (Summoning.passed(stage, t, this.wonder.climax())) {

					// Landing burst at climax, larger than the star impact.
					stage.blast(wx, wy + 0.8, wz, 2.2f, 0xFFFFF0A0, FIRE);
					stage.sparks(wx, wy + 0.5, wz, 150, 10f, 0xFFFFF0B0, FIRE, 0.2f, 1.0f);
					stage.shockwave(wx, wy, wz, 10f, 0.9f, 0xFFFFA040);
					// Nine small flames spaced 40 degrees apart on a 1.4 block ring, plus one tall
					// flame in the middle.
					for (int i = 0; i < 9; i++) {
						final double a = Math.PI * 2 * i / 9;
						stage.flame(wx + Math.sin(a) * 1.4, wy, wz + Math.cos(a) * 1.4, 1.6f, 1.6f);
					}
					stage.flame(wx, wy, wz, 5.5f, 1.4f);
				}

				// Rauch und Funken aus der Glut.
				final float ember = this.wonder.embers(t);
				// Smoke at about 3 * k per second and glints at about 18 * k per second while the
				// embers glow above 0.1.
				if (ember > 0.1f && stage.random.nextFloat() < dt * 3f * k) {
					stage.dust(wx + stage.spread(1f), wy, wz + stage.spread(1f), 1, 0.4f, 0x50A09890, 0x707070);
				}
				if (ember > 0.1f && stage.random.nextFloat() < dt * 18f * k) {
					glint(stage, wx + stage.spread(1.2f), wy + 0.1, wz + stage.spread(1.2f), FIRE, -0.8f);
				}
			}

			case WATER_SPOUT -> {

				// Funkeln auf dem Wirbel.
				final float swirl = this.wonder.whirl(t);
				// Glints land at a random radius inside the whirl, at most 2.6 * swirl.
				if (swirl > 0.1f && stage.random.nextFloat() < dt * 26f * k) {
					final double a = stage.random.nextDouble() * Math.PI * 2;
					final float r = 2.6f * swirl * stage.random.nextFloat();
					glint(stage, wx + Math.sin(a) * r, wy + 0.08, wz + Math.cos(a) * r, 0xFFE0F6FF, -0.8f);
				}

				// Ein Spritzer, wo ein Fisch abspringt und wo er wieder eintaucht.
				for (int i = 0; i < Wonder.LEAPS.length; i++) {

					// Each leap starts at LEAPS[i] and lasts 0.9, matching the window used in
					// waterSpout(); a splash fires at take-off, g = 0, and at landing, g = 1.
					final float apex = Wonder.LEAPS[i];
					if (Summoning.passed(stage, t, apex) || Summoning.passed(stage, t, apex + 0.9f)) {

						final float[] fp = fishAt(stage, i, Summoning.passed(stage, t, apex) ? 0f : 1f);
						splash(stage, fp[0] + stage.camX, fp[1] + stage.camY, fp[2] + stage.camZ, 14);
					}
				}

				// Gischt von der Spitze der Wasserhose.
				final float spout = this.wonder.spout(t);
				// Spray leaves from the top of the column at height 4.4 * spout and falls back
				// under gravity -12.
				if (spout > 0.05f && stage.random.nextFloat() < dt * 40f * k) {
					final ArsenalStage.Bit bit = stage.add(3, wx + stage.spread(0.5f),
							wy + 4.4f * spout, wz + stage.spread(0.5f));
					bit.vx = stage.spread(2f);
					bit.vy = 1f + stage.random.nextFloat() * 2f;
					bit.vz = stage.spread(2f);
					bit.gravity = -12f;
					bit.look(0.9f, 0.07f, 0.03f, 0xFFE8F8FF, 0x6CC8FF);
				}

				// Das Werkzeug ist fertig: Funken und ein großer Spritzer.
				if (Summoning.passed(stage, t, this.wonder.formed() + 0.3f)) {

					// Final burst above the column once the tool is formed, 0.3 later than
					// formed() itself.
					final float[] p = toolAt(stage, t);
					stage.sparks(p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ,
							90, 5f, 0xFFF0FAFF, WATER, 0.1f, 0.6f);
					splash(stage, p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ, 40);
				}
			}
		}
	}

	/** Ein Wasserspritzer aus Tropfen und einem Ring. */
	private void splash(final ArsenalStage stage, final double x, final double y, final double z, final int count) {

		// many(count) is evaluated on every loop test; the count passed in is the unscaled drop
		// count.
		for (int i = 0; i < stage.many(count); i++) {

			final ArsenalStage.Bit bit = stage.add(3, x, y, z);
			bit.vx = stage.spread(1.6f);
			bit.vy = 1.5f + stage.random.nextFloat() * 2.2f;
			bit.vz = stage.spread(1.6f);
			bit.gravity = -12f;
			bit.look(0.7f + 0.3f * stage.random.nextFloat(), 0.06f, 0.03f, 0xFFF0FAFF, 0x6CC8FF);
		}
		// One flat ring bit just above the splash point.
		stage.add(6, x, y + 0.06, z).look(0.6f, 0.15f, 0.9f, 0xC0F0FAFF, 0x6CC8FF);
	}

	/** Ein einzelnes Funkeln, das mit {@code vy} steigt oder sinkt. */
	private void glint(final ArsenalStage stage, final double x, final double y, final double z, final int rgb, final float vy) {

		// A single bit of kind 9 with slight horizontal drift; the caller picks whether it rises
		// or sinks through vy.
		final ArsenalStage.Bit bit = stage.add(9, x, y, z);
		bit.vx = stage.spread(0.3f);
		bit.vy = vy;
		bit.vz = stage.spread(0.3f);
		bit.look(1f + stage.random.nextFloat() * 0.6f, 0.16f, 0.04f, WHITE, rgb & 0x00FFFFFF);
	}

	// endregion

	// region Zeichnen

	@Override
	public void draw(final ArsenalStage stage, final float t) {

		final float there = this.wonder.there(t);

		// Sternenfall und Nordlicht brauchen den Nachthimmel.
		if (this.wonder == Wonder.STAR_FALL || this.wonder == Wonder.AURORA) {
			// Only these two wonders draw the dome, before their own effects.
			starrySky(stage, t, there);
		}

		switch (this.wonder) {

			case STAR_FALL -> starFall(stage, t);
			case AURORA -> aurora(stage, t);
			case RUNE_CIRCLE -> runeCircle(stage, t);
			case PHOENIX -> phoenix(stage, t);
			case WATER_SPOUT -> waterSpout(stage, t);
		}

		// Das Werkzeug, bis es übergeben wird.
		final float shown = toolShown(t);
		// The tool is drawn here only until handover(), and only once it has faded in past 0.01.
		if (shown > 0.01f && t < this.wonder.handover()) {

			final float[] p = toolAt(stage, t);
			// Spins 90 degrees per unit of t.
			final float spin = t * 90f;
			stage.light(p[0], p[1], p[2], 1.3f, alpha(toolLight(), 0.4f * shown));
			// Size grows with shown up to 0.9, and the glow overlay strength up to 0.5.
			stage.item(43, stage.tool, p[0], p[1], p[2], 0.9f * shown,
					spin, 0f, 0f, ArsenalGlow.overlay(stage.material, 0.5f * shown));
		}
	}

	/** Die Lichtfarbe des Werkzeugs je Wunder. */
	private int toolLight() { return switch (this.wonder) {

		case STAR_FALL -> 0xFFE8F0FF;
		case AURORA -> AURORA[1];
		case RUNE_CIRCLE -> VIOLET;
		case PHOENIX -> FIRE;
		case WATER_SPOUT -> WATER;
	}; }

	/** Die Himmelskuppel mit Farbverlauf und funkelnden Sternen. */
	private void starrySky(final ArsenalStage stage, final float t, final float there) {

		// strength reaches 1 when veil reaches 0.6; below 0.02 nothing is drawn at all.
		final float gate = this.wonder.veil(t);
		final float strength = gate / 0.6f;
		if (strength < 0.02f) {
			return;
		}

		// Example: a view-distance value of 8 gives 8 * 16 * 0.8 = 102.4 blocks; 12 gives 153.6,
		// clamped to 150; 4 gives 51.2, raised to 60.
		final float dome = this.dome;

		final ViewQuads quads = stage.backdrop(ShowEffects.FLAT);
		// 8 bands of 12.75 degrees cover pitch -12 to 90, and 24 columns of 15 degrees cover the
		// full circle, so the dome also closes behind the viewer.
		final int BANDS = 8;
		final int COLUMNS = 24;
		for (int row = 0; row < BANDS; row++) {

			final float pitch0 = -12f + 102f * row / BANDS;
			final float pitch1 = -12f + 102f * (row + 1) / BANDS;
			final int col0 = nightColour(pitch0, 0.94f * strength);
			final int col1 = nightColour(pitch1, 0.94f * strength);

			for (int i = 0; i < COLUMNS; i++) {

				final float yaw0 = 360f * i / COLUMNS;
				final float yaw1 = 360f * (i + 1) / COLUMNS;
				final float[] v0 = sky(stage, yaw0, pitch0, dome);
				final float[] v1 = sky(stage, yaw1, pitch0, dome);
				final float[] v2 = sky(stage, yaw1, pitch1, dome);
				final float[] v3 = sky(stage, yaw0, pitch1, dome);
				// Bottom corners take col0 and top corners col1, giving a vertical gradient within
				// each band.
				quads.corners(v0[0], v0[1], v0[2], v1[0], v1[1], v1[2], v2[0], v2[1], v2[2], v3[0], v3[1], v3[2],
						col0, col0, col1, col1, 15728880);
			}
		}

		// Die Sterne liegen knapp innerhalb der Kuppel.
		final ViewQuads glowQuads = stage.backdropGlow(ShowEffects.SOFT);
		// Stars sit at 0.9 of the dome radius so they draw in front of its surface.
		for (final float[] star : this.stars) {
			// Twinkle swings between 0.3 and 1.0, and each star's phase desynchronises it from the
			// others.
			final float twinkle = 0.65f + 0.35f * Ease.sin(t * 3f + star[3]);
			final float[] position = sky(stage, star[0], star[1], dome * 0.9f);
			// Size scales with the dome so the apparent size stays the same; size 0.3 at dome 90
			// gives 0.6 blocks.
			WorldQuads.billboard(glowQuads, position[0], position[1], position[2], star[2] * dome / 45f,
					0f, stage.right, stage.up, alpha(0xFFE8F0FF, strength * twinkle));
		}
	}

	/** Die Himmelsfarbe in einer Höhe, vom Horizont zum Zenit verlaufend, mit der Deckkraft {@code alpha}. */
	private int nightColour(final float pitch, final float alpha) {

		// h maps pitch -12 to 48 onto 0 to 1, so everything above 48 degrees takes the top colour;
		// pitch 18 gives h = 0.5.
		final float h = Ease.clamp((pitch + 12f) / 60f, 0f, 1f);
		final int base = 0xFF000000 | (this.wonder == Wonder.AURORA ? 0x0E3A4A : 0x1C2A58);
		final int top = 0xFF000000 | (this.wonder == Wonder.AURORA ? 0x02101C : 0x040818);
		// The mixed colour's alpha byte is discarded and replaced by alpha * 255.
		return (int) (alpha * 255f) << 24 | (WorldQuads.mix(base, top, h, 1f) & 0x00FFFFFF);
	}

	/** Der Sternenfall: ein Stern stürzt vom Himmel, danach steigt das Werkzeug aus dem Einschlag. */
	private void starFall(final ArsenalStage stage, final float t) {

		final float[] c = centre(stage);

		// Der fallende Stern mit Schweif.
		final float path = this.wonder.starFlight(t);
		// The star flies between t = 1.5 and climax, from the sky point at yaw -32, pitch 30 and
		// 70 blocks out down to 0.3 above the centre.
		if (t > 1.5f && t < this.wonder.climax()) {

			final float[] dest = {c[0], c[1] + 0.3f, c[2]};
			final float[] top = sky(stage, -32f, 30f, 70f);
			final float[] head = lerp(top, dest, path);
			// The tail trails the head by 0.18 of the path and is held at the start while the path
			// is still shorter than that.
			final float[] tail = lerp(top, dest, Math.max(0f, path - 0.18f));
			// A wide tinted beam with a narrow white core.
			stage.beam(tail, head, 2.4f, alpha(0xFF8CB8FF, 0.55f));
			stage.beam(tail, head, 0.8f, alpha(WHITE, 0.9f));
			stage.glow(ShowEffects.SOFT, head[0], head[1], head[2], 7f, 0f, alpha(0xFFB8D8FF, 0.9f));
			stage.glow(ShowEffects.SOFT, head[0], head[1], head[2], 2.6f, 0f, WHITE);

			// An 80 % chance on each draw call, so the glint count follows the frame rate.
			if (stage.random.nextFloat() < 0.8f) {
				glint(stage, head[0] + stage.camX, head[1] + stage.camY, head[2] + stage.camZ,
						0xFFB8D8FF, -0.5f);
			}
		}

		// Everything below belongs to the aftermath.
		if (t < this.wonder.climax()) {
			return;
		}

		// reform fades the crater in over 0.2 after climax and out between reform() and end().
		final float reform = Ease.window(t, this.wonder.climax(), this.wonder.climax() + 0.2f,
				this.wonder.reform(), this.wonder.end());

		// Der leuchtende Einschlagkrater.
		disc(stage.glowing(ShowEffects.SOFT), c[0], c[1] + 0.04f, c[2], 2.2f, 0,
				alpha(0xFF9CC4FF, 0.55f * reform));
		// The inner ring pulses between 1.4 and 1.8 in radius and turns slowly.
		disc(stage.glowing(ShowEffects.CIRCLE), c[0], c[1] + 0.05f, c[2],
				1.6f + 0.2f * Ease.sin(t * 3f), t * 0.5f, alpha(0xFFE0ECFF, 0.5f * reform));

		// Der Stern über dem Krater, bis er sich zum Werkzeug öffnet.
		final float open = this.wonder.starOpen(t);
		// The ray length grows from 1.1 to 1.4 as the star rises.
		final float rise = this.wonder.starRise(t);
		final float[] p = toolAt(stage, t);

		// The star fades out as it opens into the tool.
		final float alpha = (1f - open) * reform;
		if (alpha > 0.01f) {
			final float breath = 0.85f + 0.15f * Ease.sin(t * 9f);
			stage.glow(ShowEffects.SOFT, p[0], p[1], p[2], 2f * breath, 0f, alpha(0xFFB8D8FF, 0.7f * alpha));
			// The glitter frame advances 12 times per unit of t and wraps around the frame list.
			stage.glow(ShowEffects.GLITTER[(int) (t * 12f) % ShowEffects.GLITTER.length],
					p[0], p[1], p[2], 0.9f * breath, t, alpha(WHITE, alpha));
			// Fünf Strahlen in der Bildebene, die sich drehen.
			for (int i = 0; i < 5; i++) {
				// Five rays 72 degrees apart in the screen plane, built from the right and up
				// vectors and turning at 0.8 radians per unit of t.
				final double a = t * 0.8 + Math.PI * 2 * i / 5;
				final float r = 1.1f + 0.3f * rise;
				stage.beam(p, new float[] {
								p[0] + stage.right.x() * (float) Math.cos(a) * r + stage.up.x() * (float) Math.sin(a) * r,
								p[1] + stage.right.y() * (float) Math.cos(a) * r + stage.up.y() * (float) Math.sin(a) * r,
								p[2] + stage.right.z() * (float) Math.cos(a) * r + stage.up.z() * (float) Math.sin(a) * r},
						0.22f, alpha(0xFFE8F0FF, 0.7f * alpha));
			}
		}

		// As open goes from 0 to 1, a white flash grows from 1.5 to 5.5 and fades out.
		if (open > 0.01f && open < 1f) {
			stage.glow(ShowEffects.SOFT, p[0], p[1], p[2], 1.5f + 4f * open, 0f, alpha(WHITE, 1f - open));
		}
	}

	/** Das Nordlicht: vier wehende Bänder, die danach in Strömen zur Krone über dem Mittelpunkt fließen. */
	private void aurora(final ArsenalStage stage, final float t) {

		final float curtains = this.wonder.curtains(t);
		final float pour = this.wonder.pour(t);

		// All bands and streams draw into this single beam-textured batch.
		final ViewQuads quads = stage.glowing(ShowEffects.BEAM);
		if (curtains > 0.01f) {
			for (int i = 0; i < 4; i++) {

				final int color = AURORA[i];
				// The bands' lower edges sit at 8, 12.5, 17 and 21.5 degrees, each band about 11
				// degrees tall plus the fold.
				final float topBase = 8f + 4.5f * i; // Höhenwinkel der Unterkante
				final int COLUMNS = 28;
				float[] prevLow = null;
				float[] prevHigh = null;
				// 29 column points give 28 quads across yaw -75 to 75, shifted 6 degrees further
				// per band.
				for (int c = 0; c <= COLUMNS; c++) {

					final float yaw = -75f + 150f * c / COLUMNS + 6f * i;
					// The fold shifts yaw and pitch together, so the band ripples sideways and
					// vertically.
					final float fold = Ease.sin(t * (0.7f + 0.15f * i) + c * 0.45f + i * 1.7f);

					final float[] low = sky(stage, yaw + 3f * fold, topBase + 2f * fold, 48f);
					final float[] high = sky(stage, yaw + 3f * fold, topBase + 11f + 4f * fold, 48f);

					// Ein Quad zwischen der vorigen und dieser Spalte.
					if (prevLow != null) {
						// The quad is centred between the two columns, with half-axes along the
						// column step and the band height, so neighbouring quads meet edge to
						// edge.
						final float[] midLow = lerp(prevLow, low, 0.5f);
						final float[] midHigh = lerp(prevHigh, high, 0.5f);
						final float[] mid = lerp(midLow, midHigh, 0.5f);
						final float du0 = (low[0] - prevLow[0]) / 2f, du1 = (low[1] - prevLow[1]) / 2f, du2 = (low[2] - prevLow[2]) / 2f;
						final float dv0 = (high[0] - low[0]) / 2f, dv1 = (high[1] - low[1]) / 2f, dv2 = (high[2] - low[2]) / 2f;
						final float flicker = 0.6f + 0.4f * Ease.sin(t * 2.3f + c * 0.8f + i);
						quads.plane(mid[0], mid[1], mid[2], du0, du1, du2, dv0, dv1, dv2,
								0f, 0f, 1f, 1f, alpha(color, 0.5f * curtains * flicker), 15728880);
					}
					// The first column only seeds prevLow and prevHigh.
					prevLow = low;
					prevHigh = high;
				}
			}
		}

		final float[] c = centre(stage);
		final float[] crown = {c[0], c[1] + 1.6f, c[2]};

		// The streams stop at formed() + 0.2, after the tool has appeared.
		if (pour <= 0 || t >= this.wonder.formed() + 0.2f) {
			return;
		}

		// Zwölf Ströme fließen versetzt auf Bézierbögen vom Himmel zur Krone.
		final int STREAMS = 12;
		for (int i = 0; i < STREAMS; i++) {

			// Staggers of 0, 0.06, ..., 0.30 repeat, so streams i and i + 6 start together.
			final float stagger = 0.06f * (i % 6);
			// Example: pour 0.5 with stagger 0.3 gives (0.5 - 0.3) / 0.7 ≈ 0.29; each stream still
			// reaches 1 when pour reaches 1.
			final float p = Ease.clamp((pour - stagger) / (1f - stagger), 0f, 1f);
			if (p <= 0f) {
				continue;
			}

			// Stream starts spread over yaw -60 to 60 in 11 steps, and over pitch 10 to 25 by i %
			// 4.
			final float[] start = sky(stage, -60f + 120f * i / (STREAMS - 1), 10f + 5f * (i % 4), 48f);
			// The control point lies horizontally midway, 60/40 between the two heights and 6
			// blocks higher, so the stream arches.
			final float[] mide = {(start[0] + crown[0]) / 2f, start[1] * 0.6f + crown[1] * 0.4f + 6f, (start[2] + crown[2]) / 2f};
			final float eased = Ease.inOutSine(p);

			final int color = AURORA[i % AURORA.length];
			// Only a piece 0.35 long in curve parameter is drawn, ending at the eased head; at
			// eased 0.5 it runs from 0.15 to 0.5 in eight steps of about 0.044.
			float[] prev = bezier(start, mide, crown, Math.max(0f, eased - 0.35f));
			for (int s = 1; s <= 8; s++) {
				final float u = Math.max(0f, eased - 0.35f) + (eased - Math.max(0f, eased - 0.35f)) * s / 8f;
				final float[] cur = bezier(start, mide, crown, u);
				// Opacity rises from 1/8 to 1 toward the head.
				stage.beam(prev, cur, 0.5f, alpha(color, 0.7f * (s / 8f)));
				prev = cur;
			}
		}
		// The crown glow starts once pour passes 0.2.
		final float crownGlow = Ease.seg(pour, 0.2f, 1f);
		stage.glow(ShowEffects.SOFT, crown[0], crown[1], crown[2], 0.6f + 2.4f * crownGlow, 0f,
				alpha(AURORA[1], 0.75f * crownGlow));
		stage.glow(ShowEffects.SOFT, crown[0], crown[1], crown[2], 0.4f + 0.9f * crownGlow, 0f,
				alpha(WHITE, 0.8f * crownGlow));
	}

	/** Ein Punkt auf der quadratischen Bézierkurve durch {@code a}, {@code b} und {@code c}. */
	private static float[] bezier(final float[] a, final float[] b, final float[] c, final float s) {

		// s = 0 gives a, s = 1 gives c, and b only pulls the curve toward it.
		final float u = 1f - s;
		return new float[] {u * u * a[0] + 2f * u * s * b[0] + s * s * c[0],
				u * u * a[1] + 2f * u * s * b[1] + s * s * c[1],
				u * u * a[2] + 2f * u * s * b[2] + s * s * c[2]};
	}

	/** Der Runenkreis: drehende Scheiben, kreisende Runen, Lichtsäulen und ein Strahl nach oben. */
	private void runeCircle(final ArsenalStage stage, final float t) {

		final float[] c = centre(stage);
		final float circle = this.wonder.circle(t);
		final float there = this.wonder.there(t);
		final float radius = 2.6f * circle;
		// Four stacked discs turning at different rates, each raised 0.01 above the last.
		if (radius > 0.05f) {

			final float pulse = 0.8f + 0.2f * Ease.sin(t * 5f);
			disc(stage.glowing(BigTextures.ARCANE), c[0], c[1] + 0.04f, c[2], radius, t * 0.45f,
					alpha(VIOLET, 0.9f * pulse * there));
			disc(stage.glowing(BigTextures.ARCANE_RING), c[0], c[1] + 0.05f, c[2], radius * 0.62f,
					-t * 0.8f, alpha(0xFFE0C8FF, 0.85f * there));
			disc(stage.glowing(BigTextures.ARCANE_STAR), c[0], c[1] + 0.06f, c[2], radius * 0.38f,
					t * 1.3f, alpha(WHITE, 0.8f * there));
			disc(stage.glowing(ShowEffects.SOFT), c[0], c[1] + 0.03f, c[2], radius * 1.3f, 0,
					alpha(VIOLET, 0.35f * there));
		}

		final float runes = this.wonder.runes(t);
		if (runes > 0.01f) {
			// form rises from climax to formed, shrinking the rune orbit from 2 * max(circle, 0.3)
			// + 0.1 down to 0.1 so the runes gather into the centre.
			final float form = Ease.inCubic(Ease.seg(t, this.wonder.climax(), this.wonder.formed()));
			for (int i = 0; i < 16; i++) {

				final double a = t * 0.9 + Math.PI * 2 * i / 16;
				final float orbit = 2f * (1f - form) * Math.max(circle, 0.3f) + 0.1f;
				// Each rune lifts 0.05 later than the previous one, to a height of 1.6 with a
				// small bob.
				final float lift = 0.3f + 1.3f * Ease.outCubic(Ease.seg(t, 1.2f + 0.05f * i, 2.6f + 0.05f * i))
						+ 0.15f * Ease.sin(t * 2f + i);
				final float rx = c[0] + (float) Math.sin(a) * orbit;
				final float rz = c[2] + (float) Math.cos(a) * orbit;
				stage.glow(ShowEffects.RUNES[i % ShowEffects.RUNES.length], rx, c[1] + lift, rz,
						0.28f, 0, alpha(0xFFF0E0FF, runes));
				stage.light(rx, c[1] + lift, rz, 0.5f, alpha(VIOLET, 0.35f * runes));
			}
		}

		final float pillars = this.wonder.pillars(t);
		if (pillars > 0.01f) {
			for (int i = 0; i < 6; i++) {

				// Six pillars 60 degrees apart on the rim, turning at the same rate as the outer
				// disc.
				final double a = Math.PI * i / 3 + t * 0.45;
				final float px = c[0] + (float) Math.sin(a) * radius;
				final float pz = c[2] + (float) Math.cos(a) * radius;
				// Height reaches the full 4.5 once pillars passes 1 / 1.4 ≈ 0.71.
				final float height = 4.5f * Ease.outCubic(Math.min(1f, pillars * 1.4f));

				stage.beam(new float[] {px, c[1], pz}, new float[] {px, c[1] + height, pz},
						0.45f, alpha(VIOLET, 0.55f * pillars));
				stage.beam(new float[] {px, c[1], pz}, new float[] {px, c[1] + height, pz},
						0.15f, alpha(WHITE, 0.7f * pillars));
				stage.light(px, c[1] + 0.2f, pz, 0.9f, alpha(VIOLET, 0.6f * pillars));
			}
		}

		final float beam = this.wonder.beam(t);
		if (beam > 0.01f) {
			final float[] low = {c[0], c[1], c[2]};
			// A 30 block vertical beam with a violet sheath and a white core, both scaled by beam.
			final float[] high = {c[0], c[1] + 30f, c[2]};
			stage.beam(low, high, 1.4f * beam, alpha(VIOLET, 0.6f * beam));
			stage.beam(low, high, 0.5f * beam, alpha(WHITE, 0.9f * beam));
		}
	}

	/**
	 Wo der Vogel fliegt: seitlich und vorn aus {@code b[0]} und {@code b[1]}, Höhe aus {@code b[2]} über dem Mittelpunkt.
	 */
	private float[] birdAt(final ArsenalStage stage, final float[] b) {
		// Horizontal position comes from spot, but height is measured from the centre's ground,
		// not the ground under the bird.
		final float[] xz = spot(stage, b[0], b[1]);
		final float[] c = centre(stage);
		return new float[] {xz[0], c[1] + b[2] + 0.4f, xz[2]};
	}

	/** Der Phönix: ein großer, glühender Vogel und die Glut am Boden. */
	private void phoenix(final ArsenalStage stage, final float t) {

		final float[] b = this.wonder.bird(t);
		// Drawn only while visible and only if setUp created the model.
		if (b[5] > 0.01f && this.bird != null) {

			final float[] p = birdAt(stage, b);
			final float yaw = yaw(stage, b[3]);
			// Every state field the render reads is set from t here, since the object is shared
			// across frames.
			this.birdState.field_53328 = t * 20f;
			this.birdState.field_53512 = class_584.class_585.field_3462; // Flughaltung
			this.birdState.field_53511 = Ease.sin(t * 14f) + 1f;

			// Volle Helligkeit, unabhängig vom Umgebungslicht.
			this.birdState.field_61820 = 15728880;
			this.birdState.field_61821 = 0;

			final class_4587 pose = stage.pose;
			// Every transform below is undone by the matching pop, so the stage pose is left
			// unchanged for later draws.
			pose.method_22903();
			pose.method_46416(p[0], p[1], p[2]);
			// Turns the model to the heading from b[3], then applies the second angle from b[4].
			pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
			pose.method_22907(class_7833.field_40718.rotationDegrees(b[4]));
			final float SCALE = 4.6f;
			pose.method_22905(SCALE, SCALE, SCALE);
			// Modelle stehen kopfüber im Modellraum.
			pose.method_22905(-1f, -1f, 1f);
			// Applied after the scale and the flip, so the shift is in model units.
			pose.method_46416(0f, -1.501f, 0f);

			// The warm tint's alpha follows the bird's opacity b[5].
			final int tint = alpha(0xFFFF9A3A, b[5]);
			stage.collector.method_73490(this.bird, this.birdState, pose,
					class_12249.method_76000(PARROT_SKIN), 15728880, class_4608.field_21444, tint, null, 0, null);
			// Eine zweite, leuchtende Schicht darüber.
			stage.collector.method_73490(this.bird, this.birdState, pose,
					class_12249.method_76014(PARROT_SKIN), 15728880, class_4608.field_21444,
					alpha(0xFFFF6A10, 0.6f * b[5]), null, 0, null);
			// Pop matching the push above.
			pose.method_22909();

			stage.glow(ShowEffects.SOFT, p[0], p[1] + 0.6f, p[2], 2.6f, 0, alpha(FIRE, 0.3f * b[5]));
			stage.light(p[0], p[1] + 0.6f, p[2], 1.2f, alpha(0xFFFFE0A0, 0.35f * b[5]));
		}

		// Die flackernde Glut am Boden.
		final float embers = this.wonder.embers(t);
		if (embers > 0.01f) {

			final float[] c = centre(stage);
			// The product of two sines gives an irregular flicker between 0.7 and 1.0.
			final float breath = 0.85f + 0.15f * Ease.sin(t * 17f) * Ease.sin(t * 7f);
			disc(stage.glowing(ShowEffects.SOFT), c[0], c[1] + 0.04f, c[2], 2.4f, 0,
					alpha(FIRE, 0.6f * embers * breath));
			disc(stage.glowing(BigTextures.HEX), c[0], c[1] + 0.05f, c[2], 1.6f, t * 0.2f,
					alpha(0xFFFFC060, 0.35f * embers));
			stage.light(c[0], c[1] + 0.5f, c[2], 2.5f, alpha(FIRE, 0.4f * embers * breath));
		}
	}

	/** Die Lage eines springenden Fisches auf seiner Bahn über den Mittelpunkt, {@code g} von 0 bis 1. */
	private float[] fishAt(final ArsenalStage stage, final int index, final float g) {

		final float[] c = centre(stage);
		// Each leap takes its own direction, evenly spaced and offset by 0.4 radians.
		final double a = Math.PI * 2 * index / Wonder.LEAPS.length + 0.4;
		final float reach = 1.6f; // Abstand von Absprung und Eintauchen zum Mittelpunkt
		// The fish crosses from +1.6 blocks along its direction at g = 0 to -1.6 at g = 1, passing
		// over the centre at g = 0.5.
		final float x = c[0] + (float) Math.sin(a) * reach * (1f - 2f * g);
		final float z = c[2] + (float) Math.cos(a) * reach * (1f - 2f * g);
		// A parabola peaking at g = 0.5 with 0.1 + 9.6 * 0.25 = 2.5 blocks above the ground.
		final float y = c[1] + 0.1f + 9.6f * g * (1f - g);
		return new float[] {x, y, z};
	}

	/** Die Wasserhose: ein Wasserwirbel am Boden, springende Fische und die aufsteigende Säule. */
	private void waterSpout(final ArsenalStage stage, final float t) {

		final float[] c = centre(stage);

		// Der Wirbel am Boden.
		final float swirl = this.wonder.whirl(t);
		if (swirl > 0.01f) {

			// The whirl grows to 3 blocks; the water texture repeats every 2 blocks and turns at
			// 1.6 radians per unit of t.
			final float r = 3f * swirl;
			roundDisc(stage.shaded(SeaTextures.WATER), c[0], c[1] + 0.05f, c[2], r, t * 1.6f, 2f,
					alpha(0xFF4C9CD8, 0.85f * swirl));
			disc(stage.glowing(ShowEffects.VORTEX), c[0], c[1] + 0.07f, c[2], r * 0.95f, -t * 3.2f,
					alpha(0xFFE0F4FF, 0.45f * swirl));
			disc(stage.glowing(ShowEffects.CIRCLE), c[0], c[1] + 0.08f, c[2], r * 1.02f, t * 0.8f,
					alpha(0xFFF0FAFF, 0.5f * swirl));
		}

		// Die Fische im Sprung.
		for (int i = 0; i < Wonder.LEAPS.length; i++) {

			// Fish are drawn only strictly inside their 0.9 leap window.
			final float g = Ease.seg(t, Wonder.LEAPS[i], Wonder.LEAPS[i] + 0.9f);
			if (g <= 0f || g >= 1f) {
				continue;
			}
			final float[] fp = fishAt(stage, i, g);
			// The heading follows the leap direction turned by 180 degrees, and the third angle
			// swings from -90 to 90 over the leap.
			final float spin = (float) Math.toDegrees(Math.PI * 2 * i / Wonder.LEAPS.length + 0.4) + 180f;
			stage.item(60 + i, this.fish[i], fp[0], fp[1], fp[2], 0.7f, spin,
					0f, -90f + 180f * g, class_4608.field_21444);
		}

		// Die Wassersäule aus drei gekreuzten, drehenden Flächen.
		final float spout = this.wonder.spout(t);
		if (spout > 0.01f) {

			final float height = 4.4f * spout;
			final ViewQuads quads = stage.shaded(SeaTextures.WATER);
			for (int i = 0; i < 3; i++) {

				// Three vertical planes 60 degrees apart, turning at 2.4 radians per unit of t.
				final double a = t * 2.4 + Math.PI * i / 3;
				final float inclineX = (float) Math.sin(a);
				final float inclineZ = (float) Math.cos(a);

				final int SEGMENTS = 6;
				for (int s = 0; s < SEGMENTS; s++) {

					// Six stacked segments with a tapering width, from about 0.63 at the bottom to
					// 0.42 at the top.
					final float y0 = height * s / SEGMENTS;
					final float y1 = height * (s + 1) / SEGMENTS;
					// Nach oben schmaler.
					final float width = 0.65f - 0.25f * (s + 0.5f) / SEGMENTS;

					// The v coordinate scrolls with t and is offset 0.3 per segment, so the water
					// appears to flow.
					quads.plane(c[0], c[1] + (y0 + y1) / 2f, c[2],
							inclineX * width, 0, inclineZ * width, 0, (y1 - y0) / 2f, 0,
							0f, t * 2f + s * 0.3f, 1f, t * 2f + s * 0.3f + 0.5f,
							alpha(0xFF8CD0FF, 0.75f), 15728880);
				}
			}
			// A glow caps the column and a light sits at half its height.
			stage.glow(ShowEffects.SOFT, c[0], c[1] + height, c[2], 1.8f, 0f, alpha(0xFFE8F8FF, 0.7f));
			stage.light(c[0], c[1] + height * 0.5f, c[2], 2f, alpha(WATER, 0.35f));
		}
	}

	// endregion
}
