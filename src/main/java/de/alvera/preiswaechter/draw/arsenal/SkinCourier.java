package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A courier appears, waves, steps closer, offers the item, nods, waves goodbye and vanishes.
 * No shake and no veil.
 */
public final class SkinCourier implements ArsenalShow {

    public static final SkinCourier SHOW = new SkinCourier();

    /**
     * 9.5 s show; the last marker, GONE, is at 8.5 s.
     */
    public static final int MILLIS = 9_500;
    public static final float APPEAR = 0.30f;
    public static final float THERE = 1.00f;
    public static final float WAVE = 1.10f;
    public static final float STEP = 2.50f;
    public static final float STEPPED = 3.30f;
    /**
     * The offer starts at the same moment the step ends.
     */
    public static final float OFFER = 3.30f;
    public static final float HANDOVER = 4.70f;
    public static final float REFORM = 5.40f;
    public static final float NOD = 5.50f;
    public static final float BYE = 6.50f;
    public static final float VANISH = 7.70f;
    public static final float GONE = 8.50f;

    /** Distance he stands at before stepping closer. */
    public static final float FAR = 2.9f;
    /** Distance he stands at after stepping closer. */
    public static final float NEAR = 1.85f;

    private static final Cue[] CUES = buildCues();

    private SkinCourier() {}

    @Override
    public int millis() { return MILLIS; }

    @Override
    public float handover() { return HANDOVER; }

    @Override
    public float reform() { return REFORM; }

    @Override
    public float spin() { return 0.5f; }

    @Override
    public Cue[] cues() { return CUES; }

    /**
     * How present he is, 0 (gone) to 1 (fully there): eased in from {@link #APPEAR} to
     * {@link #THERE}, eased out from {@link #VANISH} to {@link #GONE}.
     */
    public static float present(float t) {
        return Ease.window(t, APPEAR, THERE, VANISH, GONE);
    }

    /** Light around his arrival and his departure. */
    public static float light(float t) {
        // The arrival light is full from 0.5 to 1.0 s and gone by 1.6 s. The departure light
        // brackets VANISH to GONE.
        float in = Ease.window(t, 0f, 0.5f, APPEAR + 0.70f, THERE + 0.6f);
        float out = Ease.window(t, VANISH - 0.3f, VANISH, GONE - 0.20f, GONE + 0.30f);
        return Math.max(in, out);
    }

    /** His distance: from {@link #FAR} to {@link #NEAR} during the step. */
    public static float standing(float t) {
        return Ease.mix(FAR, NEAR, Ease.inOutSine(Ease.seg(t, STEP, STEPPED)));
    }

    /** Progress through the step, 0 to 1. */
    public static float stepping(float t) {
        return Ease.seg(t, STEP, STEPPED);
    }

    /** The offering window: arms reach out, hold, and are drawn back after the handover. */
    public static float offering(float t) {
        // The reach begins at 3.0 s, mid-step, is fully out at 3.7 s, and is withdrawn by 5.4 s,
        // which is REFORM.
        return Ease.window(t, STEP + 0.5f, STEPPED + 0.4f, HANDOVER + 0.2f, HANDOVER + 0.7f);
    }

    /** Whether the courier still holds the item. */
    public static boolean holding(float t) { return t < HANDOVER; }

