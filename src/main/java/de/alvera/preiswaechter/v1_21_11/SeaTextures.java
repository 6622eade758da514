/*
 * Paints four textures on the CPU once and registers each under its sea id. Two are 128-pixel
 * tileable images built from noise, and two are 64-pixel skins laid out from the box UV
 * rectangles. make guards everything with the painted flag, while paint and paintSkin each fill an
 * image, upload it and register it. wave and cells stay tileable by wrapping lattice indices with
 * floorMod. Both skins share one layout, so the glow marks land on the matching skin features.
 */
package de.alvera.preiswaechter.v1_21_11;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Procedural sea textures: water surface, caustics, and a whale skin with its glow layer. */
final class SeaTextures {
    private SeaTextures() {
    }

    static final class_2960 WATER = own("water");

    static final class_2960 CAUSTIC = own("caustic");

    /** The whale's skin. */
    static final class_2960 WHALE = own("whale");

    /** Its glowing marks; transparent everywhere else. */
    static final class_2960 WHALE_GLOW = own("whale_glow");

    private static class_2960 own(String name) {
        return class_2960.method_60655("preiswaechter", "sea/" + name);
    }

    /**
     * Set before any painting starts; later calls to make return at once.
     */
    private static boolean painted;

    static void make() {
        if (painted) {
            return;
        }
        painted = true;
        paint(WATER, 128, (u, v) -> {
            // Three noise octaves at 6, 12 and 24 cells, with weights summing to 1; the offsets
            // and salts keep the octaves from matching.
            float swell = 0.55f * wave(u, v, 6, 3) + 0.3f * wave(u + 37f, v + 11f, 12, 7)
                    + 0.15f * wave(u + 5f, v + 71f, 24, 13);
            // fold peaks at 1 where swell is 0.5 and falls to 0 at swell 0 or 1. For example,
            // swell 0.25 gives fold 0.5, light 0.66 and alpha round(0.725 * 255) = 185.
            float fold = 1f - Math.abs(2f * swell - 1f);
            float light = 0.55f + 0.45f * fold * fold;
            int alpha = Math.round((0.55f + 0.35f * fold) * 255f);
            int gray = Math.round(light * 255f);
            return alpha << 24 | gray << 16 | gray << 8 | gray;
        });
        paint(CAUSTIC, 128, (u, v) -> {
            float lines = 0.65f * cells(u, v, 5, 1) + 0.35f * cells(u + 17f, v + 29f, 9, 2);
            float edge = Math.max(0f, 1f - lines / 0.16f);
            float bright = Math.min(1f, edge * edge * 1.2f);
            // Only alpha varies; the color is white.
            return Math.round(bright * 255f) << 24 | 0xFFFFFF;
        });
        paintSkin(WHALE, false);
        paintSkin(WHALE_GLOW, true);
    }

