/*
 * Defines one timed show as a single shared instance. Each curve and screen method is a function
 * of the time t alone, and every one is built from the shared timing constants, so the glitch,
 * circle, matrix, rift, titan, punch, wave and fade phases line up. Callers read the duration,
 * handover, reform, spin and cue values, then sample the static curves and the screen, shake,
 * flash and veil methods with the same t. The stance, punched, wave and lift methods feed one
 * another, so moving IMPACT or PUNCH shifts all of them together.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * TITEL: DER BANN-STREICH
 *
 * Glitch, Kreis, Matrix, Riss, Titan, Schlag und Druckwelle als zeitgesteuerte
 * Arsenal-Show.
 */
public final class BanStrike implements ArsenalShow
{
    /**
     * The only instance, because the constructor is private.
     */
    public static final BanStrike SHOW = new BanStrike();

    // ── Rollen ──────────────────────────────────────────────────────────────
    /** Skin der Figur. */
    public static final String FIGURE_SKIN = "";
    /** Skin des Titanen. */
    public static final String TITAN_SKIN = "";

    /**
     * CUES is initialized before the timing constants appear in the file, but those are
     * compile-time constants, so buildCues sees their real values; turning one into a computed
     * value would make it read as zero here.
     */
    private static final Cue[] CUES = buildCues();

    private BanStrike()
    {
    }

    @Override
    public int millis()
    {
        return MILLIS;
    }

    @Override
    public float handover()
    {
        return HANDOVER;
    }

    @Override
    public float reform()
    {
        return REFORM;
    }

    @Override
    public float spin()
    {
        return 1.0f;
    }

    @Override
    public Cue[] cues()
    {
        // Returns the shared array itself, so callers must not write into it.
        return CUES;
    }

    // ── Zeitfenster ─────────────────────────────────────────────────────────

    public static final int MILLIS = 22500;
    /**
     * Phases overlap: MATRIX at 2.8 starts before CIRCLE_UP at 3.2, WINDUP equals TITAN_UP, and
     * FADE at 15.6 comes before REFORM at 15.9.
     */
    public static final float GLITCH = 0.2f;
    public static final float HERE = 1.4f;
    public static final float CIRCLE = 2.0f;
    public static final float CIRCLE_UP = 3.2f;
    public static final float MATRIX = 2.8f;
    public static final float RIFT = 6.2f;
    public static final float TITAN = 6.8f;
    public static final float TITAN_UP = 9.0f;
    public static final float WINDUP = 9.0f;
    public static final float PUNCH = 11.2f;
    public static final float IMPACT = 11.6f;
    /**
     * A duration rather than a start time: the wave runs from IMPACT to 11.6 + 4.2 = 15.8.
     */
    public static final float WAVE_TIME = 4.2f;
    public static final float RELEASE = 12.6f;
    public static final float HANDOVER = 15.2f;
    public static final float REFORM = 15.9f;
    public static final float FADE = 15.6f;
    public static final float GONE = 21.0f;

    // ── Rollen-Daten ────────────────────────────────────────────────────────

    /** Zielpunkt. */
    public static final float[] TARGET = {0.0f, 10.5f};
    /** Titan-Skalierung. */
    public static final float TITAN_SCALE = 22.0f;
    /** Titan-Drehung. */
    public static final float TITAN_TURN = -12.0f;

    // ── Physik-Konstanten ───────────────────────────────────────────────────

    public static final float WAVE_REACH = 34.0f;
    public static final float WAVE_HEIGHT = 2.4f;
    public static final float WAVE_WIDTH = 2.0f;

    public static float figure(float t)
    {
        // Between GLITCH and HERE the figure flickers: it shows only while the sine term is below
        // 1.2 times the segment progress, so it appears more often as that progress grows. From
        // IMPACT on it is hidden.
        return t < GLITCH || t >= IMPACT ? 0.0f
                : t < HERE ? (0.5f + 0.5f * Ease.sin(t * 61.0f) < Ease.seg(t, GLITCH, HERE) * 1.2f
                ? 1.0f : 0.0f) : 1.0f;
    }

    public static float glitch(float t)
    {
        // Takes the larger of two values: an intro glitch that fades across GLITCH..CIRCLE, and a
        // build-up to 0.9 across TITAN..PUNCH. Both are cut to zero at IMPACT.
        return t >= IMPACT ? 0.0f : Math.max(
                1.0f - Ease.seg(t, GLITCH, CIRCLE),
                0.9f * Ease.seg(t, TITAN, PUNCH));
    }