    /** His limb angles over the show. */
    public static float[] limbs(float t) {
        float breath = 0.04f * Ease.sin(t * 2.2f);
        // Ten limb values. The blocks below override earlier ones in order, so the offer wins over
        // the wave and step for the slots it sets.
        float[] x = {-0.35f, 0, 0.08f + breath, 0, 0, -0.08f - breath, 0, 0, 0, 0};
        // The greeting wave before the step.
        float wave = Ease.window(t, WAVE, WAVE + 0.30f, STEP - 0.2f, STEP + 0.1f);
        if (wave > 0f) {
            x[3] = Ease.mix(x[3], -2.75f, wave);
            x[5] = Ease.mix(x[5], -0.25f - 0.45f * Ease.sin((t - WAVE) * 11f), wave);
            x[8] = Ease.mix(x[8], -0.08f, wave);
        }
        // The step: legs swing, arm swings against them.
        float w = stepping(t);
        // sin(2πw)·sin(πw) is zero at both ends, so the swing starts and stops without a jump.
        // Outside the step the slots keep their earlier values.
        if (w > 0f && w < 1f) {
            float swing = 0.7f * Ease.sin(w * (float) Math.PI * 2f) * Ease.sin(w * (float) Math.PI);
            x[6] = swing;
            x[7] = -swing;
            x[4] = 0f;
            x[3] += -swing * 0.60f;
        }
        // The offer: both hands out, the item held between them.
        float ofr = offering(t);
        if (ofr > 0f) {
            x[0] = Ease.mix(x[0], -1.30f, ofr);
            x[1] = Ease.mix(x[1], -0.3f, ofr);
            x[2] = Ease.mix(x[2], 0f, ofr);
            x[3] = Ease.mix(x[3], -1.30f, ofr);
            x[4] = Ease.mix(x[4], 0.3f, ofr);
            x[5] = Ease.mix(x[5], 0f, ofr);
            x[8] = Ease.mix(x[8], 0.35f, ofr);
            x[9] = Ease.mix(x[9], -10f, ofr);
        }
        // The nod after the handover.
        float bow = Ease.seg(t, NOD, BYE - 0.1f);
        if (bow > 0f && bow < 1f) {
            // Only the positive half of the sine counts. This gives one nod in the first half of
            // the segment, then stillness until BYE.
            float nod = 0.32f * Math.max(0f, Ease.sin(bow * (float) Math.PI * 2f));
            x[8] += nod;
        }
        // The goodbye wave until he vanishes.
        float bye = Ease.window(t, BYE, BYE + 0.3f, VANISH, VANISH + 0.4f);
        if (bye > 0f) {
            x[0] = Ease.mix(x[0], -2.75f, bye);
            x[2] = Ease.mix(x[2], 0.25f + 0.45f * Ease.sin((t - BYE) * 11f), bye);
            x[8] = Ease.mix(x[8], -0.08f, bye);
        }
        return x;
    }

    @Override
    public float shake(float t) {
        // No shake in this show.
        return 0f;
    }

    @Override
    public float flash(float t) {
        // Brief flashes at appearing and at vanishing; the larger one wins if they overlap.
        return Math.max(Ease.flash(t, APPEAR, 0.25f, 0.5f),
                Ease.flash(t, VANISH, 0.20f, 0.5f));
    }

    @Override
    public int flashColor() { return 0xFFF0C8; }

    @Override
    public float veil(float t) { return 0f; }

    @Override
    public int veilColor() { return 0x000000; }

    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();
        // Arrival.
        cues.add(Cue.at(0.05f, "block/amethyst/shimmer", 1.2f, 0.8f));
        cues.add(Cue.at(0.30f, "block/beacon/activate", 1.7f, 0.5f));
        cues.add(Cue.at(0.40f, "random/orb", 0.8f, 0.6f));
        // The wave.
        cues.add(Cue.at(WAVE + 0.2f, "note/pling", 1.2f, 0.4f));
        // Lands at 1.55 s, during the wave.
        cues.add(Cue.at(APPEAR + 1.25f, "note/pling", 1.5f, 0.4f));
        // The step.
        cues.add(Cue.at(STEP + 0.15f, "step/grass1", 1.0f, 0.6f));
        cues.add(Cue.at(STEPPED - 0.2f, "step/grass1", 1.1f, 0.6f));
        // The offer.
        cues.add(Cue.at(3.7f, "note/bell", 1.0f, 0.5f));
        // The handover.
        cues.add(Cue.at(HANDOVER, "random/pop", 1.0f, 0.7f));
        cues.add(Cue.at(REFORM, "random/levelup", 1.6f, 0.4f));
        cues.add(Cue.at(NOD + 0.1f, "note/pling", 1.0f, 0.35f));
        // The goodbye and vanishing.
        cues.add(Cue.at(BYE + 0.2f, "note/pling", 1.6f, 0.35f));
        cues.add(Cue.at(BYE + 0.45f, "note/pling", 1.3f, 0.35f));
        cues.add(Cue.at(VANISH - 0.1f, "block/amethyst/shimmer", 1.5f, 0.8f));
        cues.add(Cue.at(VANISH + 0.1f, "random/orb", 1.4f, 0.5f));
        // Sorted by time so playback can walk the array in order.
        cues.sort(Comparator.comparing(Cue::at));
        return cues.toArray(Cue[]::new);
    }
}
