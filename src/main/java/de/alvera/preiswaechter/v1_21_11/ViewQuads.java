/*
 * Collects textured, coloured quads in four parallel arrays that grow as needed, then sends them
 * all to a vertex consumer with one shared normal. Each shape method (quad, band, plane, gradient,
 * fan) works out four corner positions and UVs and passes them to the 22-argument corners
 * overload, which appends one quad. gradient, the argb1..argb4 corners overload and colourLast
 * recolour the most recently appended quad, so they only work after an append. draw emits quads in
 * insertion order, and count is never reset here, so an instance keeps its quads across draw
 * calls.
 */
package de.alvera.preiswaechter.v1_21_11;

import java.util.Arrays;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

/**
 * Sammelt Quads mit Ecken, UV, Farben und Licht und zeichnet sie gemeinsam mit einer Normalen.
 * Die Puffer wachsen bei Bedarf auf das Doppelte.
 */
final class ViewQuads {

    /**
     * Position floats per quad: 4 corners × 3 coordinates = 12.
     */
    private static final int STRIDE = 3 * 4;
    /**
     * Every array starts with room for 32 quads: 32 × 12 positions, 32 × 8 UVs, 32 × 4 colours and
     * 32 lights.
     */
    private float[] corners = new float[32 * STRIDE];
    private float[] uvs = new float[32 * 8];
    private int[] colors = new int[32 * 4];
    private int[] lights = new int[32];
    /**
     * Number of stored quads, which is also the index of the next free quad.
     */
    private int count;
    /**
     * Only normalZ is initialised, so the default normal is (0, 0, 1).
     */
    private float normalX, normalY, normalZ = 1.0F;

    /** Die Normale aller Quads zeigt nach oben. */
    ViewQuads facingUp() { normalX = 0.0F; normalY = 1.0F; normalZ = 0.0F; return this; }

    /** Um {@code twist} gedrehtes Quadrat mit halber Kantenlänge {@code width} um den Mittelpunkt. */
    void quad(float centerX, float centerY, float z, float width, float twist, int argb,
              float minU, float minV, float maxU, float maxV, int packed) {
        // Each corner is the center minus (x, y) plus (y, -x), each term with varying signs. With
        // twist 0 and width 2 around (0, 0), the corners are (-2, -2), (2, -2), (2, 2) and (-2,
        // 2).
        float x = (float) Math.cos(twist) * width;
        float y = (float) Math.sin(twist) * width;
        // The first corner takes (minU, maxV) and the third (maxU, minV), so V runs opposite to y.
        corners(centerX - x + y, centerY - y - x, z, centerX + x + y, centerY + y - x, z,
                centerX + x - y, centerY + y + x, z, centerX - x - y, centerY - y + x, z,
                minU, maxV, maxU, maxV, maxU, minV, minU, minV, argb, packed);
    }


    /** Zwei Endpunkte ergeben das Band; die Länge ist gegen Null abgesichert. */
    void band(float startX, float startY, float z, float endX, float endY, float endZ, float width, int argb, int packed) {
        float dx = endX - startX, dy = endY - startY;
        // If both endpoints coincide, nx and ny become 0 and the band is a zero-width quad instead
        // of one with NaN corners.
        float length = Math.max(1.0E-5F, (float) Math.sqrt(dx * dx + dy * dy));
        // (nx, ny) is the unit perpendicular scaled by width, so the band is 2 × width wide. For
        // example, (0, 0) to (4, 0) with width 1 gives corners (0, -1), (4, -1), (4, 1) and (0,
        // 1). Start corners use z and end corners use endZ.
        float nx = -dy / length * width, ny = dx / length * width;
        corners(startX - nx, startY - ny, z, endX - nx, endY - ny, endZ,
                endX + nx, endY + ny, endZ, startX + nx, startY + ny, z,
                0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, argb, packed);
    }