    public static float circle(float t)
    {
        // Multiplying by 1 or 0 hides the circle from IMPACT on.
        return Ease.outBack(Ease.seg(t, CIRCLE, CIRCLE_UP), 1.4f) * (t < IMPACT ? 1 : 0);
    }

    public static float matrix(float t)
    {
        // Grows toward 26 between MATRIX and 6.0, then is scaled back down over the 0.9 after
        // IMPACT.
        return 26.0f * Ease.outCubic(Ease.seg(t, MATRIX, 6.0f))
                * (1.0f - Ease.outCubic(Ease.seg(t, IMPACT, IMPACT + 0.9f)));
    }

    public static float dark(float t)
    {
        // The window rises over GLITCH..4.3 and falls over FADE..20.0.
        return Ease.window(t, GLITCH, 4.3f, FADE, GONE - 1.0f);
    }

    public static float rift(float t)
    {
        return Ease.window(t, RIFT, RIFT + 1.2f, FADE, GONE - 2.9f);
    }

    public static float titan(float t)
    {
        return Ease.window(t, TITAN, TITAN_UP, FADE, GONE - 2.6f);
    }

    public static float hover(float t)
    {
        // Sinks from an offset of 7 to 0 across TITAN..TITAN_UP, then rises by up to 9 during the
        // fade, which ends at GONE - 2.6 = 18.4.
        return 7.0f * (1.0f - Ease.outCubic(Ease.seg(t, TITAN, TITAN_UP)))
                + 9.0f * Ease.inCubic(Ease.seg(t, FADE, GONE - 2.6f));
    }

    public static float[] stance(float t)
    {
        // Each pose value is blended in three steps: rest to windup by wind, that result to the
        // strike pose by strike, then toward rest by release. The order matters because each mix
        // starts from the previous result.
        float wind = Ease.inOutSine(Ease.seg(t, WINDUP, PUNCH - 1.0f));
        // Only acts in the second before PUNCH, and only on pitch, scaled by 0.06.
        float jolt = Ease.window(t, PUNCH - 1.2f, PUNCH - 0.9f, PUNCH - 0.05f, PUNCH)
                * Ease.sin(t * 47.0f);
        float strike = Ease.inCubic(Ease.seg(t, PUNCH, IMPACT));
        // Release runs from IMPACT + 1.6 = 13.2 to FADE at 15.6.
        float release = Ease.inOutSine(Ease.seg(t, IMPACT + 1.6f, FADE));
        float lean = Ease.mix(Ease.mix(0.0f, -8.0f, wind), 12.0f, strike);
        float pitch = Ease.mix(Ease.mix(-0.30f, -2.8f, wind) + 0.06f * jolt,
                -1.17f, strike);
        float spine = Ease.mix(Ease.mix(0.0f, 30.0f, wind), -8.0f, strike);
        float arms = Ease.mix(Ease.mix(-0.40f, -1.7f, wind), 0.70f, strike);
        // Every value returns to its starting pose except lean, which settles at 4 instead of 0.
        lean = Ease.mix(lean, 4.0f, release);
        pitch = Ease.mix(pitch, -0.30f, release);
        spine = Ease.mix(spine, 0.0f, release);
        arms = Ease.mix(arms, -0.40f, release);
        return new float[]{lean, pitch, spine, arms};
    }

    public static float breathe(float t)
    {
        // Breathing is damped around the punch, from PUNCH - 0.4 = 10.8 to IMPACT + 1.4 = 13.0.
        return 0.5f * Ease.sin(t * 1.4f) * (1.0f
                - Ease.window(t, PUNCH - 0.4f, PUNCH, IMPACT + 0.8f, IMPACT + 1.4f));
    }

    public static float[] punched()
    {
        // At IMPACT the strike is complete and release has not yet begun, so this yields the
        // strike targets (lean 12, arms 0.70).
        return stance(IMPACT);
    }

    public static float charge(float t)
    {
        return Ease.window(t, WINDUP + 0.5f, PUNCH - 0.2f, IMPACT + 0.3f, IMPACT + 1.4f);
    }

    public static float[] wave(float t)
    {
        // Outside the open range the result is {0, 0}. Inside, reach grows to 34 as 1-(1-q)^1.4,
        // while height decays from 2.4 as (1-q)^1.1. For example, q = 0.5 gives a reach of about
        // 21.1 and a height of about 1.12.
        float q = Ease.seg(t, IMPACT, IMPACT + WAVE_TIME);
        return q <= 0.0f || q >= 1.0f ? new float[]{0.0f, 0.0f} : new float[]{
                WAVE_REACH * (1.0f - (float) Math.pow(1.0f - q, 1.4)),
                WAVE_HEIGHT * (float) Math.pow(1.0f - q, 1.1)};
    }

