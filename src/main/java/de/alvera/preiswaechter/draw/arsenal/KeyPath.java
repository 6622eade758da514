package de.alvera.preiswaechter.draw.arsenal;

/**
 * Timed-key-frame reader for paths shaped {@code [[t, x, y, z], ...]}, read
 * with a Hermite spline so camera and bird glide instead of stepping.
 */
public final class KeyPath {

    private KeyPath() {
    }

    /** Position on the path at time {@code t}; clamps to the first/last key. */
    public static float[] at(float[][] keys, float t) {
        float[] out = new float[3];
        place(keys, t, out);
        return out;
    }

    /** {@link #at}, written into a caller-owned buffer. */
    public static void place(float[][] keys, float t, float[] out) {
        // Keys must be sorted by ascending time and hold at least one entry. Times at or before
        // the first key clamp to it.
        if (t <= keys[0][0]) {
            out[0] = keys[0][1];
            out[1] = keys[0][2];
            out[2] = keys[0][3];
            return;
        }
        int last = keys.length - 1;
        if (t >= keys[last][0]) {
            out[0] = keys[last][1];
            out[1] = keys[last][2];
            out[2] = keys[last][3];
            return;
        }
        // Find the enclosing span.
        int k = 0;
        // This terminates because t is below the last key time. The loop leaves keys[k][0] < t ≤
        // keys[k+1][0], so the span is always greater than 0, even with duplicate key times.
        while (keys[k + 1][0] < t) {
            ++k;
        }
        float t0 = keys[k][0], t1 = keys[k + 1][0];
        float span = t1 - t0;
        float u = (t - t0) / span;
        float u2 = u * u, u3 = u2 * u;
        float h00 = 2f * u3 - 3f * u2 + 1f, h10 = u3 - 2f * u2 + u;
        float h01 = -2f * u3 + 3f * u2, h11 = u3 - u2;
        // Catmull-Rom tangents, scaled by the span.
        for (int axis = 0; axis < 3; ++axis) {
            float p0 = keys[k][axis + 1], p1 = keys[k + 1][axis + 1];
            float m0 = slope(keys, k, axis);
            float m1 = slope(keys, k + 1, axis);
            out[axis] = h00 * p0 + h10 * span * m0 + h01 * p1 + h11 * span * m1;
        }
    }

    /** Instantaneous velocity (central finite difference). */
    public static float[] velocity(float[][] keys, float t) {
        float h = 0.03f;
        // Within h of either end the samples clamp, so the velocity there is reduced or zero.
        float[] a = at(keys, t - h);
        float[] b = at(keys, t + h);
        return new float[]{(b[0] - a[0]) / (2f * h), (b[1] - a[1]) / (2f * h), (b[2] - a[2]) / (2f * h)};
    }

    private static float slope(float[][] keys, int i, int axis) {
        // End keys use a one-sided difference to their single neighbour.
        int lo = Math.max(0, i - 1), hi = Math.min(keys.length - 1, i + 1);
        if (lo == hi) {
            return 0f;
        }
        return (keys[hi][axis + 1] - keys[lo][axis + 1]) / (keys[hi][0] - keys[lo][0]);
    }

    /** Heading in degrees: 0 = +Z. */
    public static float yaw(float[] v) {
        return (float) Math.toDegrees(Math.atan2(v[0], v[2]));
    }

    /** Pitch in degrees: positive = nose up. */
    public static float pitch(float[] v) {
        float horiz = (float) Math.sqrt(v[0] * v[0] + v[2] * v[2]);
        return (float) Math.toDegrees(Math.atan2(v[1], Math.max(1e-4f, horiz)));
    }

    /** Shortest signed angle from {@code from} to {@code to}, degrees. */
    public static float turn(float from, float to) {
        // Java % keeps the sign, so d lies in (−360, 360) before it is folded into [−180, 180].
        float d = (to - from) % 360f;
        if (d > 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
