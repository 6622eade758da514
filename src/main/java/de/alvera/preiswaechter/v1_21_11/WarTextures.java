/*
 * Recolours the dragon skin and eye textures once. make reads both images through the resource
 * manager and writes a recoloured copy of the skin; it recolours the eye image in place. It then
 * registers both under preiswaechter:show/ and points the static skin and eyes ids at them. The
 * skin pass first maps every opaque pixel onto a red palette by luminance. On a 256-wide texture
 * it then repaints each box face of the model through color, which picks a palette per part kind
 * and face and adds gems. Palette picks go through shade with a noise that changes per 2x2 pixel
 * cell.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * Recolours the vanilla dragon textures: the skin in red, cream and gold with ruby gems, keeping the
 * brightness of the original, and the eye glow in amber.
 */
final class WarTextures {

    private static final String DRAGON = "textures/entity/enderdragon/";

    /**
     * Palettes run from dark to light; shade picks an entry by t in [0, 1).
     */
    private static final int[] RED = colors(0x7E0A12, 0xA40F19, 0xBE151E, 0xD21D25, 0xE5302F, 0xF24A3E);
    private static final int[] CREAM = colors(0xB8946A, 0xD2B286, 0xE6CA9E, 0xF2DDB8, 0xFAEBCD);
    private static final int[] GOLD = colors(0x8A5A20, 0xB07A32, 0xD29E4E, 0xEBC072, 0xF8DC9A, 0xFFF0C4);
    private static final int[] MOUTH = colors(0x2A0306, 0x4A070C, 0x6A0C12);
    private static final int[] RUBY = colors(0x5A000C, 0x9A0018, 0xD8102C, 0xFF4058, 0xFFB0BC);

    /** Part kinds, the last entry of each box. */
    private static final int BODY = 0, SPIKE = 1, SEGMENT = 2, LIP = 3, HEAD = 4, NOSTRIL = 5, JAW = 6,
        BONE = 7, MEMBRANE = 8, LEG = 9, FOOT = 10;

    /** UV boxes of the dragon model on the 256x256 texture: {startU, startV, width, height, depth, part}. */
    private static final int[][] BOXES = {
        {0, 0, 24, 24, 64, BODY},
        {220, 53, 2, 6, 12, SPIKE},
        {192, 104, 10, 10, 10, SEGMENT},
        {48, 0, 2, 4, 6, SPIKE},
        {176, 44, 12, 5, 16, LIP},
        {112, 30, 16, 16, 16, HEAD},
        {0, 0, 2, 4, 6, SPIKE},
        {112, 0, 2, 2, 4, NOSTRIL},
        {176, 65, 12, 4, 16, JAW},
        {112, 88, 56, 8, 8, BONE},
        {-56, 88, 56, 0, 56, MEMBRANE},
        {112, 136, 56, 4, 4, BONE},
        {-56, 144, 56, 0, 56, MEMBRANE},
        {112, 104, 8, 24, 8, LEG},
        {226, 138, 6, 24, 6, LEG},
        {144, 104, 8, 4, 16, FOOT},
        {0, 0, 16, 32, 16, LEG},
        {196, 0, 12, 32, 12, LEG},
        {112, 0, 18, 6, 24, FOOT},
    };

    /**
     * Indices match the order of the faces array built in paint.
     */
    private static final int TOP = 0, BOTTOM = 1, WEST = 2, NORTH = 3, EAST = 4, SOUTH = 5;

    /** Replaced by the recoloured textures in make(). */
    static class_2960 skin = class_2960.method_60656(DRAGON + "dragon.png");
    static class_2960 eyes = class_2960.method_60656(DRAGON + "dragon_eyes.png");

    private static boolean made;

    private WarTextures() {}

    /** Builds the recoloured dragon textures once. */
    static void make() {
        if (made) return;
        // The flag is set before any work, so a failed read is not retried on later calls.
        made = true;
        class_1011 skinImage = read(skin);
        if (skinImage != null) {
            // The copy has the source's width and height; the source is closed after painting and
            // the copy goes to the registered texture.
            class_1011 fired = new class_1011(skinImage.method_4307(), skinImage.method_4323(), true);
            paint(skinImage, fired);
            skinImage.close();
            skin = register("fire_dragon", fired);
        }
        class_1011 socketImage = read(eyes);
        if (socketImage != null) {
            // The eye image is changed in place; fully transparent pixels are left as they are.
            for (int y = 0; y < socketImage.method_4323(); y++) {
                for (int x = 0; x < socketImage.method_4307(); x++) {
                    int argb = socketImage.method_61940(x, y);
                    if ((argb >>> 24) == 0) continue;
                    socketImage.method_61941(x, y, amber(argb));
                }
            }
            eyes = register("fire_dragon_eyes", socketImage);
        }
    }

