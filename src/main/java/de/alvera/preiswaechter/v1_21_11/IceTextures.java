package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Textures for the ice effects, generated in code and registered under
 * {@code preiswaechter:ice/}.
 */
final class IceTextures {

  /**
   * Identifiers exist before make(); they point at nothing until make() registers textures.
   */
  static final class_2960 FROST = own("frost");
  static final class_2960 FROST_GLINT = own("frost_glint");
  static final class_2960 AURORA = own("aurora");
  static final class_2960 SNOWFLAKE = own("snowflake");
  static final class_2960 CRYSTAL = own("crystal");
  static final class_2960 CRACKS = own("cracks");
  static final class_2960 BIRD = own("bird");
  static final class_2960 BIRD_GLOW = own("bird_glow");

  /**
   * Box layout on the 64×64 bird texture: u, v, width, height, depth, part. Parts 2 and 3 get
   * feather markings.
   */
  private static final int[][] BOXES = {
    {0, 8, 5, 3, 9, 0},
    {3, 20, 3, 2, 6, 1},
    {4, 29, 1, 1, 6, 1},
    {23, 12, 6, 2, 9, 2},
    {16, 24, 13, 1, 9, 3},
    {0, 0, 7, 3, 5, 4}
  };

  private static boolean painted;

  private IceTextures() {}

  private static class_2960 own(String name) {
    return class_2960.method_60655("preiswaechter", "ice/" + name);
  }

