package de.alvera.preiswaechter.v1_21_11;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10889;
import net.minecraft.class_11515;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4696;
import net.minecraft.class_5611;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.joml.Vector3fc;

/**
 * The shape of a block state, taken from the block model the game's
 * block renderer uses. Quads are filed by the side they are culled
 * against, each corner keeps its texture coordinate, and every quad
 * keeps its face normal so it can be shaded when it is laid.
 */
final class BlockMesh {
    /** Side index of quads that belong to no face direction; they are
     * kept whatever sides are open. */
    static final int NONE = 6;

    /**
     * Shapes are cached per block state and never evicted; the map is not synchronized, so it is
     * filled and read from one thread only.
     */
    private static final Map<class_2680, Shape> SHAPES = new HashMap<>();
    private static final class_2350[] SIDES = class_2350.values();

    private BlockMesh() {}

    static Shape of(class_2680 state) {
        Shape shape = SHAPES.get(state);
        if (shape == null) {
            shape = take(state);
            SHAPES.put(state, shape);
        }
        return shape;
    }

    /**
     * Quads are counted in a first pass so every per-quad array is sized exactly once before the
     * second pass fills it.
     */
    private static Shape take(class_2680 state) {
        Shape shape = new Shape();
        // A fixed seed of 42 picks the same model variant every time, so a state's cached shape
        // does not change between calls.
        List<class_10889> parts = class_310.method_1551().method_1541()
                .method_3349(state)
                .method_68512(class_5819.method_43049(42));

        int quads = 0;
        for (class_10889 part : parts) {
            // A null side gives the quads that are not culled against any face; they are filed
            // under NONE.
            quads += part.method_68509(null).size();
            for (class_2350 side : SIDES) quads += part.method_68509(side).size();
        }
        // Per quad: 4 corners of 3 floats, 4 texture coordinates of 2 floats, one 3-float normal;
        // two quads need 24, 16 and 6 floats.
        shape.corners = new float[quads * 12];
        shape.uvs = new float[quads * 8];
        shape.normals = new float[quads * 3];
        shape.sides = new byte[quads];
        shape.tinted = new boolean[quads];
        shape.shaded = new boolean[quads];

        for (class_10889 part : parts) {
            add(shape, part.method_68509(null), NONE);
            for (class_2350 side : SIDES) add(shape, part.method_68509(side), side.ordinal());
        }

        // Blocks of this render layer are always laid in the translucent pass.
        shape.clear = class_4696.method_23679(state) == class_11515.field_60926;
        // A translucent-layer block never counts as full, so its neighbours keep the sides facing
        // it open.
        shape.full = state.method_26216() && !shape.clear;
        return shape;
    }

    private static void add(Shape shape, List<class_777> quads, int side) {
        for (class_777 quad : quads) {
            // count advances across every add call, so quads from all parts and sides share one
            // index space that lay walks in order.
            int index = shape.count++;
            for (int i = 0; i < 4; i++) {
                Vector3fc position = quad.method_76648(i);
                shape.corners[index * 12 + i * 3] = position.x();
                shape.corners[index * 12 + i * 3 + 1] = position.y();
                shape.corners[index * 12 + i * 3 + 2] = position.z();
                long coord = quad.method_76649(i);
                shape.uvs[index * 8 + i * 2] = class_5611.method_76641(coord);
                shape.uvs[index * 8 + i * 2 + 1] = class_5611.method_76642(coord);
            }
            shape.normals[index * 3] = quad.comp_3723().method_10148();
            shape.normals[index * 3 + 1] = quad.comp_3723().method_10164();
            shape.normals[index * 3 + 2] = quad.comp_3723().method_10165();
            shape.sides[index] = (byte) side;
            shape.tinted[index] = quad.method_3360();
            shape.shaded[index] = quad.comp_3725();
        }
    }

    /**
     * A block state's tint at a position ({@code 0xRRGGBB}) —
     * white when it has none.
     */
    static int tint(class_2680 state, class_1920 level, class_2338 pos) {
        int color = class_310.method_1551().method_1505().method_1697(state, level, pos, 0);
        // A colour of -1 means no tint and becomes white, so multiplying by it leaves the face
        // unchanged; the alpha byte is always dropped.
        return color == -1 ? 0xFFFFFF : color & 0xFFFFFF;
    }

