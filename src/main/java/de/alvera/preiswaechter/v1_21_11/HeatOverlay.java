package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.DragonFire;

import net.minecraft.class_310;
import net.minecraft.class_4608;

/**
 * Light-texture rows used as colour palettes; a packed light value picks one of sixteen steps on a
 * row.
 */
public interface HeatOverlay {

  int ROW = 1;
  int CHARGE_ROW = 2;
  int VOID_ROW = 4;
  int GOLD_ROW = 5;
  int TIME_ROW = 6;
  int BLOSSOM_ROW = 7;
  int SOUL_ROW = 8;

  void preiswaechter$paintHeat(int row);

  /** Replaces one row of the light texture with sixteen ARGB colours. */
  void preiswaechter$paintRow(int row, int[] argb);

  /** Packed light value on the charge row. */
  static int charge(float level) {
    return pack(level, CHARGE_ROW);
  }

  /** Packed light value on the void row. */
  static int shadow(float level) {
    return pack(level, VOID_ROW);
  }

  /** Packed light value on the gold row. */
  static int gold(float level) {
    return pack(level, GOLD_ROW);
  }

  /** Packed light value on the time row. */
  static int time(float level) {
    return pack(level, TIME_ROW);
  }

  /** Packed light value on the soul row. */
  static int soul(float level) {
    return pack(level, SOUL_ROW);
  }

  /** Packed light value on the blossom row. */
  static int blossom(float level) {
    return pack(level, BLOSSOM_ROW);
  }

  private static int pack(float level, int row) {
    // Rows are painted on first use, so every packed value already points at coloured texels.
    Holder.paint();
    // Level is clamped to 0..1 and rounded to a step 0..15, e.g. 0.5 gives round(7.5) = 8.
    int step = Math.round(Math.max(0.0f, Math.min(1.0f, level)) * 15.0f);
    return class_4608.method_23625(step, row);
  }

  /**
   * Sixteen ARGB steps blending {@code from} into {@code to}; the alpha runs from
   * {@code 1 - start} down to {@code 1 - end}.
   */
  private static int[] ramp(float[] from, float[] to, float start, float end) {
    // Step i uses t = i / 15, so step 0 is exactly from and step 15 exactly to.
    int[] argb = new int[16];
    for (int i = 0; i < 16; i++) {
      float t = i / 15.0f;
      // Alpha is 1 minus the blended fade, e.g. start 0.10 gives alpha round(0.9 * 255) = 230 at
      // step 0.
      int alpha = channel(1.0f - (start + (end - start) * t));
      argb[i] = alpha << 24 | channel(from[0] + (to[0] - from[0]) * t) << 16
          | channel(from[1] + (to[1] - from[1]) * t) << 8
          | channel(from[2] + (to[2] - from[2]) * t);
    }
    return argb;
  }

  static int at(float intensity) {
    Holder.paint();
    // Multiplies by 0.88..1.00, one sine cycle about every 283 ms (2π × 45), so the heat row
    // shimmers.
    float flicker = 0.94f + 0.06f * (float) Math.sin(System.currentTimeMillis() / 45.0);
    float value = Math.max(0.0f, Math.min(1.0f, intensity * flicker));
    return class_4608.method_23625(Math.round(value * 15.0f), ROW);
  }

  /** ARGB veil colour for a light level (0..15), hued by {@link DragonFire#hue}. */
  static int color(int light) {
    float level = light / 15.0f;
    float[] hue = DragonFire.hue(level);
    // Alpha falls from 0.7 at light 0 to 0.25 at light 15.
    int alpha = channel(1.0f - (0.3f + 0.45f * level));
    return alpha << 24 | channel(hue[0]) << 16 | channel(hue[1]) << 8 | channel(hue[2]);
  }

  private static int channel(float value) {
    // Clamps before scaling so out-of-range inputs still fit one byte.
    return Math.round(Math.max(0.0f, Math.min(1.0f, value)) * 255.0f);
  }

  final class Holder {

    /**
     * Set before painting, so a failure partway through is never retried.
     */
    private static boolean painted;

    private Holder() {}

    static void paint() {
      if (painted) {
        return;
      }
      painted = true;

      // The game renderer's light texture must implement HeatOverlay for this cast to succeed.
      HeatOverlay overlay = (HeatOverlay) class_310.method_1551().field_1773.method_22975();
      overlay.preiswaechter$paintHeat(ROW);

      // Each row fades from the first colour at the lowest step to the second at the highest.
      overlay.preiswaechter$paintRow(CHARGE_ROW,
          ramp(new float[] {0.30f, 0.55f, 1.00f}, new float[] {0.85f, 0.95f, 1.00f}, 0.10f, 0.70f));
      overlay.preiswaechter$paintRow(VOID_ROW,
          ramp(new float[] {0.25f, 0.10f, 0.40f}, new float[] {0.08f, 0.01f, 0.16f}, 0.10f, 0.82f));
      overlay.preiswaechter$paintRow(GOLD_ROW,
          ramp(new float[] {1.00f, 0.62f, 0.12f}, new float[] {1.00f, 0.84f, 0.36f}, 0.10f, 0.60f));
      overlay.preiswaechter$paintRow(TIME_ROW,
          ramp(new float[] {0.24f, 0.88f, 1.00f}, new float[] {0.85f, 0.99f, 1.00f}, 0.10f, 0.74f));
      overlay.preiswaechter$paintRow(BLOSSOM_ROW,
          ramp(new float[] {1.00f, 0.62f, 0.80f}, new float[] {1.00f, 0.86f, 0.93f}, 0.08f, 0.50f));
      overlay.preiswaechter$paintRow(SOUL_ROW,
          ramp(new float[] {0.20f, 0.90f, 0.45f}, new float[] {0.75f, 1.00f, 0.82f}, 0.10f, 0.70f));
    }
  }
}
