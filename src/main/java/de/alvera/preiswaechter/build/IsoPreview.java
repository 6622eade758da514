package de.alvera.preiswaechter.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Software-Maler fuer eine 2:1-Isometrie in ARGB-Pixel; Verdeckung entscheidet ein
 * Tiefenpuffer ueber x+y+z (groesserer Wert liegt vorn). Kein AWT, headless nutzbar.
 */
public final class IsoPreview {

  public record Image(int width, int height, int[] pixels) {
  }

  /**
   * Brightness factors per face: top unchanged, the east and south faces darker.
   */
  private static final float TOP = 1.0f;
  private static final float EAST = 0.8f;
  private static final float SOUTH = 0.64f;
  /** Skalenobergrenze in Pixel je Block. */
  private static final int MAX_SCALE = 8;

  private final int width;
  private final int height;
  private final int[] pixels;
  private final int[] depth;
  private final float scale;
  private final int originX;
  private final int originY;
  private final int[] sprite;

  public IsoPreview(int sizeX, int sizeY, int sizeZ, int paneWidth, int paneHeight) {
    // An isometric width of sizeX+sizeZ blocks; at least 1 so an empty size does not divide by
    // zero.
    int grid = Math.max(1, sizeX + sizeZ);
    // The height needs half the grid for the diamond plus sizeY for the height, e.g. grid 10,
    // sizeY 5: pane 200x100 gives min(20, 100/10) = 10.
    float fitted = Math.min(paneWidth / (float) grid, paneHeight / (grid / 2f + Math.max(1, sizeY)));
    // Ab Skala 1 auf gerade ganze Pixel runden (2 bis MAX_SCALE); darunter bleibt die echte Skala.
    scale = fitted >= 1 ? Math.max(2, Math.min(MAX_SCALE, 2 * (int) (fitted / 2))) : fitted;
    // Two extra pixels leave a border around rounded edges.
    width = Math.max(1, (int) Math.ceil(grid * scale) + 2);
    height = Math.max(1, (int) Math.ceil(grid * scale / 2 + sizeY * scale) + 2);
    // x-z reaches down to -sizeZ, so the origin is shifted right by that much; likewise downward
    // for the height.
    originX = (int) Math.ceil(sizeZ * scale) + 1;
    originY = (int) Math.ceil(sizeY * scale) + 1;
    pixels = new int[width * height];
    depth = new int[width * height];
    Arrays.fill(depth, Integer.MIN_VALUE);
    // Below scale 2 there is no sprite; block() then sets a single pixel.
    sprite = scale >= 2 ? sprite((int) scale) : new int[0]; // Tripel: dx, dy, Flaeche
  }

  public int width() {
    return width;
  }

  public int height() {
    return height;
  }

  /** Zeichnet den Block (x, y, z) in der Farbe color. */
  void block(int x, int y, int z, int color) {
    int front = x + y + z;
    if (scale < 2) {
      int px = originX + Math.round((x - z) * scale);
      // The -1 puts the point on the top face rather than the base corner.
      int py = originY + Math.round(((x + z) / 2f - y - 1) * scale);
      put(px, py, front, color);
      return;
    }
    int s = (int) scale;
    int px = originX + (x - z) * s;
    // Exact in whole numbers because s is even.
    int py = originY + (x + z) * s / 2 - y * s;
    int[] shades = {color, shade(color, EAST), shade(color, SOUTH)};
    for (int i = 0; i < sprite.length; i += 3) {
      put(px + sprite[i], py + sprite[i + 1], front, shades[sprite[i + 2]]);
    }
  }

  private void put(int px, int py, int front, int color) {
    if (px < 0 || py < 0 || px >= width || py >= height) {
      return;
    }
    int index = py * width + px;
    // A larger x+y+z is closer to the viewer; >= lets the later of two equal-depth blocks win.
    if (front >= depth[index]) { // gleiche Tiefe: der spaeter gemalte Block bleibt vorn
      depth[index] = front;
      pixels[index] = color;
    }
  }

  public Image image() {
    // A copy, so later block() calls do not change an image already handed out.
    return new Image(width, height, pixels.clone());
  }

  /**
   * Alpha is always set to opaque, the source alpha is dropped; each channel is multiplied and
   * rounded, e.g. 200*0.8 = 160.
   */
  private static int shade(int color, float factor) {
    return 0xFF000000
        | (Math.round(((color >> 16) & 0xFF) * factor) << 16)
        | (Math.round(((color >> 8) & 0xFF) * factor) << 8)
        | Math.round((color & 0xFF) * factor);
  }

  /**
   * Schablone eines Wuerfels der Groesse {@code size}: je Flaeche (oben, Ost, Sued) die
   * Pixel, die sie deckt, als Tripel (dx, dy, Flaeche). Jedes Pixel gehoert der ersten
   * Flaeche, die es deckt.
   */
  private static int[] sprite(int size) {
    float[][][] faces = {
      {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}}, // oben
      {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}}, // ost
      {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}}, // sued
    };
    List<Integer> out = new ArrayList<>();
    // Marks pixels already assigned; the range of ±(2·size+1) covers the whole projected cube.
    boolean[][] doubled = new boolean[4 * size + 2][4 * size + 2];
    // Order top, east, south: on shared edges the top wins, then east.
    for (int face = 0; face < 3; face++) {
      float[] fx = new float[4];
      float[] fy = new float[4];
      for (int i = 0; i < 4; i++) {
        float[] c = faces[face][i];
        fx[i] = (c[0] - c[2]) * size;
        fy[i] = (c[0] + c[2]) * size / 2 - c[1] * size;
      }
      for (int dy = -2 * size - 1; dy <= 2 * size + 1; dy++) {
        for (int dx = -2 * size - 1; dx <= 2 * size + 1; dx++) {
          int ix = dx + 2 * size + 1;
          int iy = dy + 2 * size + 1;
          if (ix < 0 || iy < 0 || ix >= doubled.length || iy >= doubled.length || doubled[ix][iy]) {
            continue;
          }
          // The extra sample points close gaps along steep edges, which the center point alone
          // would leave.
          if (covers(dx, dy, fx, fy)) { // Pixel noch frei und von dieser Flaeche gedeckt
            doubled[ix][iy] = true;
            out.add(dx);
            out.add(dy);
            out.add(face);
          }
        }
      }
    }
    int[] sprite = new int[out.size()];
    for (int i = 0; i < sprite.length; i++) {
      sprite[i] = out.get(i);
    }
    return sprite;
  }

  /** Deckt, wenn die Pixelmitte oder einer von vier Punkten nahe der Mitte im Polygon liegt. */
  private static boolean covers(int dx, int dy, float[] fx, float[] fy) {
    return inside(dx + 0.5f, dy + 0.5f, fx, fy) || inside(dx + 0.2f, dy + 0.5f, fx, fy)
        || inside(dx + 0.8f, dy + 0.5f, fx, fy) || inside(dx + 0.5f, dy + 0.2f, fx, fy)
        || inside(dx + 0.5f, dy + 0.8f, fx, fy);
  }

  private static boolean inside(float px, float py, float[] fx, float[] fy) {
    boolean insideFlag = false;
    // Even-odd ray cast: every edge crossed to the right of the point flips the state.
    for (int i = 0, j = fx.length - 1; i < fx.length; j = i++) {
      boolean cross = (fy[i] > py) != (fy[j] > py);
      if (cross && px < (fx[j] - fx[i]) * (py - fy[i]) / (fy[j] - fy[i]) + fx[i]) {
        insideFlag = !insideFlag;
      }
    }
    return insideFlag;
  }
}
