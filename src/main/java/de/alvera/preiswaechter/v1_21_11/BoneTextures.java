/*
 * Builds two replacement dragon textures once and swaps the ids in skin and eyes to point at them.
 * make() reads the stock skin and eye images. paint() clears a blank copy of the skin and fills it
 * face by face over the BOXES table. Each box face is coloured by color(), which maps a pixel's
 * luminance from light() to a shade through bone(). The eye image is read before painting because
 * its opaque pixels mark the head's dark sockets; it is recoloured in place afterwards. If either
 * read fails, the matching id keeps its stock value.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.io.IOException;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Repaints the ender dragon's skin as bone and recolours its eyes.
 *
 * The vanilla texture is read and, box by box of the dragon model,
 * each face is painted by the kind of part it belongs to. The colour
 * follows the luminance of the original pixel; the eye texture's
 * opacity marks where the head stays dark.
 */
final class BoneTextures {

    /**
     * Bone shades from darkest to lightest; bone() indexes this by a clamped step scaled by its
     * length, so adding or removing entries changes the banding without other edits.
     */
    private static final int[] BONE = {0x5E5444, 0x7C7158, 0x9C9070,
            0xBDB18E, 0xD8CDAA, 0xEDE4C8, 0xF8F2DE};
    private static final int DARK = 0x1A120C;
    private static final int TATTER = 0x3A2C26;

    // folder of the vanilla dragon textures
    private static final String DRAGON = "textures/entity/enderdragon/";
    // kinds of part, deciding how a box is painted
    private static final int BODY = 0, SPIKE = 1, SEGMENT = 2,
            LIP = 3, HEAD = 4, NOSTRIL = 5, JAW = 6,
            WING_BONE = 7, MEMBRANE = 8, LEG = 9, FOOT = 10;

    // x, y, width, height, depth, kind
    private static final int[][] BOXES = {
            {  0,   0, 24, 24, 64, BODY },
            {220,  53,  2,  6, 12, SPIKE },
            {192, 104, 10, 10, 10, SEGMENT },
            { 48,   0,  2,  4,  6, SPIKE },
            {176,  44, 12,  5, 16, LIP },
            {112,  30, 16, 16, 16, HEAD },
            {  0,   0,  2,  4,  6, SPIKE },
            {112,   0,  2,  2,  4, NOSTRIL },
            {176,  65, 12,  4, 16, JAW },
            {112,  88, 56,  8,  8, WING_BONE },
            {-56,  88, 56,  0, 56, MEMBRANE },
            {112, 136, 56,  4,  4, WING_BONE },
            {-56, 144, 56,  0, 56, MEMBRANE },
            {112, 104,  8, 24,  8, LEG },
            {226, 138,  6, 24,  6, LEG },
            {144, 104,  8,  4, 16, FOOT },
            {  0,   0, 16, 32, 16, LEG },
            {196,   0, 12, 32, 12, LEG },
            {112,   0, 18,  6, 24, FOOT },
    };

    // faces of a box, in the order paint() cuts them
    private static final int TOP = 0, BOTTOM = 1, WEST = 2,
            NORTH = 3, EAST = 4, SOUTH = 5;

    /**
     * Starts as the stock dragon texture id and is replaced by make() only when the image could be
     * read; callers should read it after make().
     */
    static class_2960 skin = class_2960.method_60656(DRAGON + "dragon.png");
    static class_2960 eyes = class_2960.method_60656(DRAGON + "dragon_eyes.png");
    /**
     * Set before any reading is tried, so a failed read is not retried on later calls.
     */
    private static boolean made;

    private BoneTextures() {
    }

    static void make() {
        if (made) {
            return;
        }
        made = true;
        var body = read(skin);
        var glow = read(eyes);
        if (body != null) {
            // The new image has the source's width and height. paint() clears it before drawing,
            // so every pixel left unpainted stays fully transparent.
            var painted = new class_1011(body.method_4307(), body.method_4323(), true);
            // glow is passed here before it is recoloured below. paint() only looks at its alpha,
            // which the recolour keeps.
            paint(body, glow, painted);
            body.close();
            // painted and, below, glow are handed to register() and not closed here; only the
            // source skin is closed.
            skin = register("bone_dragon", painted);
        }
        if (glow != null) {
            for (int y = 0; y < glow.method_4323(); y++) {
                for (int x = 0; x < glow.method_4307(); x++) {
                    int colour = glow.method_61940(x, y);
                    // Only opaque pixels are recoloured, and their alpha is kept. For example,
                    // 0xFF808080 has light about 0.50, above 0.35, so it takes the first of the
                    // three values.
                    if ((colour >>> 24) != 0) {
                        float brightness = light(colour);
                        glow.method_61941(x, y, colour & 0xFF000000 | (
                                brightness > 0.35F ? 0xB8FFFF
                                        : brightness > 0.18F ? 0x40E0FF : 0x1080D0));
                    }
                }
            }
            eyes = register("bone_dragon_eyes", glow);
        }
    }