    public static float lift(float x, float t)
    {
        float[] w = wave(t);
        // Zero height means there is no wave, so the Gaussian is skipped.
        if (w[1] <= 0.0f) return 0.0f;
        // A Gaussian bump centred on the wave front: at x = w[0] the lift equals the height, and
        // one WAVE_WIDTH (2.0) away it falls to about 37% of it.
        float r = (x - w[0]) / WAVE_WIDTH;
        return w[1] * (float) Math.exp(-r * r);
    }

    public static float toolRise(float t)
    {
        // Rises to 1.8 between RELEASE and HANDOVER.
        return 1.8f * Ease.outCubic(Ease.seg(t, RELEASE, HANDOVER));
    }

    // ── Bildschirm ──────────────────────────────────────────────────────────

    @Override
    public ScreenFx screenFx(float t)
    {
        // The checks run in priority order and the first match wins: a 0.1 inverted frame at
        // impact, then the ring, then the matrix flicker, then the glitch tint.
        if (t >= IMPACT && t < IMPACT + 0.1f)
            return ScreenFx.NONE.inverted(true);

        float since = t - IMPACT;
        if (since >= 0.0f && since < HERE)
        {
            // k fades from 1 to 0 over the 1.4 after impact. For example, since = 0.7 gives k =
            // 0.5, so the two extra terms are 0.35 and 0.15.
            float k = 1.0f - since / HERE;
            return ScreenFx.ring(k, 0.1f + 1.6f * Ease.outCubic(since / HERE))
                    .with(0.7f * k, 0.6f * k * k);
        }

        if (t >= MATRIX && t < TITAN)
        {
            // Pseudo-Zufallswert, der 14-mal pro Sekunde wechselt
            int seed = Math.floorMod((int) Math.floor(t * 14.0f) * 1103515245 + 12345, 1000);
            // seed lies in 0..999, so at full inv about 7% of the 1/14 steps are inverted.
            float inv = Ease.window(t, MATRIX, 3.2f, 6.2f, 6.8f);
            if (seed < 70.0f * inv)
                return ScreenFx.NONE.inverted(true);
            // One seed in three gets full strength. The centre stays within [0.2, 0.8) and [0.25,
            // 0.75).
            float r = seed % 3 == 0 ? 1.0f : 0.35f;
            float cx = 0.2f + 0.6f * (seed % 97) / 97.0f;
            float cy = 0.25f + 0.5f * (seed % 89) / 89.0f;
            return new ScreenFx(0.7f * r * inv, cx, cy,
                    0.2f + 0.3f * (seed % 7) / 7.0f,
                    (0.35f + 0.55f * r) * inv, 0.04f * r * inv, false);
        }

        float g = glitch(t);
        if (g > 0.05f || (t > MATRIX && t < MATRIX + 1.2f))
        {
            // Toggles between full and quarter strength as the sine crosses 0.4.
            float r = Ease.sin(t * 37.0f) > 0.4f ? 1.0f : 0.25f;
            float m = Math.max(g, 0.5f * Ease.window(t, MATRIX, MATRIX + 0.2f,
                    MATRIX + 0.8f, MATRIX + 1.2f));
            return new ScreenFx(0.0f, 0.5f, 0.5f, 0.0f, m * r, 0.0f, false);
        }
        return ScreenFx.NONE;
    }

    @Override
    public float shake(float t)
    {
        // Adds the overlapping shake sources and caps the total at 2.6, the amplitude passed for
        // the impact impulse.
        return Math.min(2.6f, 0.20f * Ease.window(t, MATRIX, MATRIX + 0.5f,
                TITAN - 1.0f, TITAN - 0.5f)
                + Ease.impulse(t, RIFT, 0.6f, 0.8f)
                + 0.25f * Ease.window(t, TITAN, TITAN + 0.5f, TITAN + 1.7f, TITAN + 2.2f)
                + Ease.impulse(t, IMPACT, 2.6f, 1.0f)
                + 0.5f * Ease.window(t, IMPACT, IMPACT + 0.2f, IMPACT + 3.2f, IMPACT + 4.2f));
    }

    @Override
    public float flash(float t)
    {
        // Overlapping flashes combine by maximum rather than by sum.
        return Math.max(Ease.flash(t, RIFT, 0.45f, 0.8f),
                Ease.flash(t, IMPACT + 0.1f, 1.0f, 0.9f));
    }

    @Override
    public int flashColor()
    {
        return 0xFFF2D0;
    }

