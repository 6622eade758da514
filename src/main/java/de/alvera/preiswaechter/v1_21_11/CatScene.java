/*
 * Plays a timed scene in which a cat walks in on a path set by CatCourier, carries the tool, drops
 * it and leaves, with gold paw prints, sparks and hearts around it. setUp prepares textures and
 * effects, builds the model on first use and clears the remembered mouth position. events spawns
 * particles at fixed times, and draw renders the prints and then the cat. Each drawn cat frame
 * stores the world position of the mouth tip, which tool() and the tool drawing read. Until a
 * frame has set it, the tool sits half a block above the cat's ground point.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.CatCourier;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import net.minecraft.class_10008;
import net.minecraft.class_12249;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3680;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Szene mit einer Katze, die das Werkzeug im Maul bringt - mit goldenen Pfotenspuren,
 * Funken und Herzen.
 */
final class CatScene implements Summoning {

	/**
	 * Used both as the state's texture and for the render type, so the two always match.
	 */
	private static final class_2960 FUR = class_2960.method_60656("textures/entity/cat/red.png");

	private static final class_2960 HEART = class_2960.method_60656("textures/particle/heart.png");

	private static final int GOLD = 0xFFFFD27A;

	private static final int WHITE = 0xFFFFFFFF;

	/**
	 * Scales the model and sets the height of the hearts above the ground point.
	 */
	private static final float SCALE = 1.6F;

	/**
	 * Built on the first setUp and reused by later runs.
	 */
	private class_3680 model;

	/** Eigener Renderzustand fuer das Katzenmodell. */
	private final class_10008 state = new class_10008();

	/** Weltposition der Maulspitze aus dem letzten gezeichneten Bild. */
	private final double[] mouth = new double[3];

	/**
	 * False until cat() stores a mouth position. setUp clears it, and so does cat() once the cat
	 * has faded below 0.01, so positions from an earlier run or a hidden cat are never used.
	 */
	private boolean mouthKnown;

	@Override
	public float ahead() {
		return 1.0F;
	}

	@Override
	public float headroom() {
		return 2.0F;
	}

	@Override
	public void setUp(ArsenalStage stage) {
		BigTextures.make();
		ShowEffects.make();
		if (this.model == null) this.model = new class_3680(
				class_310.method_1551().method_31974().method_32072(class_5602.field_27686));
		this.state.field_53297 = CatScene.FUR;
		// Forces toolAt back to the ground fallback until this run's first cat frame.
		this.mouthKnown = false;
		stage.scanCells(8);
	}

	private static int alpha(int color, float a) {
		// Clamps a to 0..1 and passes the same color as both colors, so only that last argument
		// changes the result.
		return WorldQuads.mix(color, color, 0.0F, Ease.clamp(a, 0.0F, 1.0F));
	}

	/** Bodenpunkt relativ zur Kamera - right/ahead vom Blickpunkt aus gemessen. */
	private static float[] ground(ArsenalStage stage, float right, float ahead) {
		// World x/z is the eye point moved by right along the right axis and ahead along the view
		// axis; the height comes from stage.cellAt, and the result is made camera-relative. With
		// rightX=1 and aheadX=0, right=2 gives x = eyeX+2.
		final double x = stage.eyeX + stage.rightX * right + stage.aheadX * ahead;
		final double z = stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead;
		return new float[]{(float) (x - stage.camX), (float) (stage.cellAt(x, z) - stage.camY), (float) (z - stage.camZ)};
	}

	/** Weltgierwinkel fuer eine Richtung, die relativ zur Blickachse angegeben ist. */
	private static float yaw(ArsenalStage stage, float relWorldDeg) {
		// An angle of 0 points along the ahead axis and 90 along the right axis, because the right
		// axis is weighted by sin and the ahead axis by cos.
		final double a = Math.toRadians(relWorldDeg);
		final double ax = stage.rightX * Math.sin(a) + stage.aheadX * Math.cos(a);
		final double az = stage.rightZ * Math.sin(a) + stage.aheadZ * Math.cos(a);
		return SpiritModels.yaw(ax, az);
	}

	@Override
	public float[] tool(ArsenalStage stage, float t) {
		final float[] c = this.toolAt(stage, t);
		// Returns the tool position with 0.6 appended as a fourth value.
		return new float[]{c[0], c[1], c[2], 0.6F};
	}

