package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.Cosmetic;
import de.alvera.preiswaechter.cosmetics.Cosmetics;
import de.alvera.preiswaechter.cosmetics.Outfit;
import de.alvera.preiswaechter.cosmetics.Palette;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;

/**
 * Drawn auras for the pixel cosmetics: a few big pixels built from position-colour quads.
 *
 * <p>All positions are in the wearer's model render space, the same space the piece models
 * render in.
 */
final class PixelAuras {

    private static final float PX = 1 / 16f;
    /** Model-space y of the feet. */
    private static final float FEET = 24 * PX;
    /** The runes, as 3x3 pixel glyphs (top-left pixel in bit 8). */
    private static final int[] RUNES = {341, 487, 186, 403, 313, 471, 243, 381};

    private PixelAuras() {
    }

    static boolean drawn(Cosmetic cosmetic) {
        return cosmetic == Cosmetic.GLUEHWUERMCHEN || cosmetic == Cosmetic.KIRSCHBLUETEN
                || cosmetic == Cosmetic.RUNENKREIS;
    }

    // ---- presence fade ----

    private static final class Fade {
        float shown;
        long at;
    }

    /** How visibly shown each wearer currently is, by key. */
    private static final Map<Integer, Fade> SHOWN = new HashMap<>();
    /** The alpha folded into the quads of the aura currently being drawn. */
    private static float FADE = 1f;

    /** The wearer's visibly-worn strength (0..1): approaches 1 while {@code wearing} and fades to
     *  0 when not. Time-based, so it does not depend on the frame rate. */
    static float shown(int key, boolean wearing) {
        long now = System.nanoTime();
        Fade fade = SHOWN.get(key);
        if (fade == null) {
            // Once more than 128 keys are held, entries not touched for five seconds are dropped,
            // which keeps the map from growing without bound.
            if (SHOWN.size() > 128) SHOWN.values().removeIf(s -> now - s.at > 5_000_000_000L);
            fade = new Fade();
            // A new wearer starts fully at its target, so it does not fade in on first sight.
            fade.shown = wearing ? 1f : 0f;
            fade.at = now;
            SHOWN.put(key, fade);
        }
        // Elapsed seconds are clamped to 0..0.5 so a long pause or clock step cannot jump the fade
        // in one frame.
        float dt = Math.max(0f, Math.min(0.5f, (now - fade.at) / 1e9f));
        fade.at = now;
        float rate = wearing ? 0.3f : 0.12f;
        // Exponential approach with time constant rate: fading in takes 0.3 s per e-fold, fading
        // out 0.12 s; at dt 0.3 while wearing, about 63% of the gap closes.
        fade.shown += ((wearing ? 1f : 0f) - fade.shown) * (1f - (float) Math.exp(-dt / rate));
        return fade.shown;
    }

    // ---- drawing ----

    /** Submits one pixel aura for one piece onto the feature collector. {@code strength} (0..1,
     *  from {@link #shown}) fades the aura. */
    static void submit(class_4587 matrices, class_11659 queue,
            class_591 model, Outfit.Piece piece, float strength) {
        // the clock: a fixed frame while motion is off
        long nanos = System.nanoTime();
        // Truncating nanos to 4 ms ticks and scaling by 0.004 gives about one unit per second,
        // wrapped at 3600 so float precision holds; 7.3 is a fixed pose used while motion is off.
        float t = Cosmetics.motion() <= 0f ? 7.3f : (float) (nanos / 4_000_000 * 0.004 % 3600);
        Cosmetic which = piece.cosmetic();
        String variant = piece.variant();
        int[] c = Palette.of(which, variant);

        // Paired with the pop at the end; the model transform stays confined to this aura.
        matrices.method_22903();
        // Place into the wearer's model space.
        model.method_63512().method_22703(matrices);
        // The second layer only while the wearer is clearly shown.
        class_1921[] layers = strength > 0.5f
                ? new class_1921[]{class_12249.method_76005(), class_12249.method_76007()}
                : new class_1921[]{class_12249.method_76005()};
        for (class_1921 layer : layers) {
            queue.method_73483(matrices, layer, (entry, buffer) -> {
                // FADE is static and read by quad(), so it is set just for this draw callback and
                // reset to 1 afterwards so other auras are not dimmed.
                FADE = strength;
                switch (which) {
                    case GLUEHWUERMCHEN -> fireflies(entry, buffer, t, c);
                    case KIRSCHBLUETEN -> petals(entry, buffer, t, c, "weiss".equals(variant));
                    case RUNENKREIS -> runes(entry, buffer, t, c);
                    default -> {
                    }
                }
                FADE = 1f;
            });
        }
        matrices.method_22909();
    }

