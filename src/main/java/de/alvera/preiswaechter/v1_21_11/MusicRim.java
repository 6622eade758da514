/*
 * Keeps one static set of glow settings that set() fills and off() fades out; each render() call
 * draws from them a tinted frame over the whole area and, while rising is above a small threshold,
 * a strip along the bottom edge that grows in height and opacity with rising.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Ein getönter Leuchtrahmen über den ganzen Bildschirm, dazu ein anschwellender Streifen am unteren Rand. */
public final class MusicRim {
    private static class_2960 frame;
    private static class_2960 surge;
    private static float alpha;
    private static int rgb;
    private static int rgb2;
    private static float rising;

    private MusicRim() {}

    static void set(class_2960 frame, class_2960 surge, float alpha, int rgb, int rgb2, float rising) {
        MusicRim.frame = frame;
        MusicRim.surge = surge;
        MusicRim.alpha = alpha;
        // Only the low 24 bits are kept, so stray high bits cannot clash with the alpha byte that
        // render() shifts in.
        MusicRim.rgb = rgb & 0xFFFFFF;
        MusicRim.rgb2 = rgb2 & 0xFFFFFF;
        MusicRim.rising = rising;
    }

    static void off() {
        // Zero alpha alone stops render() from drawing; the textures stay set for the next set()
        // call.
        alpha = 0f;
        rising = 0f;
    }

    public static void render(class_332 g) {
        if (frame == null || alpha < 0.01f) return;
        if (class_310.method_1551().field_1690.field_1842) return;
        RenderPipeline pipe = class_10799.field_56883;
        int w = g.method_51421();
        int h = g.method_51443();
        int a = Math.round(Math.min(1f, alpha) * 255);
        g.method_25293(pipe, frame, 0, 0, 0f, 0f, w, h, 128, 128, 128, 128, (a << 24) | rgb);
        if (surge != null && rising > 0.02f) {
            // The strip grows from 12 to 34 percent of the height and is at least one pixel: h =
            // 480 and rising = 0.5 give round(480 × 0.23) = 110 pixels, drawn from y = 370.
            int top = Math.max(1, Math.round(h * (BASE + FILL * rising)));
            // Alpha 0.8 with rising 0.5 gives 0.8 × 0.9 × 0.5 = 0.36, or 92 of 255.
            int af = Math.round(Math.min(1f, alpha * AFILL * rising) * 255);
            g.method_25293(pipe, surge, 0, h - top, 0f, 0f, w, top, 64, 64, 64, 64, (af << 24) | rgb2);
        }
    }

    /** Grund- und Schwellhöhe des Streifens als Anteil der Bildschirmhöhe, dazu die Deckkraft des Streifens. */
    private static final float BASE = 0.12f;
    private static final float FILL = 0.22f;
    private static final float AFILL = 0.9f;
}
