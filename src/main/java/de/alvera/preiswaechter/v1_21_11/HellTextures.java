package de.alvera.preiswaechter.v1_21_11;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Demon body textures, recoloured at runtime from the vanilla warden textures. If a vanilla
 * texture cannot be read, it is kept as it is.
 */
final class HellTextures {

  /**
   * Relative path under the default namespace, completed by vanilla().
   */
  private static final String WARDEN = "textures/entity/warden/";

  // Brightness stops (level, red, green, blue) from black through ember red and orange to near-white.
  private static final float[][] EMBER = {
    {0.00f, 0.02f, 0.00f, 0.00f},
    {0.35f, 0.35f, 0.02f, 0.03f},
    {0.60f, 0.78f, 0.10f, 0.03f},
    {0.80f, 1.00f, 0.45f, 0.08f},
    {1.00f, 1.00f, 0.90f, 0.55f}
  };
  // The same kind of stops in violet, for the shadow veins.
  private static final float[][] SOUL = {
    {0.00f, 0.02f, 0.00f, 0.04f},
    {0.35f, 0.22f, 0.03f, 0.40f},
    {0.60f, 0.55f, 0.15f, 0.95f},
    {0.80f, 0.78f, 0.45f, 1.00f},
    {1.00f, 0.95f, 0.85f, 1.00f}
  };

  // Vanilla warden layers until make() replaces them with the painted ones.
  static class_2960 skin = vanilla("warden.png");
  static class_2960 veins = vanilla("warden_bioluminescent_layer.png");
  static class_2960 heart = vanilla("warden_heart.png");
  static class_2960 spots = vanilla("warden_pulsating_spots_1.png");
  /**
   * Same source as veins; make() paints it into a second texture in violet.
   */
  static class_2960 shadowVeins = vanilla("warden_bioluminescent_layer.png");

  private static boolean made;

  private HellTextures() {}

  /**
   * Runs once; later calls keep the identifiers from the first run, including vanilla fallbacks.
   */
  static void make() {
    if (made) {
      return;
    }
    made = true;
    skin = paint(skin, "demon_skin", HellTextures::flesh);
    // Veins get alpha multiplied by 2.6, capped at 255, so faint glow texels turn solid.
    veins = paint(veins, "demon_veins", pixel -> glow(pixel, EMBER, 0.55f, 2.6f));
    heart = paint(heart, "demon_heart", pixel -> glow(pixel, EMBER, 0.55f, 1.0f));
    spots = paint(spots, "demon_spots", pixel -> glow(pixel, EMBER, 0.60f, 1.0f));
    shadowVeins = paint(shadowVeins, "shadow_veins", pixel -> glow(pixel, SOUL, 0.60f, 3.0f));
  }

  private static class_2960 vanilla(String name) {
    return class_2960.method_60656(WARDEN + name);
  }

  /**
   * Reads a vanilla texture, recolours its visible pixels and registers the result under
   * {@code preiswaechter:show/<name>}. If the resource is missing or cannot be read, the vanilla
   * texture is kept.
   */
  private static class_2960 paint(class_2960 source, String name, IntUnaryOperator pixels) {
    class_310 minecraft = class_310.method_1551();
    // A missing resource keeps the vanilla identifier instead of failing.
    Optional<class_3298> resource = minecraft.method_1478().method_14486(source);
    if (resource.isEmpty()) {
      return source;
    }
    try (InputStream in = resource.get().method_14482()) {
      class_1011 image = class_1011.method_4309(in);
      for (int y = 0; y < image.method_4323(); y++) {
        for (int x = 0; x < image.method_4307(); x++) {
          int pixel = image.method_61940(x, y);
          // Fully transparent texels stay untouched, so cut-out areas keep their shape.
          if (pixel >>> 24 != 0) {
            image.method_61941(x, y, pixels.applyAsInt(pixel));
          }
        }
      }
      class_2960 id = class_2960.method_60655("preiswaechter", "show/" + name);
      class_1043 texture = new class_1043(() -> "ChronoKit " + name, image);
      texture.method_4524();
      minecraft.method_1531().method_4616(id, texture);
      return id;
    } catch (IOException | RuntimeException ignored) {
      return source;
    }
  }

  /**
   * Recolours the skin: dark texels turn deep red, bright ones blend back toward a warm tint of
   * their own luminance.
   */
  private static int flesh(int pixel) {
    int alpha = pixel >>> 24;
    float red = (pixel >> 16 & 0xFF) / 255.0f;
    float green = (pixel >> 8 & 0xFF) / 255.0f;
    float blue = (pixel & 0xFF) / 255.0f;

    /* Texels clearly greener or bluer than red go onto the ember gradient. */
    if ((green + blue) / 2.0f - red > 0.12f) {
      return pack(alpha, EMBER, 0.55f + 0.45f * Math.max(green, blue));
    }

    float luma = 0.30f * red + 0.59f * green + 0.11f * blue;
    // Dark texels get a red floor of 0.12; the dark tint saturates once luma reaches about 0.25.
    float dark = Math.min(1.0f, 0.12f + 3.5f * luma);
    // Blends from the dark tint at luma 0.3 fully into the warm luma tint at luma 0.5.
    float bright = Math.max(0.0f, Math.min(1.0f, (luma - 0.3f) / 0.2f));
    return pack(alpha, mix(0.85f * dark, 1.05f * luma, bright), mix(0.11f * dark, 0.85f * luma, bright),
        mix(0.09f * dark, 0.62f * luma, bright));
  }

  /** Maps a glow texel's brightness onto the given stops and boosts its alpha. */
  private static int glow(int pixel, float[][] stops, float floor, float boost) {
    int alpha = Math.min(255, Math.round((pixel >>> 24) * boost));
    float red = (pixel >> 16 & 0xFF) / 255.0f;
    float green = (pixel >> 8 & 0xFF) / 255.0f;
    float blue = (pixel & 0xFF) / 255.0f;
    // Brightness 0 maps to floor, full brightness to floor + 0.6, clamped to 1 in pack.
    float density = floor + 0.60f * Math.max(red, Math.max(green, blue));
    return pack(alpha, stops, density);
  }

  private static int pack(int alpha, float[][] stops, float density) {
    float level = Math.max(0.0f, Math.min(1.0f, density));
    // Stops must be sorted by level and start at 0, so every clamped level finds a segment.
    for (int i = 1; i < stops.length; i++) {
      if (level <= stops[i][0]) {
        float[] a = stops[i - 1];
        float[] b = stops[i];
        // E.g. level 0.7 between stops 0.60 and 0.80 gives t = 0.5.
        float t = (level - a[0]) / (b[0] - a[0]);
        return pack(alpha, mix(a[1], b[1], t), mix(a[2], b[2], t), mix(a[3], b[3], t));
      }
    }
    // Reached only if the last stop is below 1; the last colour is held.
    float[] last = stops[stops.length - 1];
    return pack(alpha, last[1], last[2], last[3]);
  }

  private static int pack(int alpha, float red, float green, float blue) {
    return alpha << 24
        | channel(red) << 16
        | channel(green) << 8
        | channel(blue);
  }

  private static int channel(float value) {
    return Math.round(Math.max(0.0f, Math.min(1.0f, value)) * 255.0f);
  }

  private static float mix(float a, float b, float t) {
    return a + (b - a) * t;
  }
}