    /** Seven fireflies circling the wearer, each blinking on its own cycle. */
    private static void fireflies(class_4587.class_4665 entry, class_4588 buffer, float t, int[] c) {
        int body = c[0];
        int glow = c[1];
        int flies = 7;
        for (int i = 0; i < flies; i++) {
            float speed = 0.10f + 0.06f * hash(i, 1);
            float orbit = 6.2831855f * hash(i, 2) + t * speed;
            float radius = 0.55f + 0.35f * hash(i, 3) + 0.10f * class_3532.method_15374(t * 0.7f + i);
            float rise = 1.25f - 1.6f * hash(i, 4) + 0.14f * class_3532.method_15374(t * 0.9f + i * 1.7f);
            float cx = class_3532.method_15374(orbit) * radius;
            float cz = class_3532.method_15362(orbit) * radius;
            // the blink: a flash over the first 60% of each cycle, dark for the rest
            float cycle = 0.32f + 0.12f * hash(i, 6);
            float phase = ((t * cycle + hash(i, 5)) % 1f);
            // Half a sine over the flash window, peaking at phase 0.3; skipping the near-zero ends
            // avoids invisible quads.
            float flash = phase < 0.6f ? class_3532.method_15374(3.1415927f * phase / 0.6f) : 0f;
            if (flash <= 0.02f) continue;
            pixel(buffer, entry, cx, rise, cz, PX, withAlpha(body, 235f * flash));
            pixel(buffer, entry, cx, rise, cz, 3 * PX, withAlpha(glow, 45f * flash));
        }
    }

    /** Six petals drifting down around the wearer from above the head, tumbling and swaying. */
    private static void petals(class_4587.class_4665 entry, class_4588 buffer, float t, int[] c,
            boolean snow) {
        int tip = c[0];
        int core = c[1];
        int petals = 6;
        float peak = snow ? 150f : 210f;
        for (int i = 0; i < petals; i++) {
            float period = 5.5f + 1.6f * hash(i, 1);
            float fall = ((t / period + hash(i, 2)) % 1f); // 0 = above the head, 1 = near the feet
            float rise = -0.75f + 2.2f * fall;
            float orbit = 6.2831855f * hash(i, 3) + fall * 6.2831855f * 0.6f;
            float radius = 0.55f + 0.25f * hash(i, 4) + 0.08f * class_3532.method_15374(fall * 6.2831855f * 2f);
            float cx = class_3532.method_15374(orbit) * radius + 0.08f * class_3532.method_15374(t * 1.3f + i);
            float cz = class_3532.method_15362(orbit) * radius;
            // fade in at the top, ease out near the end
            float alpha = Math.min(1f, fall / 0.10f) * Math.min(1f, (1f - fall) / 0.15f);
            // the petal is two pixels: the second one circles the first as it tumbles
            float spin = t * 1.6f + i;
            float sx = class_3532.method_15362(spin) * PX;
            float sy = class_3532.method_15374(spin) * PX * 0.6f;
            pixel(buffer, entry, cx, rise, cz, PX, withAlpha(tip, peak * alpha));
            pixel(buffer, entry, cx + sx, rise + sy, cz, PX, withAlpha(core, peak * 0.8f * alpha));
        }
    }