    /**
     * The open sides of a block, as a bit mask by side ordinal: the
     * sides whose neighbour is not a full block.
     */
    static int open(class_1920 level, class_2338 pos) {
        int faces = 0;
        class_2338.class_2339 neighbour = new class_2338.class_2339();
        // Each neighbour is looked up through of, so visiting a neighbour caches its state's shape
        // too.
        for (class_2350 side : SIDES) {
            neighbour.method_25505(pos, side);
            // Bit n stands for the side with ordinal n; all six sides open gives 0b111111.
            if (!of(level.method_8320(neighbour)).full) faces |= 1 << side.ordinal();
        }
        return faces;
    }

    /**
     * Lay a block onto the given axes, its origin corner at
     * {@code (cx, cy, cz)}. Quads culled against a side are kept only
     * if that side's bit is set in {@code faces}.
     *
     * Shaded quads are lit by their normal pushed through the same axes.
     *
     * @param tint {@code 0xRRGGBB}, applied only to tinted faces
     * @param alpha opacity; below 0.99 the block goes into the
     *     translucent pass
     */
    static void lay(ViewQuads opaque, ViewQuads translucent, Shape shape, int faces,
                    float cx, float cy, float cz,
                    float[] axisX, float[] axisY, float[] axisZ,
                    int tint, float alpha, int light) {
        // One pass takes every quad of the block, so a block is never split between opaque and
        // translucent.
        ViewQuads quads = shape.clear || alpha < 0.99f ? translucent : opaque;

        float tr = ((tint >> 16) & 255) / 255f;
        float tg = ((tint >> 8) & 255) / 255f;
        float tb = (tint & 255) / 255f;

        // The axes carry the scale; the turned normal is divided by it
        // before it is lit.
        float scale = (float) Math.sqrt(
                axisY[0] * axisY[0] + axisY[1] * axisY[1] + axisY[2] * axisY[2]);
        // The length of axisY is taken as the scale of all three axes, so this holds only while
        // the axes share one length. A near-zero scale gives unit 0, so every shaded quad comes
        // out black instead of dividing by zero.
        float unit = scale > 1.0e-6f ? 1f / scale : 0f;

        // Alpha is clamped to 0..1 before it becomes the top byte; 0.5 gives 128 << 24.
        int argb = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24;
        float[] corners = shape.corners;
        float[] uvs = shape.uvs;
        for (int i = 0; i < shape.count; i++) {
            int side = shape.sides[i];
            // NONE quads are drawn regardless of the open sides.
            if (side != NONE && (faces & (1 << side)) == 0) continue;

            float shade = 1f;
            if (shape.shaded[i]) {
                float nx = shape.normals[i * 3];
                float ny = shape.normals[i * 3 + 1];
                float nz = shape.normals[i * 3 + 2];
                float sx = (nx * axisX[0] + ny * axisY[0] + nz * axisZ[0]) * unit;
                float sy = (nx * axisX[1] + ny * axisY[1] + nz * axisZ[1]) * unit;
                float sz = (nx * axisX[2] + ny * axisY[2] + nz * axisZ[2]) * unit;
                // For a unit normal the squared parts add to 1, so this blends 0.6 for x-facing,
                // 1.0 for up, 0.5 for down and 0.8 for z-facing quads.
                shade = sx * sx * 0.6f
                        + sy * sy * (sy > 0f ? 1f : 0.5f)
                        + sz * sz * 0.8f;
            }
            float r = shade;
            float g = shade;
            float b = shade;
            if (shape.tinted[i]) {
                r *= tr;
                g *= tg;
                b *= tb;
            }
            // Channels are clamped at 1 but not at 0; shade is never negative, so each channel
            // stays within 0..255.
            int face = argb
                    | Math.round(Math.min(1f, r) * 255f) << 16
                    | Math.round(Math.min(1f, g) * 255f) << 8
                    | Math.round(Math.min(1f, b) * 255f);

            // Corner i of a quad sits at q + i*3 and is placed as origin + x*axisX + y*axisY +
            // z*axisZ.
            int q = i * 12;
            int u = i * 8;
            quads.corners(
                    cx + corners[q] * axisX[0] + corners[q + 1] * axisY[0] + corners[q + 2] * axisZ[0],
                    cy + corners[q] * axisX[1] + corners[q + 1] * axisY[1] + corners[q + 2] * axisZ[1],
                    cz + corners[q] * axisX[2] + corners[q + 1] * axisY[2] + corners[q + 2] * axisZ[2],
                    cx + corners[q + 3] * axisX[0] + corners[q + 4] * axisY[0] + corners[q + 5] * axisZ[0],
                    cy + corners[q + 3] * axisX[1] + corners[q + 4] * axisY[1] + corners[q + 5] * axisZ[1],
                    cz + corners[q + 3] * axisX[2] + corners[q + 4] * axisY[2] + corners[q + 5] * axisZ[2],
                    cx + corners[q + 6] * axisX[0] + corners[q + 7] * axisY[0] + corners[q + 8] * axisZ[0],
                    cy + corners[q + 6] * axisX[1] + corners[q + 7] * axisY[1] + corners[q + 8] * axisZ[1],
                    cz + corners[q + 6] * axisX[2] + corners[q + 7] * axisY[2] + corners[q + 8] * axisZ[2],
                    cx + corners[q + 9] * axisX[0] + corners[q + 10] * axisY[0] + corners[q + 11] * axisZ[0],
                    cy + corners[q + 9] * axisX[1] + corners[q + 10] * axisY[1] + corners[q + 11] * axisZ[1],
                    cz + corners[q + 9] * axisX[2] + corners[q + 10] * axisY[2] + corners[q + 11] * axisZ[2],
                    uvs[u], uvs[u + 1], uvs[u + 2], uvs[u + 3],
                    uvs[u + 4], uvs[u + 5], uvs[u + 6], uvs[u + 7],
                    face, light);
        }
    }

