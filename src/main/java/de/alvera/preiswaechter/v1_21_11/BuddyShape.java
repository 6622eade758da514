package de.alvera.preiswaechter.v1_21_11;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A buddy's shape - parts, cubes and per-face pixel paints.
 *
 * <p>Everything below - unfolding cubes into texture space, packing them, painting
 * faces, building the model and drawing portraits by ray casting - stays the same
 * from buddy to buddy.
 */
final class BuddyShape {

    /** The six faces of a cube, as the pack sees them. */
    enum Face { TOP, BOTTOM, SIDE_A, FRONT, SIDE_B, BACK }

    /** Paints one pixel of a face. */
    interface Paint { int at(Face face, int u, int v, int w, int h, boolean alt); }

    /**
     * One cube. {@code skin} fills the body; {@code glow} (optional) paints the glow layer.
     *
     * <p>{@code sw/sh/sd} is the <b>drawn</b> size; {@code w/h/d} is the whole-number
     * size the cube takes up in the texture.
     */
    record Box(float x, float y, float z,
               int w, int h, int d,
               Paint skin, Paint glow,
               float sw, float sh, float sd) {
        /** A box drawn exactly as large as its texture size. */
        Box(float x, float y, float z, int w, int h, int d, Paint skin, Paint glow) {
            this(x, y, z, w, h, d, skin, glow, w, h, d);
        }

        /** Width of the box's strip in the texture - the six faces, unfolded. */
        int width() { return 2 * d + 2 * w; }
        /** Height of the box's strip in the texture. */
        int height() { return d + h; }
    }

    /**
     * A body part: its boxes, the part it hangs from ({@code parent}), its pivot
     * ({@code px/py/pz}) and rotation ({@code rx/ry/rz}).
     * {@link #bake} and {@link #find} walk the parts in the same order, so children
     * always find their parent already made.
     */
    static final class Part {
        final String name;
        final String parent;
        final float px, py, pz, rx, ry, rz;
        final List<Box> boxes = new ArrayList<>();

        Part(String name, String parent, float px, float py, float pz, float rx, float ry, float rz) {
            this.name = name; this.parent = parent;
            this.px = px; this.py = py; this.pz = pz;
            this.rx = rx; this.ry = ry; this.rz = rz;
        }

        /** Grow a cube here. Size is in whole pixels. */
        Part box(float x, float y, float z, int w, int h, int d, Paint skin) {
            return box(x, y, z, w, h, d, skin, null);
        }

        Part box(float x, float y, float z, int w, int h, int d, Paint skin, Paint glow) {
            boxes.add(new Box(x, y, z, w, h, d, skin, glow));
            return this;
        }

        /** Grow a cube of arbitrary size - only what is drawn carries the real numbers. */
        Part box(float x, float y, float z, float sw, float sh, float sd, Paint skin) {
            boxes.add(new Box(x, y, z, whole(sw), whole(sh), whole(sd), skin, null, sw, sh, sd));
            return this;
        }

        /** The texture size for a drawn size: a whole number, rounded up, at least one. */
        private static int whole(float d) {
            // Subtracting 0.01 keeps float noise from adding a pixel: a drawn 2.0 or 2.004 gives
            // 2, a drawn 2.5 gives 3, and anything at or under 0.01 still takes 1.
            return Math.max(1, (int) Math.ceil(d - 0.01f));
        }
    }

    final List<Part> parts = new ArrayList<>();

    /** The pack: each box to the origin of its six-face strip, refilled by {@link #pack}. */
    private final Map<Box, int[]> uv = new IdentityHashMap<>();
    private int size = 64;

    Part part(String name, String parent, float px, float py, float pz) {
        return part(name, parent, px, py, pz, 0, 0, 0);
    }

    Part part(String name, String parent, float px, float py, float pz,
              float rx, float ry, float rz) {
        Part p = new Part(name, parent, px, py, pz, rx, ry, rz);
        parts.add(p);
        return p;
    }

    /**
     * Lay every box's six faces out as one horizontal strip, tallest first. The strip is
     * <b>wrapped</b>: once it reaches the texture's edge it drops to a new row and
     * continues.
     */
    private void pack() {
        List<Box> by = new ArrayList<>();
        for (Part p : parts) by.addAll(p.boxes);
        by.sort((a, b) -> b.height() - a.height());

        // Try a size, then double it if anything fails to fit.
        for (int w = 64; w <= 512; w *= 2) {
            uv.clear();
            int x = 0, y = 0, row = 0;
            boolean fit = true;
            for (Box b : by) {
                // Boxes are placed left to right in rows; a row is as tall as its tallest box.
                // Because boxes are sorted tallest first, the first box in each row sets the row's
                // height.
                if (x + b.width() > w) { x = 0; y += row; row = 0; }
                // A single box wider than the texture can never fit at this size; trying the next
                // size may still place it.
                if (b.width() > w || y + b.height() > w) { fit = false; break; }
                uv.put(b, new int[]{x, y});
                x += b.width();
                row = Math.max(row, b.height());
            }
            if (fit) { size = w; return; }
        }
        throw new IllegalStateException("too many boxes for a picture");
    }