  static void make() {
    if (painted) {
      return;
    }
    painted = true;

    // frost creeping in from the edges of the square; the fern pattern sets how far it reaches
    paint(FROST, 256, (nx, ny) -> {
      float web = fern(nx, ny);
      float edgeDist = Math.min(1.0f - Math.abs(nx), 1.0f - Math.abs(ny));
      // how far in from the edge the frost reaches here, a little more toward the corners
      float threshold = 0.13f + 0.27f * web + 0.22f
          * Math.max(0.0f, 0.35f - (1.0f - Math.abs(nx)) * (1.0f - Math.abs(ny)));
      // Fades over 0.05 of the half-width, so the frost edge is soft rather than stepped.
      float ice = clamp((threshold - edgeDist) / 0.05f);
      if (ice <= 0.0f) {
        return 0;
      }
      // brighter right at the border
      float edge = 1.0f - clamp(edgeDist / 0.06f);
      float brightness = Math.min(1.0f, ice * (0.30f + 0.62f * web + 0.35f * edge));
      return argb(brightness, 0.84f + 0.16f * web, 0.92f + 0.08f * web, 1.0f);
    });

    // sparse single-pixel glints on the strongest frost strands
    paint(FROST_GLINT, 256, (nx, ny) -> {
      float web = fern(nx, ny);
      float edgeDist = Math.min(1.0f - Math.abs(nx), 1.0f - Math.abs(ny));
      float threshold = 0.13f + 0.27f * web;
      // Rounds back to pixel coordinates 0..256 so the hash is stable per texel.
      int gx = Math.round((nx + 1.0f) * 128.0f);
      int gy = Math.round((ny + 1.0f) * 128.0f);
      // About one texel in 23 among the strong strands gets a glint.
      boolean glint = web > 0.72f && BigTextures.hashInt(gx, gy) % 23 == 0;
      // Uses the threshold without the corner term, so glints stay a little inside the frost.
      if (!glint || edgeDist >= threshold) {
        return 0;
      }
      return argb(1.0f, 1.0f, 1.0f, 1.0f);
    });

    // aurora curtains: wavy vertical stripes that fade out toward the top
    paint(AURORA, 128, (nx, ny) -> {
      // v: 0 at the bottom edge, 1 at the top edge
      float v = (ny + 1.0f) / 2.0f;
      float u = (nx + 1.0f) / 2.0f;
      // vertical stripes with a slight waviness
      float wave = 0.6f * SeaTextures.wave(u, v * 0.15f, 24, 3)
          + 0.4f * SeaTextures.wave(u, v * 0.30f, 57, 9);
      // fades in over the bottom eighth and out toward the top
      float drape = clamp(v / 0.12f) * (float) Math.pow(1.0f - v, 1.5);
      float alpha = drape * (0.25f + 0.75f * (wave * wave));
      // green at the foot, turning violet toward the top
      float t = (float) Math.pow(v, 1.2);
      float red = mix(0.36f, 0.75f, t);
      float green = mix(1.00f, 0.49f, t);
      float blue = mix(0.66f, 1.00f, t);
      // a pink fringe along the lower edge
      if (v < 0.06f) {
        float haze = 1.0f - v / 0.06f;
        red = mix(red, 1.0f, haze * 0.70f);
        green = mix(green, 0.42f, haze * 0.70f);
        blue = mix(blue, 0.82f, haze * 0.70f);
      }
      return argb(clamp(alpha), red, green, blue);
    });

    // six-armed snowflake: three lines through the centre, each arm with a pair of side branches
    paint(SNOWFLAKE, 32, (nx, ny) -> {
      float r = (float) Math.sqrt(nx * nx + ny * ny);
      if (r > 0.95f) {
        return 0;
      }
      double angle = Math.atan2(ny, nx);
      float a = 0.0f;
      for (int arm = 0; arm < 3; arm++) {
        double ad = arm * Math.PI / 3.0;
        // Distance from the line through the centre at angle ad is |sin(angle - ad)| * r; width
        // 0.09.
        a = Math.max(a, clamp(1.0f - (float) Math.abs(Math.sin(angle - ad)) * r / 0.09f));
        // side branches halfway out on both ends of the line, pointing outward at 45°
        for (int s = -1; s <= 1; s += 2) {
          for (int g = -1; g <= 1; g += 2) {
            // Branch roots sit halfway out on the line, on both sides of the centre (g = ±1).
            double gr = g * 0.50 * Math.cos(ad), gy = g * 0.50 * Math.sin(ad);
            // For the far-side root the branch angle is turned by π so it still points away from
            // the centre.
            double fork = ad + s * Math.PI / 4.0 + (g < 0 ? Math.PI : 0.0);
            float along = (float) ((nx - (float) gr) * Math.cos(fork) + (ny - (float) gy) * Math.sin(fork));
            float across = (float) Math.abs(-(nx - (float) gr) * Math.sin(fork) + (ny - (float) gy) * Math.cos(fork));
            // Only 0.30 along the branch is drawn, on its outward side.
            if (along > 0.0f && along < 0.30f) {
              a = Math.max(a, clamp(1.0f - across / 0.07f));
            }
          }
        }
      }
      // Fades out over r 0.85..0.95, matching the cut at 0.95.
      return argb(a * clamp((0.95f - r) / 0.10f), 1.0f, 1.0f, 1.0f);
    });

    // crystal ice: streaky grain with two crisp slanted lines
    paint(CRYSTAL, 64, (nx, ny) -> {
      float grain = BigTextures.noise(nx * 4.0f + 3.0f, ny * 9.0f);
      // ridged noise stretched into streaks
      float crystals = 1.0f - Math.abs(2.0f * BigTextures.noise(nx * 2.0f, ny * 16.0f) - 1.0f);
      // two crisp slanted lines
      float leads = clamp(1.0f - Math.abs(nx - 0.25f * ny) / 0.040f) * 0.5f
          + clamp(1.0f - Math.abs(nx + 0.40f * ny - 0.3f) / 0.030f) * 0.4f;
      float light = 0.70f + 0.20f * grain + 0.25f * crystals * crystals + 0.40f * leads;
      float alpha = Math.min(1.0f, 0.50f + 0.25f * crystals + 0.30f * leads);
      return argb(alpha, 0.72f * light, 0.90f * light, Math.min(1.0f, light));
    });

    // the bird's skin and its glow layer
    paintBird(BIRD, false);
    paintBird(BIRD_GLOW, true);

    // nine cracks radiating from the centre
    paint(CRACKS, 128, (nx, ny) -> {
      float r = (float) Math.sqrt(nx * nx + ny * ny);
      if (r > 0.98f) {
        return 0;
      }
      double angle = Math.atan2(ny, nx);
      float a = 0.0f;
      for (int i = 0; i < 9; i++) {
        double a0 = i * Math.PI * 2.0 / 9.0 + 0.30 * Math.sin(i * 2.3) + 0.22 * Math.sin(r * 7.0f + i);
        // 2r|sin(Δ/2)| is the chord to the ray, so each crack is a half-line, not a full line
        // through the centre.
        float d = (float) Math.abs(Math.sin((angle - a0) / 2.0)) * 2.0f * r;
        // narrower toward the outside
        float width = 0.030f * (1.0f - 0.60f * r);
        a = Math.max(a, clamp(1.0f - d / width));
        // further out each crack splits off a branch bending to alternate sides
        if (r > 0.38f) {
          // The branch bends away from the crack linearly with r, by up to 0.42 rad near the rim.
          double a1 = a0 + (i % 2 == 0 ? 0.42 : -0.42) * (r - 0.38) / 0.6;
          float d2 = (float) Math.abs(Math.sin((angle - a1) / 2.0)) * 2.0f * r;
          a = Math.max(a, clamp(1.0f - d2 / (width * 0.8f)));
        }
      }
      return argb(a, 1.0f, 1.0f, 1.0f);
    });
  }

