package de.alvera.preiswaechter.draw.arsenal;

import de.alvera.preiswaechter.draw.DrawPose;

/**
 * One scripted <em>show</em> — the authored choreography for a charm: how
 * long it runs, how the screen reacts across it (shake / flash / veil key frames
 * at 0→1 of that duration), and the point-in-time {@link Cue}s that fire inside
 * it. Its {@link DrawPose} is resolved via {@code Handover.pose}.
 */
public interface ArsenalShow {

    // ---- timing ----
    /** The show's full length in milliseconds. */
    int millis();

    /** Length of the handover phase (s). */
    float handover();

    /** Length of the reform-at-end phase (s). */
    float reform();

    /** Spin rate of the tool; 1.5 by default. */
    default float spin() {
        // Used by any show that does not override the rate.
        return 1.5f;
    }

    // ---- per-style screen reaction across the show (t = 0→1 of millis) ----
    /** Camera-shake intensity. */
    float shake(float t);

    /** Flash alpha 0-1 (0 = no flash lane). */
    float flash(float t);

    /** Default flash color (ARGB). */
    int flashColor();

    /** Flash color for a given {@code tint}; by default ignores it and returns {@link #flashColor()}. */
    default int flashColor(float tint) {
        // Shows that ignore tint get the same color for every tint value.
        return flashColor();
    }

    /** Focus-veil alpha 0-1 (0 = no veil lane). */
    float veil(float t);

    /** Default focus-veil color (ARGB) — see {@link #flashColor()}. */
    int veilColor();

    /** Tint-aware veil color — see {@link #flashColor(float)}. */
    default int veilColor(float tint) {
        return veilColor();
    }

    /** The show's point-in-time cues. */
    Cue[] cues();

    // ---- defaults + derived helpers ----
    /** Per-frame screen FX for the show; none by default. */
    default ScreenFx screenFx(float t) {
        return ScreenFx.NONE;
    }

    /** Show time in seconds at 0→1 progress. */
    default float seconds(float progress) {
        // Progress 0→1 maps linearly to seconds; for a 2400 ms show, progress 0.5 gives 1.2 s.
        // Progress outside 0→1 is not clamped.
        return progress * millis() / 1000f;
    }

    /** The show's pose at 0→1 progress. */
    default DrawPose pose(float progress) {
        // Converts to seconds first because Handover.pose takes show time, not progress.
        return Handover.pose(this, seconds(progress));
    }
}