    /** A slowly turning circle of 3x3 rune glyphs lying flat at the feet, with a faint dotted
     *  ring. */
    private static void runes(class_4587.class_4665 entry, class_4588 buffer, float t, int[] c) {
        int core = c[0];
        int glow = c[1];
        float rise = 1.465f; // just above the feet
        float ward = 0.78f;
        // One full turn every 28 time units.
        float turn = t * 6.2831855f / 28f;
        int glyphs = RUNES.length;
        for (int i = 0; i < glyphs; i++) {
            float angle = turn + i * 6.2831855f / glyphs;
            // a brightness wave running round the circle
            float wave = Math.max(0f, class_3532.method_15374(t * 1.3f - i * 6.2831855f / glyphs));
            float live = 0.3f + 0.7f * wave * wave;
            // the glyph's centre on the ring
            float gx = class_3532.method_15374(angle) * ward;
            float gz = class_3532.method_15362(angle) * ward;
            // the glyph's own frame: +u runs along the ring, +v runs outward along the spoke
            float ux = class_3532.method_15362(angle), uz = -class_3532.method_15374(angle);
            float vx = class_3532.method_15374(angle), vz = class_3532.method_15362(angle);
            int bits = RUNES[i];
            for (int r = 0; r < 3; r++) {
                for (int col = 0; col < 3; col++) {
                    // Bit 8 is the top-left cell and bit 0 the bottom-right, row by row; for
                    // example 341 = 101010101 lights the corners and the centre.
                    if ((bits >> (8 - (r * 3 + col)) & 1) == 0) continue;
                    float fx = (col - 1) * PX;
                    float fz = (r - 1) * PX;
                    float px = gx + ux * fx + vx * fz;
                    float pz = gz + uz * fx + vz * fz;
                    flat(buffer, entry, px, rise, pz, PX, withAlpha(core, 200f * live));
                }
            }
        }
        // a faint dotted ring so the circle reads
        int dash = 48;
        for (int i = 0; i < dash; i++) {
            // Every sixth dot is skipped, leaving eight gaps so the ring reads as dotted.
            if (i % 6 == 0) continue;
            float angle = turn + (i + 0.5f) * 6.2831855f / dash;
            flat(buffer, entry, class_3532.method_15374(angle) * ward, rise, class_3532.method_15362(angle) * ward,
                    0.6f * PX, withAlpha(glow, 45f));
        }
    }

    // ---- quads ----

    /** Two cross planes so the pixel never vanishes edge-on. */
    private static void pixel(class_4588 buffer, class_4587.class_4665 entry, float cx, float cy,
            float cz, float size, int color) {
        float s = size / 2;
        quad(buffer, entry, cx - s, cy - s, cz, cx + s, cy - s, cz, cx + s, cy + s, cz,
                cx - s, cy + s, cz, color);
        quad(buffer, entry, cx, cy - s, cz - s, cx, cy - s, cz + s, cx, cy + s, cz + s,
                cx, cy + s, cz - s, color);
    }

    /** A flat pixel at {@code cy}. */
    private static void flat(class_4588 buffer, class_4587.class_4665 entry, float cx, float cy,
            float cz, float size, int color) {
        float s = size / 2;
        quad(buffer, entry, cx - s, cy, cz - s, cx + s, cy, cz - s, cx + s, cy, cz + s,
                cx - s, cy, cz + s, color);
    }

    private static void quad(class_4588 buffer, class_4587.class_4665 entry,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4, int color) {
        // Scales only the alpha byte by FADE; for example alpha 200 at FADE 0.5 becomes 100, with
        // RGB unchanged.
        if (FADE < 1f) color = Math.round((color >>> 24) * FADE) << 24 | (color & 0xFFFFFF);
        buffer.method_56824(entry, x1, y1, z1).method_39415(color);
        buffer.method_56824(entry, x2, y2, z2).method_39415(color);
        buffer.method_56824(entry, x3, y3, z3).method_39415(color);
        // Two triangles, 1-2-3 and 1-3-4, make up the quad.
        buffer.method_56824(entry, x1, y1, z1).method_39415(color);
        buffer.method_56824(entry, x3, y3, z3).method_39415(color);
        buffer.method_56824(entry, x4, y4, z4).method_39415(color);
        // The same two triangles wound the other way, so the quad shows from both sides.
        buffer.method_56824(entry, x1, y1, z1).method_39415(color);
        buffer.method_56824(entry, x3, y3, z3).method_39415(color);
        buffer.method_56824(entry, x2, y2, z2).method_39415(color);
        buffer.method_56824(entry, x1, y1, z1).method_39415(color);
        buffer.method_56824(entry, x4, y4, z4).method_39415(color);
        buffer.method_56824(entry, x3, y3, z3).method_39415(color);
    }

    private static int withAlpha(int rgb, float alpha) {
        return Math.round(class_3532.method_15363(alpha, 0f, 255f)) << 24 | (rgb & 0xFFFFFF);
    }

    /** Deterministic per-particle scatter in 0..1. */
    private static float hash(int seed, int salt) {
        float x = class_3532.method_15374(seed * 12.9898f + salt * 78.233f) * 43758.5453f;
        // Keeps only the fractional part, so the result lies in 0..1 and is the same for every
        // frame with the same seed and salt.
        return x - (float) Math.floor(x);
    }
}
