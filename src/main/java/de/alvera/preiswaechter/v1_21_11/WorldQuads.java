package de.alvera.preiswaechter.v1_21_11;

import org.joml.Vector3f;

/** Stage-shaped quad primitives and the tint mixer shared by the summoning shows. */
final class WorldQuads {
    private WorldQuads() {}

    /** A card lying flat at world {@code (x, y, z)} with extent {@code size}, drawn at full brightness. */
    static void ground(final ViewQuads quads, final float x, final float y, final float z, final float size, final int argb) {
        // The second axis is negated z, so the card lies in the x-z plane with its corners
        // spanning plus or minus size on each axis.
        quads.plane(x, y, z, size, 0F, 0F, 0F, 0F, -size, argb, 15728880);
    }

    /**
     * A card spanned by the {@code right} and {@code up} axes, turned {@code angle} radians within
     * that plane and scaled by {@code size}.
     */
    static void billboard(final ViewQuads quads, final float x, final float y, final float z,
            final float size, final float angle, final Vector3f right, final Vector3f up, final int argb) {
        final float cos = (float) Math.cos(angle) * size;
        final float sin = (float) Math.sin(angle) * size;

        // Rotates the right/up pair by angle: the first axis is right·cos + up·sin and the second
        // is up·cos − right·sin, so the two stay perpendicular when right and up are.
        quads.plane(x, y, z,
            right.x * cos + up.x * sin, right.y * cos + up.y * sin, right.z * cos + up.z * sin,
            up.x * cos - right.x * sin, up.y * cos - right.y * sin, up.z * cos - right.z * sin,
            argb, 15728880);
    }

    /**
     * A flat ribbon from {@code (x0, y0, z0)} to {@code (x1, y1, z1)}, its width given by
     * {@code width}, turned across the line of sight from the origin. Degenerate ribbons are skipped.
     */
    static void ribbon(final ViewQuads quads, final float x0, final float y0, final float z0,
            final float x1, final float y1, final float z1, final float width, final int argb) {
        final float dx = x1 - x0;
        final float dy = y1 - y0;
        final float dz = z1 - z0;
        final float mx = (x0 + x1) / 2F;
        final float my = (y0 + y1) / 2F;
        final float mz = (z0 + z1) / 2F;

        // Cross product of the ribbon direction with the midpoint, taken as the view ray from the
        // origin, gives a width axis across the line of sight.
        final float facing_x = dy * mz - dz * my;
        final float facing_y = dz * mx - dx * mz;
        final float facing_z = dx * my - dy * mx;
        final float len = (float) Math.sqrt(facing_x * facing_x + facing_y * facing_y + facing_z * facing_z);

        // A zero-length ribbon, or one lying along the view ray, has no usable width axis;
        // dividing by len would blow up.
        if (len < 1.0E-6F) {
            return;
        }

        // Dividing by len normalises the width axis and scales it to width in one step.
        final float half = width / len;
        quads.plane(mx, my, mz, dx / 2F, dy / 2F, dz / 2F, facing_x * half, facing_y * half, facing_z * half, argb, 15728880);
    }

    static int mix(final int from, final int to, final float fraction, final float alpha) {
        // Every channel, alpha included, is interpolated linearly, then alpha is multiplied by the
        // clamped alpha argument; mix(c, c, 0, k) just fades c to k of its own alpha.
        final float a = channel(from, 24) + (channel(to, 24) - channel(from, 24)) * fraction;
        final float r = channel(from, 16) + (channel(to, 16) - channel(from, 16)) * fraction;
        final float g = channel(from, 8) + (channel(to, 8) - channel(from, 8)) * fraction;
        final float b = channel(from, 0) + (channel(to, 0) - channel(from, 0)) * fraction;

        return ShowEffects.color(a * Math.max(0F, Math.min(1F, alpha)), r, g, b);
    }

    static float channel(final int color, final int bits) {
        // Unsigned shift, so the alpha byte of a negative ARGB int reads as 0..255, not
        // sign-extended.
        return ((color >>> bits) & 0xFF) / 255F;
    }
}
