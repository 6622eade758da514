package de.alvera.preiswaechter.draw.arsenal;

import de.alvera.preiswaechter.draw.DrawPose;

/**
 * Shared staging around the weapon hand-over: the flight of the drawn item
 * towards the camera, and the short wobble after it is caught. Every caller
 * passes the weapon's current {@link ArsenalShow} explicitly.
 */
public final class Handover {

    /** Fallback flight start when no hand-over origin is known. */
    private static final float[] AHEAD = new float[]{0.2f, 0.6f, -4.5f, 3.0f};

    private Handover() {
    }

    /**
     * Catch pose: nearly invisible until the hand-over, then the flight in,
     * then a short wobble before the show takes over.
     */
    public static DrawPose pose(ArsenalShow show, float t) {
        if (t < show.handover()) {
            // Scale 0.001 rather than zero, so the item is kept nearly invisible until the
            // hand-over.
            return new DrawPose(0f, 0f, 0f, 0f, 0f, 0f, 0.001f);
        }
        if (t < show.reform()) {
            return flight(Ease.seg(t, show.handover(), show.reform()), show.spin());
        }
        // The wobble runs for 0.45 s after reform; w goes from 0 to 1 over that time and stays at
        // 1 afterwards.
        float w = Ease.seg(t, show.reform(), show.reform() + 0.45f);
        // A decaying wobble that starts from zero, so the catch never starts with a jolt.
        float fade = (1f - w) * (1f - w);
        // sin(πw)·(1−w) is zero at both w=0 and w=1, so the dip starts and ends flat.
        return new DrawPose(0f, -0.03f * Ease.sin(3.1415927f * w) * (1f - w), 0f,
                -6f * fade * Ease.sin(w * 18f), 0f,
                9f * fade * Ease.sin(w * 14f), 1f);
    }

    /**
     * The in-flight weapon. A quadratic Bézier {@code start → arc apex → 0},
     * turned with a dying {@code spin} and scaled from the start size to full
     * size as it arrives.
     */
    public static DrawPose flight(float p, float spin) {
        // Read as {x, y, z, start scale}; a null result falls back to AHEAD.
        float[] start = Arsenal.handoverFrom();
        if (start == null) {
            start = AHEAD;
        }
        // A quadratic Bézier start → apex → aim point, lifted into a real arc.
        float e = Ease.outCubic(p);
        float inv = 1f - e;
        // Control point of the arc: with AHEAD it is (0.07, 0.88, -1.8), pulled towards the origin
        // and lifted by 0.55 in y.
        float hx = start[0] * 0.35f, hy = start[1] * 0.55f + 0.55f, hz = start[2] * 0.4f;
        // The end point carries no term, so at e=1 the position is exactly 0 on every axis.
        float tx = inv * inv * start[0] + 2f * inv * e * hx;
        float ty = inv * inv * start[1] + 2f * inv * e * hy;
        float tz = inv * inv * start[2] + 2f * inv * e * hz;
        // The spin dies down to nothing as it lands.
        float spinAngle = 360f * spin * inv * inv;
        // Grows from start[3] to 1; with AHEAD it shrinks from 3.0 to full size.
        float scale = start[3] + (1f - start[3]) * (float) Math.pow(e, 0.8);
        return new DrawPose(tx, ty, tz, -25f * Ease.sin(3.1415927f * e), spinAngle, 30f * inv, scale);
    }
}