	private float[] toolAt(ArsenalStage stage, float t) {
		if (!this.mouthKnown) {
			// Maulposition noch unbekannt: knapp ueber dem Boden bei der Katze.
			final float[] c = CatCourier.cat(t);
			final float[] g = ground(stage, c[0], c[1]);
			return new float[]{g[0], g[1] + 0.5F, g[2]};
		}
		// The stored world position is made camera-relative, and CatCourier.tossed(t) is added to
		// its height.
		return new float[]{(float) (this.mouth[0] - stage.camX),
				(float) (this.mouth[1] - stage.camY) + CatCourier.tossed(t),
				(float) (this.mouth[2] - stage.camZ)};
	}

	@Override
	public void events(ArsenalStage stage, float t, float dt) {
		ArsenalStage.quality();
		final float[] c = CatCourier.cat(t);
		final float[] g = ground(stage, c[0], c[1]);
		// Turns the camera-relative ground point back into world coordinates, because sparks and
		// add take world positions.
		final double wx = g[0] + stage.camX;
		final double wy = g[1] + stage.camY;
		final double wz = g[2] + stage.camZ;

		// Funken und Staub am Boden zu zwei festen Zeitpunkten.
		if (Summoning.passed(stage, t, 0.19999999F) || Summoning.passed(stage, t, 6.45F)) {
			stage.sparks(wx, wy + 0.4, wz, 40, 2.5F, 0xFFFFF8E0, CatScene.GOLD, 0.1F, 0.6F);
			for (int i = 0; i < stage.many(14); i++) {
				final ArsenalStage.Bit b = stage.add(9, wx + stage.spread(0.5F), wy + 0.2 + stage.random.nextFloat() * 0.6,
						wz + stage.spread(0.5F));
				b.vy = 0.6F + stage.random.nextFloat();
				b.look(1.2F, 0.18F, 0.05F, WHITE, 0xFFD27A);
			}
		}

		// Herzen - vereinzelt im Zeitfenster, dann ein kleiner Schwall.
		final float post = Ease.window(t, 3.1F, 3.3F, 4.35F, 4.65F);
		// At dt = 0.05 the chance per call is 0.13, about 2.6 hearts per second while post is
		// above zero.
		if (post > 0.0F && stage.random.nextFloat() < dt * 2.6F) heart(stage, wx, wy + SCALE * 0.75, wz, 0.08F);
		if (Summoning.passed(stage, t, 4.9F)) {
			// Three hearts with sizes 0.07, 0.09 and 0.11.
			for (int i = 0; i < 3; i++) heart(stage, wx, wy + SCALE * 0.7, wz, 0.07F + 0.02F * i);
		}

		// Funken an der Maulspitze, wenn das Werkzeug losgelassen wird.
		if (Summoning.passed(stage, t, 4.35F) && this.mouthKnown) {
			stage.sparks(this.mouth[0], this.mouth[1], this.mouth[2], 30, 2.5F, WHITE, CatScene.GOLD, 0.06F, 0.8F);
		}
	}

	private void heart(ArsenalStage stage, double x, double y, double z, float size) {
		// Starts up to 0.35 off to each side, rises at 0.7 to 1.0 and drifts up to 0.15 sideways.
		final ArsenalStage.Bit p = stage.add(10, x + stage.spread(0.35F), y, z + stage.spread(0.35F));
		p.vy = 0.7F + stage.random.nextFloat() * 0.3F;
		p.vx = stage.spread(0.15F);
		p.vz = stage.spread(0.15F);
		p.texture = CatScene.HEART;
		p.look(1.3F, size, size * 1.2F, WHITE, WHITE);
	}

	@Override
	public void draw(ArsenalStage stage, float t) {
		// The cat is drawn after the prints, and drawing it refreshes the mouth position that
		// events and tool() use.
		prints(stage, t);
		cat(stage, t);
	}

	/** Goldene Pfotenspuren am Boden, jede mit eigenem Leuchten. */
	private void prints(ArsenalStage stage, float t) {
		for (final CatCourier.Print p : CatCourier.PRINTS) {
			final float a = CatCourier.print(p, t);
			// Skips prints that are almost fully faded.
			if (a <= 0.01F) continue;
			final float[] g = ground(stage, p.s(), p.f());
			final double bel = p.way();
			// way() is an angle in radians with the same sin/cos axis split as yaw(). hx/hz is the
			// unit direction of the print on the ground.
			final float hx = (float) (stage.rightX * Math.sin(bel) + stage.aheadX * Math.cos(bel));
			final float hz = (float) (stage.rightZ * Math.sin(bel) + stage.aheadZ * Math.cos(bel));
			// Laufrichtung der Spur in der Welt-Horizontalen.
			final float w = 0.16F;
			// The two edge vectors are (hz,0,-hx)·w, across the track, and (hx,0,hz)·w, along it.
			// The 0.03 lift keeps the plane just above the ground.
			stage.glowing(BigTextures.PAW).plane(g[0], g[1] + 0.03F, g[2],
					hz * w, 0F, -hx * w, hx * w, 0F, hz * w,
					CatScene.alpha(CatScene.GOLD, 0.95F * a), 0xF000F0);
			stage.glow(ShowEffects.SOFT, g[0], g[1] + 0.06F, g[2], 0.35F, 0F,
					CatScene.alpha(CatScene.GOLD, 0.3F * a));
		}
	}

