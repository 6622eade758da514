/*
 * WorldFold is a 32-second show built from static curves of the time t in seconds. angle(t) gives
 * the slab's tilt, and place and turn use that angle to rotate slab-local points and directions
 * about the hinge. tear, tearGlow, floater, mirrorSelf and falling give the other layers from the
 * same phase constants, as do the screen ring, shake, flash, veil and the sorted sound cues. The
 * floater layout is drawn once at class load from a fixed seed, so every run shows the same
 * debris.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/// **Weltfaltung** (32 s) — die Scholle kippt um ein Scharnier hoch bis über den
/// Spieler, schwebt dort, während Trümmer aufsteigen und ein Spiegelbild
/// erscheint, und klappt bei `SLAM` zurück; danach schließt sich der Riss.
public final class WorldFold implements ArsenalShow {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final WorldFold SHOW = new WorldFold();
    public static final int MILLIS = 32000;

    @Override public int millis() { return MILLIS; }

    /**
     * Phase times in seconds, read against t. SETTLED and FLOAT are equal, so the floaters start
     * just as the swing settles.
     */
    public static final float HUM     = 0.0f;
    public static final float CRACK   = 0.8f;   // Riss öffnet sich
    public static final float CRACKED = 2.2f;
    public static final float RISE    = 3.5f;   // Kippbewegung beginnt
    public static final float EMERGED = 5.5f;   // Scholle aufgetaucht
    public static final float STAND   = 11.5f;
    public static final float LEAN    = 13.5f;
    public static final float OVER    = 19.0f;
    public static final float SETTLED = 20.0f;  // ausgeschwungen
    public static final float FLOAT   = 20.0f;  // Schwebetrümmer steigen auf
    public static final float GLOW    = 21.3f;  // Spiegelbild leuchtet auf
    public static final float DROP    = 22.5f;  // Fall beginnt
    public static final float HANDOVER = 23.9f;
    public static final float REFORM  = 24.6f;
    public static final float CLOSE   = 25.5f;  // Zusammenklappen beginnt
    public static final float SLAM    = 28.8f;
    public static final float SUNK    = 29.4f;
    public static final float SEAL    = 30.4f;
    public static final float GONE    = 31.5f;

    /**
     * Depth z of the hinge axis used by place; the hinge height is the literal 13.
     */
    public static final float HINGE = 22.0f;
    public static final float TEAR  = 30.0f;
    public static final float MIRROR    = 26.0f;
    public static final float COPY_S    = 22.0f;
    public static final float COPY_NEAR = -14.0f;
    public static final float COPY_FAR  = 20.0f;
    public static final int   COPY_DOWN = -3;
    public static final int   COPY_UP   = 16;
    public static final float BURIED    = -25.0f;
    public static final float OVERHEAD  = 180.0f;

    /** Kippwinkel-Kurve in Grad (0 = liegt unter dem Spieler, 180 = hängt über ihm). */
    public static float angle(float t) {
        // Before the tilt starts, the slab waits at BURIED, 25 degrees below flat.
        if (t < RISE)    return BURIED;
        if (t < EMERGED) return Ease.mix(BURIED, 0f, Ease.outCubic(Ease.seg(t, RISE, EMERGED)));
        // Kippen — das Gewicht nimmt zu.
        if (t < STAND)   return Ease.mix(0f, 95f, Ease.inOutSine(Ease.seg(t, EMERGED, STAND)));
        // A slow linear lean from 95 to 100 degrees, before the overshoot curve takes over.
        if (t < LEAN)    return Ease.mix(95f, 100f, Ease.seg(t, STAND, LEAN));
        // Überschwingen bis 183 Grad …
        if (t < OVER)    { float s = Ease.seg(t, LEAN, OVER); return Ease.mix(100f, 180f + 3f, s * s * (1.4f - 0.4f * s)); }
        // … und um 180 Grad ausschwingen.
        if (t < SETTLED) {
            // At s = 0 this gives 183, which meets the end of the overshoot. The factor (1 - s)
            // damps it to exactly 180 at s = 1. At s = 0.5 it gives 180 + 1.5·cos(1.25π) ≈ 178.9.
            float s = Ease.seg(t, OVER, SETTLED);
            return 180f + 3f * (float) Math.cos(s * Math.PI * 2.5) * (1f - s);
        }
        // The slab hangs at exactly 180 degrees until CLOSE.
        if (t < CLOSE)   return 180f;
        // Zusammenklappen.
        if (t < SLAM)    { float s = Ease.seg(t, CLOSE, SLAM); return Ease.mix(180f, 0f, s * s * s); }
        // At SLAM the cube curve has reached 0, and from there the slab sinks back to BURIED by
        // SUNK.
        return Ease.mix(0f, BURIED, Ease.inCubic(Ease.seg(t, SLAM, SUNK)));
    }

    /**
     * Visible from the start of the rise until 0.05 s past SUNK, so the final sink is still drawn.
     */
    public static boolean shown(float t) { return t >= RISE && t < SUNK + 0.05f; }

    /**
     * Dreht einen Punkt der Scholle um das Scharnier (Höhe 13, Tiefe HINGE)
     * in Weltkoordinaten.
     */
    public static float[] place(float lx, float ly, float lz, float deg) {
        // Rotates about the x axis through y = 13, z = HINGE; x passes through unchanged. At 0
        // degrees the result is y = ly and z = 44 - lz. At 180 it is y = 26 - ly and z = lz. A
        // point at ly = 13, lz = 0 lands at y = 35, z = 22 for 90 degrees.
        double r = Math.toRadians(deg);
        float dz = HINGE - lz, dy = ly - 13f;
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        return new float[] { lx, 13f + s * dz + c * dy, HINGE + c * dz - s * dy };
    }

    /** Dreht einen Richtungsvektor mit demselben Winkel. */
    public static float[] turn(float dx, float dy, float dz, float deg) {
        double r = Math.toRadians(deg);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        // Uses the same linear part as place but without the hinge offset, so directions such as
        // normals turn with the slab.
        return new float[] { dx, -s * dz + c * dy, -c * dz - s * dy };
    }

    /**
     * Equals the hinge height written as 13 in place.
     */
    public static final float PIVOT = 13f;    // Scharnierhöhe

    /** Leuchten des Risses, mit Spitzen beim Kippen und beim Zuklappen. */
    public static float tearGlow(float t) {
        // Outside the two bonus windows the factor is 0.7. Those windows cover 3.2–7.0 s and
        // 28.6–30.4 s, so their boosts never add together.
        return Ease.window(t, CRACK, CRACKED, SUNK, SEAL)
                * (0.7f + 0.3f * Ease.window(t, RISE - 0.3f, RISE, EMERGED, EMERGED + 1.5f)
                        + 0.5f * Ease.window(t, SLAM - 0.2f, SLAM, SUNK, SEAL));
    }

    /** Riss: ⟨Öffnung, Aufwölbung⟩. */
    public static float[] tear(float t) {
        // g opens the tear between CRACK and CRACKED. uncurl overshoots toward 2.6 until RISE,
        // then shrinks from SUNK to SEAL.
        float g = Ease.outCubic(Ease.seg(t, CRACK, CRACKED));
        float uncurl = 2.6f * Ease.outBack(Ease.seg(t, CRACKED, RISE), 1.4f);
        uncurl *= 1f - Ease.inCubic(Ease.seg(t, SUNK, SEAL));
        // The opening cuts hard to 0 at SEAL, while uncurl keeps its faded value.
        float vis = t >= SEAL ? 0 : 1;
        return new float[] { g * vis, uncurl };
    }

    // ── Schwebetrümmer ───────────────────────────────────────────────────
    public static final float[][] FLOATERS;

    static {
        // 26 Trümmer auf festem Seed; ausgespart bleibt der Streifen |x| < 2.5, 0 < z < 9.
        Random random = new Random(808L);
        // Rejection sampling: rejected draws still use up random numbers, so the layout depends on
        // this exact draw order. The loop runs until 26 entries are accepted.
        List<float[]> list = new ArrayList<>();
        while (list.size() < 26) {
            double d = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly by area over radii 3.5 to 14.5.
            float r = 3.5f + 11f * (float) Math.sqrt(random.nextDouble());
            float x = (float) Math.sin(d) * r;
            float z = (float) Math.cos(d) * r;
            if (Math.abs(x) < 2.5f && z > 0f && z < 9f) continue;
            // Each entry is {x, z, target height 5–21, spin rate 20–80 per second of age}.
            list.add(new float[] { x, z, 5f + 16f * random.nextFloat(), 20f + 60f * random.nextFloat() });
        }
        FLOATERS = list.toArray(new float[0][]);
    }

    /** Schwebetrümmer i: ⟨Höhe, Drehung, Alpha⟩. */
	public static float[] floater(int i, float t) {
		float[] f   = FLOATERS[i];
		// Starts are staggered by 0.08 s per index, so floater 25 starts at 22.0 s.
		float start = FLOAT + 0.08f * i;        // Kettenreaktion, nicht gleichzeitig
		// Both the height and the bob use drop, which runs from 26.1 to 27.1 s. Height falls as 1
		// - drop², so it drops slowly at first; the 0.4 bob fades linearly.
		float drop  = Ease.seg(t, 26.1f, 27.1f);   // Absinken beim Zuklappen
		float away  = Ease.inOutSine(Ease.seg(t, start, start + 3.5f));
		float tear  = f[2] * away * (1f - drop * drop)
				+ 0.4f * away * (1f - drop) * Ease.sin(t * 1.3f + i);
		// Fades in over 0.5 s after its own start and out between 26.9 and 27.2 s, just before the
		// fold slams.
		float alpha = Ease.seg(t, start, start + 0.5f)
				* (1f - Ease.seg(t, 26.9f, 27.2f));
		// The rotation grows linearly with time since this floater's start.
		return new float[] { tear, (t - start) * f[3], alpha };
	}

    /** Einblendkurven des Spiegelbilds. */
	public static float[] mirrorSelf(float t) {
		// Returns {light, wand, whole, gone}. whole switches hard to 0 at DROP, while light and
		// wand fade out just after DROP.
		float light = Ease.window(t, GLOW - 0.6f, GLOW, DROP + 0.3f, DROP + 0.9f);
		float wand = Ease.window(t, GLOW, GLOW + 0.8f, DROP, DROP + 0.3f);
		float whole = t < DROP ? 1 : 0;
		float gone = Ease.window(t, REFORM + 0.2f, 25.2f,
				26.1f, 26.7f);
		return new float[] { light, wand, whole, gone };
	}

	/** Fallkurve zwischen DROP und HANDOVER. */
	public static float[] falling(float t) {
		// w runs from DROP to HANDOVER. The first value shrinks linearly from 0.6 to 0. The second
		// falls quadratically from 20.8 to 3.2, for example 16.4 at w = 0.5. The third grows from
		// 1.2 to 2.6.
		float w = Ease.seg(t, DROP, HANDOVER);
		return new float[] { 0.6f * (1f - w),
				Ease.mix(20.8f, 3.2f, w * w),
				Ease.mix(1.2f, 2.6f, w) };
	}

    @Override
    public ScreenFx screenFx(float t) {
        // Stoßring bei SLAM, schwächer bei OVER.
        float d = t - SLAM;
        // The SLAM ring is checked first and wins; at d = 0.6 its strength is 0.35.
        if (d >= 0 && d < 1.2f) {
            float s = 1f - d / 1.2f;
            return ScreenFx.ring(0.7f * s, 0.10f + 1.4f * Ease.outCubic(d / 1.2f))
                    .with(0.35f * s, 0.25f * s);
        }
        float h = t - OVER;
        // A weaker ring during the second after OVER.
        if (h >= 0 && h < 1) {
            float s = 1f - h;
            return ScreenFx.ring(0.45f * s, 0.10f + 1.2f * Ease.outCubic(h))
                    .with(0.2f * s, 0);
        }
        float wind = 0.12f * Ease.window(t, LEAN, OVER - 1, SETTLED, SETTLED + 1);
        // Below 0.002 the plain NONE is returned instead of a tiny wind.
        return wind > 0.002f ? ScreenFx.NONE.with(wind, 0f) : ScreenFx.NONE;
    }

    @Override
    public float shake(float t) {
        // The windows and impulses are summed, then capped at 1.
        float s = 0.20f * Ease.window(t, CRACK, CRACK + 0.2f, CRACKED, CRACKED + 0.4f)
                + 0.30f * Ease.window(t, RISE, RISE + 0.4f, EMERGED - 0.3f, EMERGED + 0.5f)
                + 0.15f * Ease.window(t, EMERGED, EMERGED + 1.0f, STAND, LEAN)
                + 0.25f * Ease.window(t, LEAN, LEAN + 4.0f, OVER, OVER + 0.1f)
                + Ease.impulse(t, OVER, 0.9f, 0.45f)              // der Überschlag
                + 0.20f * Ease.window(t, CLOSE, CLOSE + 1.0f, SLAM - 0.2f, SLAM)
                + Ease.impulse(t, SLAM, 1.0f, 0.5f);              // die Detonation
        return Math.min(1f, s);
    }

    @Override
    public float flash(float t) {
        // Unlike shake, the flash sum is not capped here.
        float f = Ease.flash(t, CRACK, 0.25f, 0.4f)
                + Ease.flash(t, OVER, 0.3f, 0.5f)
                + Ease.flash(t, SLAM, 0.6f, 0.8f);
        return f;
    }

    @Override
    public int flashColor() { return 0xE8D0FF; }

    @Override
    public float veil(float t) {
        // At most 0.24 veil, from the start until it fades out between SUNK and GONE.
        return 0.24f * Ease.window(t, 0, CRACKED, SUNK, GONE);
    }

    @Override
    public int veilColor() { return 0x3A1460; }

    @Override
    public Cue[] cues() { return CUES; }

    @Override public float handover() { return HANDOVER; }
    @Override public float reform()   { return REFORM; }
    @Override public float spin()     { return 0.5f; }

    /**
     * Built once when the class loads, so cues() hands out the same array each time.
     */
    private static final Cue[] CUES = buildCues();

    private static Cue[] buildCues() {
        java.util.List<Cue> c = new java.util.ArrayList<>();
        // Riss — Tiefe und Knacksen.
        c.add(Cue.at(0.1f, "portal/portal", 0.6f, 0.5f));
        c.add(Cue.at(CRACK, "block/deepslate/break1", 0.5f, 1.0f));
        c.add(Cue.at(CRACK + 0.1f, "item/trident/thunder1", 1.6f, 0.6f));
        // Four cracks at 1.1, 1.4, 1.7 and 2.0 s, using break2, break3, break4, then break2 again.
        for (int i = 0; i < 4; i++)
            c.add(Cue.at(1.1f + 0.3f * i, "block/deepslate/break" + (2 + i % 3), 0.6f, 0.8f));
        c.add(Cue.at(CRACKED, "block/end_portal/endportal", 0.7f, 0.8f));
        c.add(Cue.at(2.4f, "block/respawn_anchor/charge1", 0.6f, 0.7f));
        // Das Kippen.
        c.add(Cue.at(RISE, "random/explode2", 0.5f, 0.7f));
        c.add(Cue.at(3.7f, "ambient/cave/cave1", 0.6f, 0.9f));
        // Six stone sounds at 0.9 s steps from 4.0 to 8.5 s, cycling stone1 to stone4. The third
        // argument rises by 0.03 each step.
        for (int i = 0; i < 6; i++)
            c.add(Cue.at(4.0f + 0.9f * i, "dig/stone" + (1 + i % 4), 0.4f + 0.03f * i, 0.8f));
        c.add(Cue.at(7.0f, "mob/enderdragon/wings3", 0.4f, 0.8f));
        c.add(Cue.at(9.4f, "block/vault/ambient1", 0.5f, 0.8f));
        c.add(Cue.at(STAND, "block/respawn_anchor/ambient2", 0.5f, 0.8f));
        c.add(Cue.at(14.0f, "mob/enderdragon/growl2", 0.4f, 0.6f));
        c.add(Cue.at(15.5f, "mob/enderdragon/wings5", 0.35f, 0.9f));
        // Der Überschlag bei OVER.
        c.add(Cue.at(17.5f, "mob/breeze/wind_burst2", 0.5f, 0.8f));
        c.add(Cue.at(18.95f, "item/mace/smash_ground_heavy", 0.5f, 1.0f));
        c.add(Cue.at(OVER, "random/explode3", 0.6f, 0.9f));
        c.add(Cue.at(19.1f, "item/trident/thunder2", 0.8f, 0.7f));
        // Schweben und Leuchten.
        c.add(Cue.at(20.4f, "block/beacon/ambient", 0.6f, 0.7f));
        c.add(Cue.at(21.0f, "block/amethyst/resonate2", 0.6f, 0.6f));
        c.add(Cue.at(GLOW, "block/beacon/power2", 1.2f, 0.7f));
        c.add(Cue.at(GLOW + 0.4f, "block/amethyst/shimmer", 1.1f, 0.7f));
        // Der Fall.
        c.add(Cue.at(DROP, "block/amethyst/break2", 1.2f, 0.6f));
        c.add(Cue.at(22.6f, "portal/trigger", 1.8f, 0.4f));
        c.add(Cue.at(HANDOVER - 0.2f, "block/amethyst/resonate3", 1.3f, 0.7f));
        // Zusammenklappen.
        c.add(Cue.at(CLOSE, "block/vault/deactivate", 0.5f, 0.8f));
        c.add(Cue.at(26.1f, "mob/enderdragon/wings2", 0.4f, 0.9f));
        c.add(Cue.at(27.3f, "mob/breeze/wind_burst3", 0.4f, 0.9f));
        // Das Aufeinanderkrachen und der Schluss des Risses.
        c.add(Cue.at(28.75f, "item/mace/smash_ground_heavy", 0.4f, 1.0f));
        c.add(Cue.at(SLAM, "random/explode1", 0.5f, 1.0f));
        c.add(Cue.at(SLAM + 0.05f, "item/trident/thunder1", 0.6f, 0.9f));
        c.add(Cue.at(SUNK, "block/respawn_anchor/deplete1", 0.6f, 0.8f));
        c.add(Cue.at(30.3f, "block/end_portal/eyeplace2", 0.7f, 0.8f));
        c.add(Cue.at(SEAL, "block/beacon/deactivate", 0.7f, 0.7f));
        // The cues are added out of time order, so they are sorted by time. List.sort is stable,
        // so cues with equal times keep their insertion order.
        c.sort(java.util.Comparator.comparingDouble(Cue::at));
        return c.toArray(new Cue[0]);
    }

    private WorldFold() {}
}