    private static void paintSkin(class_2960 id, boolean eyes) {
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), 64, 64, false);
        class_1011 pixels = texture.method_4525();
        // The background is the dark back color for the skin and fully transparent for the glow,
        // before the boxes paint over it.
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                pixels.method_61941(x, y, eyes ? 0 : 0xFF1C3060);
            }
        }
        // Each box unwraps as a cube net: top and bottom strips w wide and d tall, above a side
        // row h tall with widths d, w, d, w. For the head, that gives the top at (6,0) and the
        // sides starting at (0,6), (6,6), (14,6) and (20,6).
        for (int[] part : BOXES) {
            int u = part[0];
            int v = part[1];
            int w = part[2];
            int h = part[3];
            int d = part[4];
            int kind = part[5];
            face(pixels, u + d, v, w, d, kind, 0, eyes);
            face(pixels, u + d + w, v, w, d, kind, 1, eyes);
            face(pixels, u, v + d, d, h, kind, 2, eyes);
            face(pixels, u + d, v + d, w, h, kind, 3, eyes);
            face(pixels, u + d + w, v + d, d, h, kind, 4, eyes);
            face(pixels, u + 2 * d + w, v + d, w, h, kind, 5, eyes);
        }
        // Uploads the filled image before registering it.
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    /** Faces in cube UV order: 0 top, 1 bottom, then the four sides. */
    private static void face(class_1011 pixels, int ox, int oy, int w, int h, int kind,
            int face, boolean eyes) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = ox + x;
                int py = oy + y;
                if (px >= 64 || py >= 64) {
                    continue; // boxes may reach past the texture's edge
                }
                // u and v are pixel-center fractions within the face.
                float u = (x + 0.5f) / w;
                float v = (y + 0.5f) / h;
                // Skin pixels are forced opaque; glow pixels keep whatever alpha emission returns.
                pixels.method_61941(px, py, eyes ? emission(kind, face, x, y, w, h, u, v, px, py)
                        : 0xFF000000 | skin(kind, face, x, y, u, v, px, py));
            }
        }
    }

    private static int skin(int kind, int face, int x, int y, float u, float v, int px, int py) {
        // Grain is sampled by absolute pixel, so it runs continuously across neighboring faces.
        float grain = BigTextures.noise(px * 0.9f, py * 0.9f);
        // Per BOXES, kinds 3, 4 and 5 are the tail fin, belly fin and dorsal fin.
        boolean fin = kind == 3 || kind == 4 || kind == 5;
        int color;
        // Top faces, and every fin face except the bottom, get the back color.
        if (face == 0 || (fin && face != 1)) {
            color = mix(BACK_DARK, BACK, 0.4f + 0.6f * grain);
            if (!fin && BigTextures.hashInt(px, py) % 11 == 0) {
                color = mix(color, 0xC8D4E8, 0.7f); // pale flecks
            }
            if (fin && (x == 0 || y == 0)) {
                color = mix(color, 0x6A80B8, 0.5f); // fin edges
            }
        } else if (face == 1) {
            color = mix(BELLY, 0x7088A4, 0.25f * grain);
            if (x % 2 == 1) {
                color = mix(color, 0x55708E, 0.45f); // stripes across the belly
            }
        } else if (face == 3 && kind == 1) { // the jaw
            int dark = v < 0.58f ? mix(BACK_DARK, BACK, 0.5f + 0.5f * grain)
                    : mix(BELLY, 0x7088A4, 0.3f);
            color = dark;
            // Math.round(4.06f) - 1 is 3, so the mouth line is row 3 of the jaw face.
            if (y == Math.round(4.06f) - 1) {
                color = 0x0A1024; // the mouth line
            }
        } else {
            // The back-to-belly boundary wavers between 0.47 and 0.63 of the face height.
            float split = 0.55f + 0.08f * (float) Math.sin(px * 0.9f + py * 0.3f);
            color = v < split ? mix(BACK_DARK, BACK, 0.35f + 0.65f * grain)
                    : mix(BELLY, 0x7088A4, 0.3f * grain);
            if (v < split && BigTextures.hashInt(px * 3, py * 5) % 13 == 0) {
                color = mix(color, 0xC8D4E8, 0.6f); // flecks on the back
            }
            // Same row and columns as the eye glow in emission, so the glow sits on the dark eye.
            if (kind == 1 && y == 3 && ((face == 2 && x == 1) || (face == 4 && x == 4))) {
                color = 0x05070F; // an eye
            }
        }
        return color;
    }

    private static int emission(int kind, int face, int x, int y, int w, int h, float u, float v,
            int px, int py) {
        if (kind == 6) {
            return 0; // the mouth box never glows
        }
        boolean side = face == 2 || face == 4;
        if (kind == 1 && side) {
            if (y == 3 && ((face == 2 && x == 1) || (face == 4 && x == 4))) {
                return 0xFFE8FFFF; // the eyes themselves
            }
            return y == 1 && x % 2 == 0 ? 0xC07FF4FF : 0; // dots along the head
        }
        if ((kind == 0 || kind == 2) && side) {
            // Rows of dots along the sides, cyan or now and then violet.
            boolean light = y == Math.max(1, Math.round(0.3f * h)) && x % 3 == 0
                    || y == Math.round(0.62f * h) && x % 4 == 2;
            // The rows depend on h: the body's h of 7 gives rows 2 and 4, and the tail's h of 5
            // gives rows 2 and 3.
            if (light) {
                int spot = BigTextures.hashInt(px, py * 7);
                boolean violet = spot % 5 == 0;
                // A hash divisible by 3 gives alpha 240, otherwise 160; a hash divisible by 5
                // picks violet.
                return (spot % 3 == 0 ? 240 : 160) << 24 | (violet ? VIOLET : CYAN);
            }
            return 0;
        }
        if (kind == 0 && face == 0) { // the spine
            // The two center columns of the 8-wide body top, lit two rows on and one off.
            return (x == 3 || x == 4) && y % 3 != 2 ? 0xA07FF4FF : 0;
        }
        if (kind == 3 && face == 0) { // the very tips
            // The last row of the tail fin's top face.
            return y == h - 1 ? 0xC07FF4FF : 0;
        }
        return 0;
    }

    /**
     * Plain RGB without alpha; mix also returns RGB, and callers add alpha where needed.
     */
    private static final int BACK = 0x34548E;
    private static final int BACK_DARK = 0x1C3060;
    private static final int BELLY = 0x9DB3CB;
    private static final int CYAN = 0x7FF4FF;
    private static final int VIOLET = 0xB884FF;

    /** Cuboid UV boxes: u, v, width, height, depth, part kind. */
    private static final int[][] BOXES = {
            {0, 0, 8, 7, 6, 1},   // head
            {0, 13, 2, 2, 4, 6},  // mouth
            {22, 0, 8, 7, 13, 0}, // body
            {51, 0, 1, 4, 5, 5},  // dorsal fin
            {48, 20, 1, 4, 7, 4}, // belly fin
            {0, 19, 4, 5, 11, 2}, // tail
            {19, 20, 10, 1, 6, 3} // tail fin
    };

    /**
     * Linear blend per channel with t clamped to 0..1; the inputs' alpha is dropped. For example,
     * mix(0x000000, 0xFFFFFF, 0.5) gives 0x808080, since 127.5 rounds to 128.
     */
    private static int mix(int a, int b, float t) {
        float c = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * c);
        int g = Math.round(((a >> 8) & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * c);
        int n = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * c);
        return r << 16 | g << 8 | n;
    }

    private static void paint(class_2960 id, int size, Painter painter) {
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size,
                false);
        class_1011 pixels = texture.method_4525();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The painter receives pixel-center coordinates in 0..1.
                pixels.method_61941(x, y, painter.at((x + 0.5f) / size, (y + 0.5f) / size));
            }
        }
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    /** Tileable, smooth value noise in {@code 0..1}. */
    static float wave(float u, float v, int cells, int salt) {
        // Bilinear blend of four lattice values with smoothstep weights, so there are no visible
        // creases at cell edges.
        float x = u * cells;
        float y = v * cells;
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        float sx = fx * fx * (3f - 2f * fx);
        float sy = fy * fy * (3f - 2f * fy);
        // lattice wraps indices with floorMod, so x0 + 1 == cells reads cell 0 and the texture
        // tiles.
        float a = lattice(x0, y0, cells, salt);
        float b = lattice(x0 + 1, y0, cells, salt);
        float c = lattice(x0, y0 + 1, cells, salt);
        float d = lattice(x0 + 1, y0 + 1, cells, salt);
        return a + (b - a) * sx + (c - a) * sy + (a - b - c + d) * sx * sy;
    }

    private static float lattice(int x, int y, int cells, int salt) {
        // The low 16 hash bits scaled to 0..1; salt shifts the hash input so each layer differs.
        return (BigTextures.hashInt(Math.floorMod(x, cells) + salt * 131,
                Math.floorMod(y, cells) + salt * 71) & 0xFFFF) / 65535f;
    }

    /** Tileable cell noise: the gap between the nearest and second nearest random point. */
    static float cells(float u, float v, int cells, int salt) {
        float x = u * cells;
        float y = v * cells;
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float nearest = Float.MAX_VALUE;
        float second = Float.MAX_VALUE;
        // Checks the 3x3 neighborhood of cells; each cell holds one point inside its own square.
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                int cx = x0 + i;
                int cy = y0 + j;
                int hash = BigTextures.hashInt(Math.floorMod(cx, cells) + salt * 97,
                        Math.floorMod(cy, cells) + salt * 53);
                // The point's offset within its cell comes from the two low hash bytes, each in
                // 0..1.
                float px = cx + (hash & 0xFF) / 255f;
                float py = cy + ((hash >> 8) & 0xFF) / 255f;
                float dist = (float) Math.sqrt((px - x) * (px - x) + (py - y) * (py - y));
                // Keeps the two smallest distances seen so far.
                if (dist < nearest) {
                    second = nearest;
                    nearest = dist;
                } else if (dist < second) {
                    second = dist;
                }
            }
        }
        return second - nearest;
    }

    interface Painter {
        int at(float u, float v);
    }
}