  /**
   * Paints a bird texture: a flat base, then all six faces of every box in {@link #BOXES}. The
   * glow variant starts transparent and fills in the light layer.
   */
  private static void paintBird(class_2960 id, boolean glow) {
    // Textures are created at 64×64 to match the coordinates in BOXES.
    class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), 64, 64, false);
    class_1011 image = texture.method_4525();
    // The glow base is fully transparent, so only box faces light up.
    int base = glow ? 0x00000000 : 0xFFCFEFFF;
    for (int y = 0; y < 64; y++) {
      for (int x = 0; x < 64; x++) {
        image.method_61941(x, y, base);
      }
    }
    for (int[] box : BOXES) {
      int bx = box[0], by = box[1], w = box[2], h = box[3], s = box[4], cell = box[5];
      // the two end faces first, then the four side faces of the usual cube unwrap
      int[][] faces = {
        {bx + s, by, w, s}, {bx + s + w, by, w, s}, {bx, by + s, s, h},
        {bx + s, by + s, w, h}, {bx + s + w, by + s, s, h}, {bx + 2 * s + w, by + s, w, h}
      };
      for (int f = 0; f < faces.length; f++) {
        int[] face = faces[f];
        for (int v = 0; v < face[3]; v++) {
          for (int u = 0; u < face[2]; u++) {
            int x = face[0] + u, y = face[1] + v;
            // Faces reaching past the 64-texel edge are cropped instead of throwing.
            if (x >= 64 || y >= 64) {
              continue;
            }
            image.method_61941(x, y, glow ? birdLight(cell, f, u, v, face[2], face[3])
                : birdSkin(cell, f, u, v, face[2], face[3], x, y));
          }
        }
      }
    }
    texture.method_4524();
    class_310.method_1551().method_1531().method_4616(id, texture);
  }

  /** Base colour of a bird texel: pale icy blue with noise, feather stripes on parts 2 and 3. */
  private static int birdSkin(int cell, int face, int u, int v, int w, int h, int x, int y) {
    float grain = BigTextures.noise(x * 0.8f, y * 0.8f);
    boolean wing = cell == 2 || cell == 3;
    float shade = 0.82f + 0.18f * grain;
    float red = 0.80f, green = 0.93f, blue = 1.0f;
    if (wing && face < 2) {
      // darker stripe every third column, white last row, brightening row by row
      if (u % 3 == 0) {
        red = 0.50f; green = 0.75f; blue = 0.95f;
      }
      if (v == h - 1) {
        red = green = blue = 1.0f;
      }
      // Shade rises from 0.85 on the first row to 1.0 on the last; the max avoids division by zero
      // when h is 1.
      shade *= 0.85f + 0.15f * v / Math.max(1, h - 1);
    } else if (face == 1) {
      shade *= 1.05f;
    }
    return argb(1.0f, red * shade, green * shade, blue * shade);
  }

  private static int birdLight(int cell, int face, int u, int v, int w, int h) {
    boolean wing = cell == 2 || cell == 3;
    // two bright dots on the fourth face of part 4
    if (cell == 4 && face == 3 && v == 1 && (u == 1 || u == w - 2)) {
      return argb(1.0f, 0.85f, 1.0f, 1.0f);
    }
    // feather markings on parts 2 and 3
    if (wing && face < 2) {
      // Offset by one column from the dark skin stripes at u % 3 == 0.
      if (u % 3 == 1 || v == 0) {
        // bright stripe every third column and along the first row
        return argb(0.85f, 0.60f, 0.95f, 1.0f);
      }
      // part 3 glows brighter toward its end
      if (cell == 3 && u >= w - 3) {
        return argb(0.90f, 0.80f, 1.0f, 1.0f);
      }
      return argb(0.40f, 0.75f, 0.92f, 1.0f);
    }
    // dotted pattern on the first face of part 1
    if (cell == 1 && face == 0 && u % 2 == 0) {
      return argb(0.70f, 0.60f, 0.90f, 1.0f);
    }
    return argb(0.30f, 0.80f, 0.95f, 1.0f); // faint glow everywhere else
  }

  /** Ridged noise in three octaves, 0..1, high along the ridges. */
  private static float fern(float nx, float ny) {
    // Each octave folded as 1 - |2n - 1| peaks where noise is 0.5, drawing thin ridges.
    float a = 1.0f - Math.abs(2.0f * BigTextures.noise(nx * 6.0f + 7.0f, ny * 6.0f + 2.0f) - 1.0f);
    float b = 1.0f - Math.abs(2.0f * BigTextures.noise(nx * 15.0f + 3.0f, ny * 15.0f + 11.0f) - 1.0f);
    float c = 1.0f - Math.abs(2.0f * BigTextures.noise(nx * 33.0f + 5.0f, ny * 33.0f) - 1.0f);
    // Weights add up to 1, and the clamp keeps the result within 0..1.
    return clamp(0.50f * a * a * a + 0.32f * b * b * b * b + 0.18f * c * c);
  }

  /**
   * Fills the texture through the painter, uploads it, then registers it under id.
   */
  private static void paint(class_2960 id, int size, Painter painter) {
    class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false);
    class_1011 image = texture.method_4525();
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        // pixel centres, mapped to the range -1..1 (x to the right, y upward)
        float nx = (x + 0.5f) / size * 2.0f - 1.0f;
        // Y is flipped so positive ny is the top of the image.
        float ny = 1.0f - (y + 0.5f) / size * 2.0f;
        image.method_61941(x, y, painter.at(nx, ny));
      }
    }
    texture.method_4524();
    class_310.method_1551().method_1531().method_4616(id, texture);
  }

  private static int argb(float alpha, float red, float green, float blue) {
    return Math.round(clamp(alpha) * 255.0f) << 24
        | Math.round(clamp(red) * 255.0f) << 16
        | Math.round(clamp(green) * 255.0f) << 8
        | Math.round(clamp(blue) * 255.0f);
  }

  private static float clamp(float v) {
    return Math.max(0.0f, Math.min(1.0f, v));
  }

  private static float mix(float a, float b, float t) {
    return a + (b - a) * t;
  }

  interface Painter {
    int at(float nx, float ny);
  }
}