    /** Build the stock model from the parts. */
    class_630 bake() {
        pack();
        class_5609 data = new class_5609();
        Map<String, class_5610> node = new HashMap<>();
        for (Part p : parts) {
            class_5606 cubes = class_5606.method_32108();
            for (Box b : p.boxes) {
                int[] uv = this.uv.get(b);
                // The cube takes the whole-number size from pack, so its UVs match the painted
                // regions; the dilation shrinks or grows it to the drawn size.
                float ex = (b.sw - b.w) / 2f, ey = (b.sh - b.h) / 2f, ez = (b.sd - b.d) / 2f;
                cubes.method_32101(uv[0], uv[1]).method_32098(b.x + ex, b.y + ey, b.z + ez,
                        b.w, b.h, b.d, new class_5605(ex, ey, ez));
            }
            class_5610 at = p.parent == null
                    ? data.method_32111() : node.get(p.parent);
            node.put(p.name, at.method_32117(p.name, cubes,
                    class_5603.method_32091(p.px, p.py, p.pz, p.rx, p.ry, p.rz)));
        }
        // The texture is square, with both sides equal to the packed size, so the images from
        // paint line up with the model's UVs.
        return class_5607.method_32110(data, size, size).method_32109();
    }

    /** Pick the live bones back out of the built tree by part name. */
    Map<String, class_630> find(class_630 root) {
        Map<String, class_630> out = new HashMap<>();
        for (Part p : parts) {
            class_630 at = p.parent == null ? root : out.get(p.parent);
            out.put(p.name, at.method_32086(p.name));
        }
        return out;
    }

    // ---- paint ------------------------------------------------------------
    //
    // The image is painted CPU-side, one pixel at a time through each box's Paint.

    /** Paint mode: the skin. */
    static final int SKIN = 0;
    /** Paint mode: the skin with its alternate colours. */
    static final int ALT = 1;
    /** Paint mode: the glow layer. */
    static final int GLOW = 2;
    /** Paint mode: every visible skin pixel in plain white. */
    static final int WHITE = 3;