    /** Turns the eye glow into amber: bright pixels go yellow, dim ones stay deep orange. */
    private static int amber(int argb) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // Brightness weights the strongest channel by 0.4 and green by 0.6. White gives value 1,
        // so 0xFF red, green 255 and blue 60; r 0.2, g 0.1, b 0 gives 0.14, so 0xE6 red, green 127
        // and blue 0x0A.
        float value = Math.max(r, Math.max(g, b)) * 0.4f + g * 0.6f;
        int red = value > 0.3f ? 0xFF : 0xE6;
        int green = value > 0.3f ? channel(150 + 105 * value) : channel(110 + 120 * value);
        int blue = value > 0.3f ? channel(40 * value + 20 * value * value) : 0x0A;
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns null when the resource is missing or reading throws, and make then skips that
     * texture.
     */
    private static class_1011 read(class_2960 location) {
        Optional<class_3298> resource = class_310.method_1551().method_1478().method_14486(location);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().method_14482()) {
            return class_1011.method_4309(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static class_2960 register(String name, class_1011 image) {
        class_2960 id = class_2960.method_60655("preiswaechter", "show/" + name);
        class_1043 texture = new class_1043(() -> "ChronoKit " + name, image);
        // The texture is uploaded before it is registered with the texture manager.
        texture.method_4524(); // upload
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }

    /** Recolours every pixel red by its brightness, then paints each model box face by face with the
     *  scheme of its part. The boxes are only painted on a 256 px wide texture. */
    private static void paint(class_1011 source, class_1011 target) {
        int w = source.method_4307();
        int h = source.method_4323();
        // Any width other than exactly 256 gets only the red mapping of the first pass.
        float s = w / 256f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.method_61940(x, y);
                // Transparent pixels become 0; the rest keep their alpha and take a red by their
                // luminance.
                target.method_61941(x, y, (argb >>> 24) == 0 ? 0 : with(argb, red(x, y, light(argb))));
            }
        }
        if (s != 1f) return;
        for (int[] b : BOXES) {
            int u = b[0], v = b[1], bw = b[2], bh = b[3], dep = b[4];
            // net of the cube: {startU, startV, width, height} per face
            int[][] faces = {
                {u + dep, v, bw, dep},              // top
                {u + dep + bw, v, bw, dep},         // bottom
                {u, v + dep, dep, bh},              // west
                {u + dep, v + dep, bw, bh},         // north
                {u + dep + bw, v + dep, dep, bh},   // east
                {u + 2 * dep + bw, v + dep, bw, bh} // south
            };
            for (int f = 0; f < faces.length; f++) {
                int[] r = faces[f];
                for (int fv = 0; fv < r[3]; fv++) {
                    for (int fu = 0; fu < r[2]; fu++) {
                        int px = r[0] + fu;
                        int py = r[1] + fv;
                        // This check drops face pixels that fall outside the image, such as those
                        // of boxes with a negative start.
                        if (px < 0 || py < 0 || px >= w || py >= h) continue;
                        int argb = source.method_61940(px, py);
                        if ((argb >>> 24) == 0) continue;
                        int painted = color(b[5], f, fu, fv, r[2], r[3], px, py, light(argb));
                        target.method_61941(px, py, with(argb, painted));
                    }
                }
            }
        }
    }