    /** Parallelogramm um einen Mittelpunkt, aufgespannt von zwei Halbachsen. */
    void plane(float centerX, float centerY, float centerZ,
               float firstX, float firstY, float firstZ,
               float secondX, float secondY, float secondZ,
               int argb, int packed) {
        // The corner order is -first-second, +first-second, +first+second, -first+second, so each
        // half-axis spans twice its length. The fixed UVs put (0, 1) on the first corner and (1,
        // 0) on the third.
        corners(centerX - firstX - secondX, centerY - firstY - secondY, centerZ - firstZ - secondZ,
                centerX + firstX - secondX, centerY + firstY - secondY, centerZ + firstZ - secondZ,
                centerX + firstX + secondX, centerY + firstY + secondY, centerZ + firstZ + secondZ,
                centerX - firstX + secondX, centerY - firstY + secondY, centerZ - firstZ + secondZ,
                0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, argb, packed);
    }

    /** Wie {@link #plane}, aber mit eigenen UV-Grenzen. */
    void plane(float centerX, float centerY, float centerZ,
               float firstX, float firstY, float firstZ,
               float secondX, float secondY, float secondZ,
               float minU, float minV, float maxU, float maxV, int argb, int packed) {
        corners(centerX - firstX - secondX, centerY - firstY - secondY, centerZ - firstZ - secondZ,
                centerX + firstX - secondX, centerY + firstY - secondY, centerZ + firstZ - secondZ,
                centerX + firstX + secondX, centerY + firstY + secondY, centerZ + firstZ + secondZ,
                centerX - firstX + secondX, centerY - firstY + secondY, centerZ - firstZ + secondZ,
                minU, maxV, maxU, maxV, maxU, minV, minU, minV, argb, packed);
    }

    /** Wie {@link #plane}, aber die vier Eckpunkte tragen vier eigene Farben. */
    void gradient(float centerX, float centerY, float centerZ,
                  float firstX, float firstY, float firstZ,
                  float secondX, float secondY, float secondZ,
                  int argb1, int argb2, int argb3, int argb4, int packed) {
        // The append colours all four corners argb1; the next lines then replace corners two to
        // four.
        corners(centerX - firstX - secondX, centerY - firstY - secondY, centerZ - firstZ - secondZ,
                centerX + firstX - secondX, centerY + firstY - secondY, centerZ + firstZ - secondZ,
                centerX + firstX + secondX, centerY + firstY + secondY, centerZ + firstZ + secondZ,
                centerX - firstX + secondX, centerY - firstY + secondY, centerZ - firstZ + secondZ,
                0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, argb1, packed);
        // count - 1 is the quad just appended, and its four colours start at (count - 1) * 4.
        int base = (count - 1) * 4;
        colors[base + 1] = argb2;
        colors[base + 2] = argb3;
        colors[base + 3] = argb4;
    }

    void corners(float x1, float y1, float z1, float x2, float y2, float z2,
                 float x3, float y3, float z3, float x4, float y4, float z4, int argb1, int argb2,
                 int argb3, int argb4, int packed) {
        // Appends with UVs over the full 0 to 1 range and argb1 everywhere, then recolours corners
        // two to four of that quad.
        corners(x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f,
                argb1, packed);
        int base = (count - 1) * 4;
        colors[base + 1] = argb2;
        colors[base + 2] = argb3;
        colors[base + 3] = argb4;
    }

    void corners(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3,
                 float z3, float x4, float y4, float z4, float minU, float minV, float maxU, float maxV, int argb,
                 int packed) {
        // The four UV bounds expand to the same per-corner pattern that quad and the textured
        // plane use.
        corners(x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4, minU, maxV, maxU, maxV, maxU, minV, minU, minV, argb, packed);
    }

    /**
     * uv needs eight values, one u,v pair per corner in order; each point array needs at least
     * three entries.
     */
    void corners(float[] first, float[] second, float[] third, float[] fourth, float[] uv, int argb, int packed) {
        corners(first[0], first[1], first[2], second[0], second[1], second[2], third[0], third[1], third[2],
                fourth[0], fourth[1], fourth[2], uv[0], uv[1], uv[2], uv[3], uv[4], uv[5], uv[6], uv[7], argb, packed);
    }