    @Override
    public float veil(float t)
    {
        // The rift lightens the veil by up to 60%: at full dark and full rift the veil is 0.30 ×
        // 0.4 = 0.12.
        return 0.30f * dark(t) * (1.0f - 0.6f * rift(t));
    }

    @Override
    public int veilColor()
    {
        return 0x1A0014;
    }

    private static Cue[] buildCues()
    {
        List<Cue> out = new ArrayList<>();
        out.add(Cue.at(GLITCH, "mob/endermen/portal", 0.5f, 0.7f));
        out.add(Cue.at(GLITCH + 0.05f, "block/respawn_anchor/deplete1", 0.6f, 0.6f));
        // Seven pitched ticks, 0.12 apart, starting at GLITCH.
        float[] ticks = {1.9f, 0.6f, 1.4f, 0.8f, 2.0f, 0.7f, 1.2f};
        for (int i = 0; i < ticks.length; i++)
            out.add(Cue.at(GLITCH + i * 0.12f, "note/bit", ticks[i], 0.35f));
        out.add(Cue.at(HERE, "mob/endermen/stare", 1.3f, 0.5f));
        out.add(Cue.at(CIRCLE, "block/end_portal/endportal", 0.6f, 0.5f));
        out.add(Cue.at(CIRCLE + 0.1f, "block/beacon/deactivate", 0.5f, 0.7f));

        // Eight bass steps, 0.45 apart, from MATRIX. Each is followed 0.2 later by a tick that
        // cycles through four pitches.
        for (int i = 0; i < 8; i++)
        {
            out.add(Cue.at(MATRIX + i * 0.45f, "note/bass", 0.5f + i * 0.03f, 0.6f));
            out.add(Cue.at(MATRIX + 0.2f + i * 0.45f, "note/bit", 0.6f + 0.2f * (i % 4), 0.25f));
        }
        out.add(Cue.at(MATRIX + 0.3f, "mob/guardian/elder_idle1", 0.6f, 0.4f));

        out.add(Cue.at(RIFT, "item/trident/thunder1", 0.8f, 0.7f));
        out.add(Cue.at(RIFT + 0.1f, "ambient/weather/thunder2", 0.7f, 0.5f));
        out.add(Cue.at(TITAN, "event/raid/raidhorn_01", 0.9f, 0.9f));
        out.add(Cue.at(TITAN + 0.4f, "block/beacon/activate", 0.6f, 0.8f));
        out.add(Cue.at(TITAN + 1.2f, "item/totem/use_totem", 0.7f, 0.5f));
        out.add(Cue.at(WINDUP + 0.3f, "mob/warden/sonic_charge1", 0.7f, 0.8f));
        out.add(Cue.at(PUNCH - 1.2f, "block/beacon/power1", 0.6f, 0.8f));
        out.add(Cue.at(PUNCH - 0.3f, "mob/endermen/scream2", 1.4f, 0.4f));

        out.add(Cue.at(PUNCH, "entity/wind_charge/wind_burst1", 0.5f, 0.8f));
        out.add(Cue.at(IMPACT, "item/mace/smash_ground_heavy", 0.5f, 1.0f));
        out.add(Cue.at(IMPACT + 0.01f, "random/explode1", 0.5f, 1.0f));
        out.add(Cue.at(IMPACT + 0.02f, "item/trident/thunder2", 0.8f, 0.9f));
        out.add(Cue.at(IMPACT + 0.03f, "random/glass1", 0.6f, 0.8f));
        out.add(Cue.at(IMPACT + 0.05f, "random/anvil_land", 0.5f, 0.6f));
        for (int i = 0; i < 5; i++)
            out.add(Cue.at(IMPACT + 0.4f + i * 0.5f, "dig/stone" + (1 + i % 4), 0.5f, 0.7f));
        out.add(Cue.at(IMPACT + 0.5f, "entity/wind_charge/wind_burst2", 0.6f, 0.6f));

        out.add(Cue.at(RELEASE, "block/amethyst/shimmer", 1.2f, 0.7f));
        out.add(Cue.at(HANDOVER - 0.1f, "ui/toast/challenge_complete", 1.0f, 0.6f));
        out.add(Cue.at(FADE + 0.5f, "block/beacon/deactivate", 0.9f, 0.7f));

        // Cues are added grouped by phase, not by time, so this sort puts them in ascending order.
        // List.sort is stable, so cues with equal times keep their insertion order.
        out.sort((a, b) -> Float.compare(a.at(), b.at()));
        return out.toArray(new Cue[0]);
    }
}