    /** Paint all boxes in the given mode into a new texture and register it under {@code id}. */
    void paint(class_2960 id, int mode) {
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false);
        class_1011 image = texture.method_4525();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Clearing to 0 leaves the gaps between strips fully transparent.
                image.method_61941(x, y, 0);
            }
        }
        for (Part p : parts) {
            for (Box b : p.boxes) {
                int[] at = uv.get(b);
                int u = at[0], v = at[1];
                int w = b.w, h = b.h, d = b.d;
                // Layout of one strip with origin (u, v): the top row holds TOP and BOTTOM, each w
                // by d, offset by d. The lower row holds SIDE_A, FRONT, SIDE_B and BACK, with
                // widths d, w, d and w. Example: w=4, h=6, d=2 gives a strip 12 wide and 8 tall.
                face(image, b, mode, Face.TOP, u + d, v, w, d);
                face(image, b, mode, Face.BOTTOM, u + d + w, v, w, d);
                face(image, b, mode, Face.SIDE_A, u, v + d, d, h);
                face(image, b, mode, Face.FRONT, u + d, v + d, w, h);
                face(image, b, mode, Face.SIDE_B, u + d + w, v + d, d, h);
                face(image, b, mode, Face.BACK, u + 2 * d + w, v + d, w, h);
            }
        }
        // Uploads the painted image; it must follow all pixel writes.
        texture.method_4524();
        class_310.method_1551().method_1531().method_4616(id, texture);
    }

    private void face(class_1011 image, Box b, int mode, Face face, int x0, int y0, int w, int h) {
        for (int v = 0; v < h; v++) {
            for (int u = 0; u < w; u++) {
                int color;
                if (mode == GLOW) {
                    // Boxes without glow paint stay transparent on the glow layer.
                    color = b.glow == null ? 0 : b.glow.at(face, u, v, w, h, false);
                } else {
                    color = b.skin.at(face, u, v, w, h, mode == ALT);
                    // Any pixel above the alpha cutoff becomes opaque white (-1); fainter pixels
                    // keep their colour.
                    if (mode == WHITE && color >>> 24 > 25) color = -1;
                }
                image.method_61941(x0 + u, y0 + v, color);
            }
        }
    }

    // ---- portrait ---------------------------------------------------------

    /** Ray-cast the parts from the front into a {@code w x h} picture. */
    int[] front(float left, float top, int w, int h, int scale, float[] blocker) {
        return seen(left, top, w, h, scale, blocker, false);
    }

    /** Ray-cast the parts from behind into a {@code w x h} picture. */
    int[] behind(float left, float top, int w, int h, int scale, float[] blocker) {
        return seen(left, top, w, h, scale, blocker, true);
    }

    /**
     * One ray per pixel along z; the nearest opaque face wins. {@code blocker}, if given,
     * is a box {minX, minY, minZ, maxX, maxY, maxZ} that hides whatever lies behind it.
     */
    private int[] seen(float left, float top, int w, int h, int scale, float[] blocker, boolean back) {
        // The rays start at z = ±100, so parts must lie within that depth to be seen.
        float startZ = back ? 100f : -100f;
        float dirZ = back ? -1f : 1f;
        Map<String, Matrix4f> pose = new HashMap<>();
        List<Box> boxes = new ArrayList<>();
        List<Matrix4f> inverse = new ArrayList<>();
        for (Part p : parts) {
            // Parts are listed parent-first, so pose.get(parent) is already filled in. A child
            // that comes before its parent, or names an unknown parent, throws here, and the same
            // holds in bake and find.
            Matrix4f m = new Matrix4f(p.parent == null ? new Matrix4f() : pose.get(p.parent))
                    .translate(p.px, p.py, p.pz).rotateZYX(p.rz, p.ry, p.rx);
            pose.put(p.name, m);
            Matrix4f inv = new Matrix4f(m).invert();
            for (Box b : p.boxes) {
                boxes.add(b);
                inverse.add(inv);
            }
        }
        int[] out = new int[w * h];
        Vector3f origin = new Vector3f();
        Vector3f dir = new Vector3f();
        float[] hit = new float[2];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                float x = left + (px + 0.5f) / scale;
                // From behind, x is mirrored so the picture is not left-right reversed.
                if (back) x = -x;
                float y = top + (py + 0.5f) / scale;
                float nearest = Float.MAX_VALUE;
                if (blocker != null && enter(x, y, startZ, 0, 0, dirZ, blocker[0], blocker[1], blocker[2],
                        blocker[3], blocker[4], blocker[5], hit)) {
                    nearest = hit[0];
                }
                int color = 0;
                for (int i = 0; i < boxes.size(); i++) {
                    Box b = boxes.get(i);
                    inverse.get(i).transformPosition(x, y, startZ, origin);
                    inverse.get(i).transformDirection(0, 0, dirZ, dir);
                    if (enter(origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, b.x, b.y, b.z,
                            b.x + b.sw, b.y + b.sh, b.z + b.sd, hit) && !(hit[0] >= nearest)) {
                        int c = look(b, (int) hit[1], origin.x + dir.x * hit[0],
                                origin.y + dir.y * hit[0], origin.z + dir.z * hit[0]);
                        // Pixels with alpha of 25 or less count as see-through, so the ray carries
                        // on to boxes further along. WHITE mode in face uses the same cutoff.
                        if (c >>> 24 > 25) {
                            nearest = hit[0];
                            color = c;
                        }
                    }
                }
                out[py * w + px] = color;
            }
        }
        return out;
    }

    /**
     * Where a ray enters a box (slab test). On a hit, {@code hit[0]} is the distance and
     * {@code hit[1]} the side entered: axis * 2, plus one when entering from the high end.
     */
    private static boolean enter(float ox, float oy, float oz, float dx, float dy, float dz,
            float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float[] hit) {
        float near = -Float.MAX_VALUE;
        float far = Float.MAX_VALUE;
        int side = -1;
        float[] o = {ox, oy, oz};
        float[] d = {dx, dy, dz};
        float[] lo = {minX, minY, minZ};
        float[] hi = {maxX, maxY, maxZ};
        for (int axis = 0; axis < 3; axis++) {
            // A near-zero direction component is handled as parallel, so no division by zero
            // occurs; the ray can only hit if its origin already lies within that slab.
            if (Math.abs(d[axis]) < 1e-6f) {
                if (o[axis] < lo[axis] || o[axis] > hi[axis]) return false;
            } else {
                float t0 = (lo[axis] - o[axis]) / d[axis];
                float t1 = (hi[axis] - o[axis]) / d[axis];
                boolean fromLow = t0 < t1;
                float tIn = fromLow ? t0 : t1;
                float tOut = fromLow ? t1 : t0;
                if (tIn > near) {
                    near = tIn;
                    side = axis * 2 + (fromLow ? 0 : 1);
                }
                far = Math.min(far, tOut);
                if (near > far) return false;
            }
        }
        // A ray whose direction is parallel to every axis never sets side and is treated as a
        // miss. far < 0 means the box lies wholly behind the origin. A negative near (origin
        // inside the box) still counts as a hit.
        if (side >= 0 && !(far < 0)) {
            hit[0] = near;
            hit[1] = side;
            return true;
        }
        return false;
    }

    /** The shaded skin colour at a point on the given side of a box. */
    private int look(Box b, int side, float x, float y, float z) {
        Face face;
        int w;
        int h;
        int u;
        int v;
        switch (side) {
            case 0 -> {
                face = Face.SIDE_B; w = b.d; h = b.h;
                // Side 0 is entered from low x. The mapping flips z so the texture reads the same
                // way as in the unfolded strip written by paint.
                u = cell((b.z + b.sd - z) / b.sd, w);
                v = cell((y - b.y) / b.sh, h);
            }
            case 1 -> {
                face = Face.SIDE_A; w = b.d; h = b.h;
                u = cell((z - b.z) / b.sd, w);
                v = cell((y - b.y) / b.sh, h);
            }
            case 2 -> {
                face = Face.TOP; w = b.w; h = b.d;
                u = cell((x - b.x) / b.sw, w);
                v = cell((b.z + b.sd - z) / b.sd, h);
            }
            case 3 -> {
                face = Face.BOTTOM; w = b.w; h = b.d;
                u = cell((x - b.x) / b.sw, w);
                v = cell((z - b.z) / b.sd, h);
            }
            // Side 4, entry from low z, falls through to the default FRONT face; rays from -z see
            // the front.
            case 5 -> {
                face = Face.BACK; w = b.w; h = b.h;
                u = cell((b.x + b.sw - x) / b.sw, w);
                v = cell((y - b.y) / b.sh, h);
            }
            default -> {
                face = Face.FRONT; w = b.w; h = b.h;
                u = cell((x - b.x) / b.sw, w);
                v = cell((y - b.y) / b.sh, h);
            }
        }
        int color = b.skin.at(face, u, v, w, h, false);
        float k = switch (face) {
            case TOP -> 1.08f;
            case BOTTOM -> 0.62f;
            case SIDE_A, SIDE_B -> 0.8f;
            case BACK -> 0.72f;
            default -> 1.0f;
        };
        // Alpha is kept from the painted colour; only RGB is shaded, because shade always returns
        // an opaque result.
        return color & ~0xffffff | shade(color & 0xffffff, k) & 0xffffff;
    }

    private static int cell(float f, int n) {
        // Clamped so a hit exactly on the far edge (f = 1) maps to cell n - 1 rather than n.
        return Math.max(0, Math.min(n - 1, (int) (f * n)));
    }

    /** Paint the body in one flat colour. */
    static Paint flat(int color) { return (f, u, v, w, h, alt) -> color; }

    /**
     * Paint a body covered in noise, darker toward its underside with a top
     * highlight.
     */
    static Paint fur(int color) {
        return (f, u, v, w, h, alt) -> {
            // Salting u by face ordinal keeps faces of the same size from showing identical grain.
            float k = 0.95f + 0.08f * grain(u + f.ordinal() * 17, v, color);
            if (f == Face.TOP) k += 0.05f;        // catch the light
            else if (f == Face.BOTTOM) k -= 0.12f;
            else if (h > 2) k -= 0.10f * v / (h - 1); // darker toward the bottom
            return shade(color, k);
        };
    }

    /** 0..1 texture grain that is stable per face-pixel (hash, not {@code Math.random}). */
    static float grain(int x, int y, int salt) {
        // All arithmetic wraps on int overflow by design; the same (x, y, salt) always yields the
        // same value, so repainting gives identical grain.
        int h = x * 374761393 + y * 668265263 + salt * Integer.MAX_VALUE;
        h = (h ^ h >>> 13) * 1274126177;
        // The low 16 bits divided by 65535 give a value from 0 to 1 inclusive.
        return ((h ^ h >>> 16) & 0xffff) / 65535f;
    }

    static int shade(int rgb, float k) {
        int r = Math.min(255, Math.round((rgb >> 16 & 0xff) * k));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xff) * k));
        int b = Math.min(255, Math.round((rgb & 0xff) * k));
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    /** Fully transparent paint. */
    static final Paint NONE = (f, u, v, w, h, alt) -> 0;

}