	private void cat(ArsenalStage stage, float t) {
		final float present = CatCourier.present(t);
		if (present <= 0.01F) {
			this.mouthKnown = false;
			return;
		}
		final float[] c = CatCourier.cat(t);
		final float[] g = ground(stage, c[0], c[1]);
		final float[] look = CatCourier.look(t);

		// Renderzustand: Zeit, Gang, Sitzen und Kopfwinkel.
		final class_10008 s = this.state;
		// Scales scene time by 20, the game's ticks per second.
		s.field_53328 = t * 20.0F;
		s.field_53450 = c[3];
		s.field_53451 = 0.90F * c[4];
		s.field_53363 = CatCourier.sitting(t) > 0.5F;
		s.field_53362 = false;
		s.field_53361 = false;
		// The first look value enters with its sign flipped.
		s.field_53448 = -look[0];
		s.field_53447 = look[1];
		s.field_61820 = class_765.method_23687(15, 15);
		s.field_61821 = 0;
		// Applies the filled state to the model, which must happen before rendering and before the
		// head pose is read below.
		this.model.method_62087(s);

		// Modell an den Bodenpunkt setzen, drehen, skalieren und spiegeln.
		final float yaw = CatScene.yaw(stage, c[2]);
		final class_4587 m = stage.pose;
		// Pushed here and popped at the second pop after the mouth lookup, so that lookup still
		// sees the full body transform.
		m.method_22903();
		m.method_46416(g[0], g[1], g[2]);
		m.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
		m.method_22905(SCALE, SCALE, SCALE);
		// Flips x and y around the scaled origin before the model is shifted into place.
		m.method_22905(-1.0F, -1.0F, 1.0F);
		m.method_46416(0.0F, -1.501F, 0.0F);

		final int rgb = CatScene.alpha(WHITE, present);
		// Above 0.98 a different render type from FUR is chosen than during fades.
		final boolean bright = present > 0.98F;
		stage.collector.method_73490(this.model, s, m,
				bright ? class_12249.method_75994(CatScene.FUR) : class_12249.method_76000(CatScene.FUR),
				class_765.method_23687(15, 15), class_4608.field_21444, rgb, null, 0, null);

		// Die Maulspitze aus der Kopfpose bestimmen.
		m.method_22903();
		// Adds the head part's transform, then an offset from the head pivot to the mouth tip.
		this.model.method_63512().method_32086("head").method_22703(m);
		m.method_46416(0.0F, 0.075F, -0.2625F);
		// Transforming the origin gives the tip relative to the camera. Adding the camera position
		// stores it in world space, so it stays valid when the camera moves.
		final Vector3f tip = m.method_23760().method_23761().transformPosition(new Vector3f());
		m.method_22909();
		m.method_22909();
		this.mouth[0] = tip.x + stage.camX;
		this.mouth[1] = tip.y + stage.camY;
		this.mouth[2] = tip.z + stage.camZ;
		this.mouthKnown = true;

		// Leuchten beim Erscheinen und beim Verschwinden.
		final float gather = Math.max(1.0F - Ease.seg(t, 0.35F, 0.95000005F),
				Ease.seg(t, 6.1F, 6.7F));
		if (gather > 0.01F) {
			stage.glow(ShowEffects.SOFT, g[0], g[1] + 0.35F, g[2], 1.4F, 0F,
					CatScene.alpha(CatScene.GOLD, 0.5F * gather));
		}

		// Das Werkzeug - getragen, dann beim Loslassen gedreht.
		if (t < 4.6F) {
			final float[] pos = this.toolAt(stage, t);
			// Once carrying ends, the tool turns by up to 540 degrees across the 4.35–4.6 segment;
			// at a segment value of 0.5 that is 270.
			final float spin = CatCourier.carrying(t) ? 0.0F : 540.0F * Ease.seg(t, 4.35F, 4.6F);
			stage.item(37, stage.tool, pos[0], pos[1], pos[2], 0.55F * present,
					-yaw + spin, 0.0F, -45.0F, class_4608.field_21444);
		}
	}
}