    /**
     * Returns null when the resource is absent or when reading throws an IOException or
     * RuntimeException; try-with-resources closes the stream either way.
     */
    private static class_1011 read(class_2960 id) {
        var resource = class_310.method_1551()
                .method_1478()
                .method_14486(id);
        if (resource.isEmpty()) {
            return null;
        }
        try (var stream = resource.get().method_14482()) {
            return class_1011.method_4309(stream);
        } catch (IOException | RuntimeException broken) {
            return null;
        }
    }

    private static class_2960 register(String name, class_1011 image) {
        // Each texture gets its own id under the "preiswaechter" namespace with the path "show/"
        // plus name, for example show/bone_dragon.
        var id = class_2960.method_60655(
                "preiswaechter", "show/" + name);
        var texture = new class_1043(
                () -> "ChronoKit " + name, image);
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }

    private static void paint(class_1011 source, class_1011 glow,
                              class_1011 target) {
        int width = source.method_4307();
        int height = source.method_4323();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                target.method_61941(x, y, 0);
            }
        }

        // The box table assumes a 256-pixel-wide skin. Any other width gets a plain luminance
        // recolour of every opaque pixel, with no per-part styling.
        if (width != 256) {
            // another proportion: paint it whole, plainly
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int colour = source.method_61940(x, y);
                    target.method_61941(x, y, (colour >>> 24) == 0 ? 0
                            : 0xFF000000 | bone(x, y, light(colour)));
                }
            }
            return;
        }

        // Boxes are painted in table order, so where regions overlap, later entries overwrite
        // earlier ones; several boxes start at the origin.
        for (int[] box : BOXES) {
            int bx = box[0], by = box[1];
            int sx = box[2], sy = box[3], depth = box[4];
            // Faces are cut in TOP, BOTTOM, WEST, NORTH, EAST, SOUTH order, and color() relies on
            // that index. For BODY {0,0,24,24,64}, the top is at x 64..87, y 0..63; the west face
            // is at x 0..63, y 64..87; the south face is at x 216..239, y 64..87.
            int[][] faces = {
                    { bx + depth, by, sx, depth },
                    { bx + depth + sx, by, sx, depth },
                    { bx, by + depth, depth, sy },
                    { bx + depth, by + depth, sx, sy },
                    { bx + depth + sx, by + depth, depth, sy },
                    { bx + 2 * depth + sx, by + depth, sx, sy },
            };
            for (int f = 0; f < faces.length; f++) {
                int[] face = faces[f];
                for (int v = 0; v < face[3]; v++) {
                    for (int u = 0; u < face[2]; u++) {
                        int x = face[0] + u;
                        int y = face[1] + v;
                        // Clips faces that reach outside the image, such as the west faces of the
                        // MEMBRANE boxes at bx = -56; those have zero height anyway because sy is
                        // 0.
                        if (x < 0 || y < 0 || x >= width || y >= height) {
                            continue;
                        }
                        int original = source.method_61940(x, y);
                        // Transparent source pixels stay cleared, so the source's alpha mask is
                        // kept.
                        if ((original >>> 24) == 0) {
                            continue;
                        }
                        boolean isLit = glow != null
                                && x < glow.method_4307() && y < glow.method_4323()
                                && (glow.method_61940(x, y) >>> 24) != 0;
                        target.method_61941(x, y, color(box[5], f, u, v,
                                face[2], face[3], x, y,
                                light(original), isLit));
                    }
                }
            }
        }
    }

    /**
     * Each kind cuts its own pattern from the face-local coordinates s, t inside a w by h face;
     * returning 0 leaves a transparent hole. Every case returns, so the final line only serves
     * kinds outside the table.
     */
    private static int color(int kind, int face, int s, int t,
                             int w, int h, int x, int y, float light,
                             boolean isLit) {
        int colour = 0xFF000000;
        switch (kind) {

            case BODY -> {
                if (face == 0) { // top: a centre line and rungs
                    // With w = 24, |s - 11.5| < 3 holds for s = 9..14, a six-column spine. Rows
                    // with t % 6 of 0 or 1 are rungs, and spine rows with t % 6 == 5 take a fixed
                    // dark shade.
                    boolean centre = Math.abs(s - w / 2f + 0.5F) < 3;
                    boolean rung = t % 6 < 2;
                    return centre ? colour | (t % 6 == 5
                                    ? BONE[1]
                                    : bone(x, y, light + 0.10F))
                            : rung ? colour | bone(x, y, light) : 0;
                }
                if (face == 1) { // bottom: a thinner line and rungs
                    boolean centre = Math.abs(s - w / 2f + 0.5F) < 2;
                    return centre || t % 6 < 2
                            ? colour | bone(x, y, light - 0.05F) : 0;
                }
                if (face == 2 || face == 4) { // the sides: cage of ribs
                    boolean rib = s % 6 < 2;
                    return rib || t < 2
                            ? colour | bone(x, y, light + (rib ? 0F : 0.05F))
                            : 0;
                }
                // front and back: only a frame
                return s < 2 || t < 2 || s >= w - 2 || t >= h - 2
                        ? colour | bone(x, y, light) : 0;
            }

            case SPIKE -> {
                return colour | bone(x, y, light - 0.10F);
            }

            case SEGMENT -> { // the tail: a core with a rim along the sides
                // For the 10 by 10 tail faces, the cavity is s and t in 2..7. The rim, |s - 4.5| <
                // 1.2, covers columns 4 and 5 on the four side faces.
                float r = Math.abs(s - w / 2f + 0.5F);
                float u = Math.abs(t - h / 2f + 0.5F);
                boolean cavity = r < 3 && u < 3;
                boolean rim = r < 1.2F && (face == 2 || face == 4
                        || face == 3 || face == 5);
                return cavity || rim
                        ? colour | bone(x, y, light + (cavity ? .08F : -.05F))
                        : 0;
            }

            case LIP, JAW -> { // teeth along the mouth edge
                boolean open = face == 2 || face == 4
                        || face == 3 || face == 5;
                // Teeth sit on the lip's last row and the jaw's first row, one opaque column in
                // two; other faces of the mouth are dark or plain bone.
                boolean inside = kind == LIP
                        ? t == h - 1 : t == 0;
                if (open && inside) {
                    return s % 2 == 0 ? colour | BONE[6] : 0;
                }
                return kind == LIP && (face == 1 || face == 5)
                        || kind == JAW && (face == 0 || face == 5)
                        ? colour | DARK : colour | bone(x, y, light + 0.05F);
            }

            case HEAD -> {
                if (isLit) { // where the eye texture shows, the socket is dark
                    return colour | DARK;
                }
                // Sparse fixed specks; for example s = 2, t = 3 gives 14 + 9 = 23, so that pixel
                // is a speck. The bottom face never gets them.
                boolean scale = (s * 7 + t * 3) % 23 == 0 && face != 1;
                return colour | (scale ? BONE[SPIKE] : bone(x, y, light + 0.08F));
            }

            case NOSTRIL -> {
                return colour | DARK;
            }

            case WING_BONE -> {
                return colour | bone(x, y, light + 0.05F);
            }

            case MEMBRANE -> { // light: bone webbing; dark: scattered tatters
                if (light > 0.22F) {
                    return colour | bone(x, y, light + 0.10F);
                }
                // Each 3 by 3 cell is hashed and kept when its low byte is under 22, roughly 22 in
                // 256 cells; the rest of the dark membrane becomes transparent.
                return (((x / 3 * 73856093) ^ (y / 3 * 19349663)) & 0xff) < 22
                        ? colour | TATTER : 0;
            }

            case LEG -> { // darker rings at both ends
                return colour | (t < 2 || t >= h - 2
                        ? bone(x, y, light - 0.15F)
                        : bone(x, y, light));
            }

            case FOOT -> { // its claws
                if (face == 3) {
                    // On the north face, every third column is cut out to separate the claws.
                    return s % 3 == 2 ? 0 : colour | BONE[0];
                }
                return colour | bone(x, y, light);
            }
        }
        return colour | bone(x, y, light);
    }

    // Picks a bone shade from the luminance, with a little grain per 2x2 block.
    private static int bone(int x, int y, float light) {
        // The grain lies in 0.43..0.67 and is constant over each 2 by 2 block. With grain 0.55 and
        // light 0.12, step is 0.55, giving index 3. With light 0.5, step clamps to 0.999, giving
        // index 6.
        float grain = 0.55F + 0.12F * (
                (((x / 2 * 73856093) ^ (y / 2 * 19349663)) & 0xffff) % 1000 / 500F - 1F);
        // The clamp to 0.999 keeps the index below BONE.length, and the clamp to 0 keeps it from
        // going negative.
        float step = Math.max(0, Math.min(0.999F,
                grain + 1.6F * (light - 0.12F)));
        return BONE[(int) (step * BONE.length)];
    }

    /**
     * Weighted luminance in 0..1 that ignores alpha; white gives 1.0 and black gives 0.
     */
    private static float light(int argb) {
        return (0.3F * (argb >> 16 & 255) + 0.59F * (argb >> 8 & 255)
                + 0.11F * (argb & 255)) / 255F;
    }
}