    /** Dreieck als Quad, dessen letzter Eckpunkt doppelt gesetzt wird. */
    void fan(float centerX, float centerY, float centerZ, float firstX, float firstY, float secondX, float secondY) {
        // The fourth corner repeats the third, so the quad covers a triangle. The centre has UV
        // (0.5, 0.5), the colour -1 sets every ARGB bit, and 0xF000F0 is passed as the light
        // value.
        corners(centerX, centerY, centerZ, firstX, firstY, centerZ, secondX, secondY, centerZ, secondX, secondY, centerZ,
                .5f, .5f, 0f, 0f, 1f, 0f, 1f, 0f, -1, 0xF000F0);
    }

    /**
     * Same as the other fan, but every point has its own z.
     */
    void fan(float centerX, float centerY, float centerZ, float firstX, float firstY, float firstZ, float secondX, float secondY, float secondZ) {
        corners(centerX, centerY, centerZ, firstX, firstY, firstZ, secondX, secondY, secondZ, secondX, secondY, secondZ,
                .5f, .5f, 0f, 0f, 1f, 0f, 1f, 0f, -1, 0xF000F0);
    }

    void corners(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4,
                 float u1, float v1, float u2, float v2, float u3, float v3, float u4, float v4, int argb, int packed) {
        // lights has one slot per quad, so count == lights.length means every array is full. All
        // four arrays double together, for example from 32 to 64 quads, which keeps their
        // capacities in step.
        if (count == lights.length) {
            corners = Arrays.copyOf(corners, corners.length * 2);
            uvs = Arrays.copyOf(uvs, uvs.length * 2);
            colors = Arrays.copyOf(colors, colors.length * 2);
            lights = Arrays.copyOf(lights, lights.length * 2);
        }
        // Quad n occupies positions from n × 12, UVs from n × 8, colours from n × 4 and light slot
        // n.
        int base = count * STRIDE;
        corners[base] = x1; corners[base + 1] = y1; corners[base + 2] = z1;
        corners[base + 3] = x2; corners[base + 4] = y2; corners[base + 5] = z2;
        corners[base + 6] = x3; corners[base + 7] = y3; corners[base + 8] = z3;
        corners[base + 9] = x4; corners[base + 10] = y4; corners[base + 11] = z4;
        int u = count * 8;
        uvs[u] = u1; uvs[u + 1] = v1; uvs[u + 2] = u2; uvs[u + 3] = v2;
        uvs[u + 4] = u3; uvs[u + 5] = v3; uvs[u + 6] = u4; uvs[u + 7] = v4;
        int c = count * 4;
        colors[c] = argb; colors[c + 1] = argb; colors[c + 2] = argb; colors[c + 3] = argb;
        lights[count] = packed;
        count++;
    }

    /** Färbt die vier Ecken des zuletzt gesetzten Quads neu. */
    void colourLast(int argb1, int argb2, int argb3, int argb4) {
        // Needs at least one quad; with none, base is -4 and the write throws
        // ArrayIndexOutOfBoundsException.
        int base = (count - 1) * 4;
        colors[base] = argb1;
        colors[base + 1] = argb2;
        colors[base + 2] = argb3;
        colors[base + 3] = argb4;
    }

    boolean isEmpty() { return count == 0; }

    void draw(class_4587.class_4665 pose, class_4588 buffer) {
        for (int quad = 0; quad < count; quad++) {
            int base = quad * STRIDE;
            int u = quad * 8;
            // Each corner passes its position through pose, then its colour, UV,
            // class_4608.field_21444, the quad's light and the shared normal, in that order.
            for (int corner = 0; corner < 4; corner++) {
                buffer.method_56824(pose, corners[base + corner * 3], corners[base + corner * 3 + 1], corners[base + corner * 3 + 2])
                        .method_39415(colors[quad * 4 + corner]).method_22913(uvs[u + corner * 2], uvs[u + corner * 2 + 1])
                        .method_22922(class_4608.field_21444).method_60803(lights[quad])
                        .method_60831(pose, normalX, normalY, normalZ);
            }
        }
    }
}