    /**
     * Lay a whole block centred on a position, turned by a rotation and
     * scaled by a size, with every side drawn.
     */
    static void lay(ViewQuads opaque, ViewQuads translucent, Shape shape,
                    float x, float y, float z, float size,
                    float yaw, float pitch, float roll,
                    int tint, float alpha, int light) {
        float[][] axes = axes(yaw, pitch, roll, size);
        // The origin is moved back by half the sum of the axes, so the block's centre, not its
        // corner, lands on (x, y, z).
        lay(opaque, translucent, shape, 0b111111,
                x - (axes[0][0] + axes[1][0] + axes[2][0]) / 2f,
                y - (axes[0][1] + axes[1][1] + axes[2][1]) / 2f,
                z - (axes[0][2] + axes[1][2] + axes[2][2]) / 2f,
                axes[0], axes[1], axes[2],
                tint, alpha, light);
    }

    /**
     * The unit axes turned by a rotation (degrees) and scaled by
     * {@code scale}: {@code [x, y, z]}, each a world-space vector.
     */
    static float[][] axes(float yaw, float pitch, float roll, float scale) {
        double yl = Math.toRadians(yaw);
        double pl = Math.toRadians(pitch);
        double rl = Math.toRadians(roll);
        float cosY = (float) Math.cos(yl);
        float sinY = (float) Math.sin(yl);
        float cosP = (float) Math.cos(pl);
        float sinP = (float) Math.sin(pl);
        float cosR = (float) Math.cos(rl);
        float sinR = (float) Math.sin(rl);

        float[][] axes = new float[3][];
        // Each unit basis vector is turned in turn; row i of the result is the world image of
        // local axis i.
        float[][] out = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int i = 0; i < 3; i++) {
            float x = out[i][0];
            float y = out[i][1];
            float z = out[i][2];
            // Roll about the z axis, then pitch about the x axis,
            // then yaw about the y axis.
            float rx = x * cosR - y * sinR;
            float ry = x * sinR + y * cosR;
            float ry2 = ry * cosP - z * sinP;
            float rz2 = ry * sinP + z * cosP;
            float wx = rx * cosY + rz2 * sinY;
            float wz = -rx * sinY + rz2 * cosY;
            // Scale is applied after turning, so all three axes come out the same length, as lay's
            // light division expects.
            axes[i] = new float[]{wx * scale, ry2 * scale, wz * scale};
        }
        return axes;
    }

    static final class Shape {
        float[] corners = new float[0];
        float[] uvs = new float[0];
        float[] normals = new float[0];
        byte[] sides = new byte[0];
        boolean[] tinted = new boolean[0];
        boolean[] shaded = new boolean[0];
        int count;
        /** The state's render layer is always drawn in the translucent pass. */
        boolean clear;
        /**
         * The state is an opaque full cube: a neighbour's side facing
         * it is not open.
         */
        boolean full;
    }
}