    /** Colours one pixel of a box face by its part; body and head fronts carry a ruby gem. */
    private static int color(int type, int face, int u, int v, int faceW, int faceH, int px, int py, float light) {
        // band covers the lowest rows of a face: with faceH 24, max(2, round(9.12)) = 9, so rows
        // 15 to 23.
        boolean band = v >= faceH - Math.max(2, Math.round(faceH * 0.38f));
        boolean side = face == WEST || face == EAST || face == NORTH || face == SOUTH;
        switch (type) {
            case BODY, SEGMENT -> {
                if (type == BODY && face == NORTH) {
                    // On the 24x24 body front the gem centres at (11, 10) with radius 3.
                    int gem = gem(u, v, faceW / 2 - 1, faceH / 2 - 2, 3);
                    if (gem != 0) return gem;
                }
                // The body is red, except for the bottom face and the lower band of the side
                // faces, which are cream.
                return face != BOTTOM && (!side || !band) ? red(px, py, light) : cream(px, py, light);
            }
            case SPIKE, BONE -> {
                float gold = face == TOP || face == NORTH ? 0.55f : 0.45f;
                return gold(px, py, light, gold);
            }
            case LIP -> {
                // Inner faces are dark mouth colours; the last row of the side faces alternates
                // cream and mouth by even or odd u, like teeth.
                if (face == BOTTOM || face == SOUTH) return shade(MOUTH, 0.5f + light * 2.0f);
                if (side && v == faceH - 1) return u % 2 == 0 ? CREAM[4] : MOUTH[1];
                return red(px, py, light);
            }
            case HEAD -> {
                if (face == NORTH) {
                    int gem = gem(u, v, faceW / 2 - 1, 2, 2);
                    if (gem != 0) return gem;
                }
                return face == BOTTOM ? cream(px, py, light) : red(px, py, light);
            }
            case NOSTRIL -> {
                return MOUTH[0];
            }
            case JAW -> {
                if (face == TOP || face == SOUTH) return shade(MOUTH, 0.5f + light * 2.0f);
                // The jaw's teeth are in its first row, with odd u in cream.
                if (side && v == 0) return u % 2 == 1 ? CREAM[4] : MOUTH[1];
                return cream(px, py, light);
            }
            case MEMBRANE -> {
                // bright pixels (the ribs) in gold, the skin between them in red
                return light > 0.22f ? gold(px, py, light, 0.55f) : red(px, py, light + 0.02f);
            }
            case FOOT -> {
                // The front face and the last four rows of the top are gold, with every third
                // column in red.
                if (face == NORTH || (face == TOP && v >= faceH - 4)) {
                    return u % 3 == 2 ? RED[1] : gold(px, py, light, 0.6f);
                }
                return face == BOTTOM ? cream(px, py, light) : red(px, py, light);
            }
            default -> { // LEG and others: red body surface
                return red(px, py, light);
            }
        }
    }

    /** Diamond gem centred at (cx, cy) on a face. 0 = no gem (→ regular surface). */
    private static int gem(int px, int py, int cx, int cy, int radius) {
        // Manhattan distance shapes a diamond. For radius 3: distance 5 or more gives 0, 4 is the
        // bezel, 3 the rim, and inside, the upper-left quarter gets the brightest rubies.
        int manhattan = Math.abs(px - cx) + Math.abs(py - cy);
        if (manhattan > radius + 1) return 0; // not part of the gem
        if (manhattan > radius) return py < cy ? GOLD[4] : GOLD[2]; // bezel
        if (manhattan == radius) return GOLD[3]; // rim highlight
        // facets: the upper left ones brightest
        boolean north = px < cx && py < cy;
        if (north) return manhattan <= 1 ? RUBY[4] : RUBY[3];
        return px + py < cx + cy + 1 ? RUBY[2] : RUBY[1];
    }

    /** Maps the brightness onto the red palette, with a mosaic of 2x2 cells. */
    private static int red(int u, int v, float light) {
        // t is 0.5 at luminance 0.11; luminance 0.2 with zero noise gives 0.698, and 0.698 * 6
        // selects RED[4].
        float t = 0.50f + 0.22f * noise(u, v) + (light - 0.11f) * 2.2f;
        return shade(RED, t);
    }

    private static int cream(int u, int v, float light) {
        float t = 0.55f + 0.15f * noise(u, v) + (light - 0.11f) * 2.0f;
        return shade(CREAM, t);
    }

    private static int gold(int u, int v, float light, float brightness) {
        return shade(GOLD, brightness + 0.12f * noise(u, v) + (light - 0.45f) * 0.8f);
    }

    private static float noise(int u, int v) {
        // Halving u and v gives every 2x2 cell the same value; the result lies in [-1, 0.998].
        int hash = (u / 2) * 73856093 ^ (v / 2) * 19349663;
        return (hash & 0xFFFF) % 1000 / 500f - 1f;
    }

    private static int shade(int[] palette, float t) {
        // t is clamped to [0, 0.999], so the index stays below the palette length even for t >= 1.
        int index = (int) (Math.max(0f, Math.min(0.999f, t)) * palette.length);
        return palette[index];
    }

    private static float light(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Weighted luminance in the range 0 to 1.
        return (0.30f * r + 0.59f * g + 0.11f * b) / 255f;
    }

    private static int with(int argb, int rgb) {
        // Keeps the source alpha and takes only the RGB of the new colour.
        return (argb & 0xFF000000) | (rgb & 0x00FFFFFF);
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static int[] colors(int... values) {
        return values;
    }
}
