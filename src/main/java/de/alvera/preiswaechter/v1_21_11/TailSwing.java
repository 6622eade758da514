/*
 * Keeps one tail simulation per figure and steps it each time a pose is requested, feeding it how
 * long ago that figure was last stepped. For live entities, `pose` turns position and yaw changes
 * between calls into a body-frame velocity and a turn rate, and smooths them exponentially before
 * handing them to `TailMotion`. Showcase figures get zeroed motion inputs instead. All access to
 * the shared map happens inside one `synchronized` block, and each call records the figure's
 * position and time for the next call.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.TailMotion;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_4050;

/**
 * One {@link TailMotion} per entity id, stepped on every call with the time elapsed since that id's
 * previous step. Showcase figures are stored under {@code ~id}, so they never share an entry with
 * the live entity.
 */
final class TailSwing {

    /**
     * Keyed by entity id, or by its bitwise complement for showcase figures; read and written only
     * while holding its own lock.
     */
    private static final Map<Integer, Figure> FIGURES = new HashMap<>();

    private TailSwing() {
    }

    private static final class Figure {
        final TailMotion motion;
        final TailMotion.Input input = new TailMotion.Input();
        double x;
        double y;
        double z;
        float yaw;
        long at;
        boolean placed;
        float forward;
        float right;
        float up;
        float turn;

        Figure(int joints, long seed) {
            motion = new TailMotion(joints, seed);
        }
    }

    /**
     * Steps the tail simulation for this figure and returns its joint angles. Outside showcase the
     * body's velocity and turn rate are estimated from position changes and smoothed; {@code flying}
     * is combined with the state's own flag.
     */
    static float[] pose(class_10055 avatar, boolean showcase, float slipT, float flying, int joints) {
        // For example, id 5 becomes -6 in showcase.
        int key = showcase ? ~avatar.field_53528 : avatar.field_53528;
        long now = System.nanoTime();
        synchronized (FIGURES) {
            Figure fig = FIGURES.get(key);
            // A figure is rebuilt when the joint count changes, and its key seeds the motion.
            if (fig == null || fig.motion.joints() != joints) {
                // Stale entries are swept only once the map holds more than 64, dropping any not
                // stepped for five seconds.
                if (FIGURES.size() > 64) {
                    FIGURES.values().removeIf(f -> now - f.at > 5_000_000_000L);
                }
                fig = new Figure(joints, key);
                FIGURES.put(key, fig);
            }
            TailMotion.Input in = fig.input;
            // Seconds since this figure's last step; 0 on its first step.
            float age = fig.placed ? (now - fig.at) / 1.0E9f : 0;
            in.dt = age;
            TailMotion.Input input = in;
            input.seconds = avatar.field_53328 / 20f;
            input.walk = avatar.field_53450;
            input.walkSpeed = avatar.field_53451;
            input.amount = slipT;
            in.showcase = showcase;
            if (showcase) {
                in.turn = 0;
                in.up = 0;
                in.right = 0;
                in.forward = 0;
                in.sleeping = false;
                in.swimming = false;
                in.sneaking = false;
                in.flying = 0;
            } else {
                float yaw = (float) Math.toRadians(avatar.field_53446);
                // Velocity is estimated only for gaps between 0.1 ms and 0.5 s; smaller gaps would
                // blow up the division. At 1e-4 or below, the previous smoothed values are kept.
                if (fig.placed && age > 1.0E-4f && age < 0.5f) {
                    double vx = (avatar.field_53325 - fig.x) / age;
                    double vy = (avatar.field_53326 - fig.y) / age;
                    double vz = (avatar.field_53327 - fig.z) / age;
                    // Projects the world velocity onto the body axes: at yaw 0 with vz = 2,
                    // forward is 2 and right is 0.
                    float f = (float) (vx * -Math.sin(yaw) + vz * Math.cos(yaw));
                    float r = (float) (-vx * Math.cos(yaw) - vz * Math.sin(yaw));
                    // The atan2 form wraps the yaw change into (-π, π], so a step from just under
                    // π to just over -π counts as a small turn.
                    float dy = (float) Math.atan2(Math.sin(yaw - fig.yaw), Math.cos(yaw - fig.yaw));
                    // Smoothing weight: a 0.05 s gap gives keep ≈ 0.43, so the new sample counts
                    // for about 0.57.
                    float keep = (float) Math.exp(-age / 0.06f);
                    fig.forward = fig.forward * keep + f * (1f - keep);
                    fig.right = fig.right * keep + r * (1f - keep);
                    fig.up = fig.up * keep + (float) vy * (1f - keep);
                    fig.turn = fig.turn * keep + dy / age * (1f - keep);
                } else if (!fig.placed || age >= 0.5f) {
                    fig.turn = 0;
                    fig.up = 0;
                    fig.right = 0;
                    fig.forward = 0;
                }
                fig.yaw = yaw;
                input.forward = fig.forward;
                input.right = fig.right;
                input.up = fig.up;
                input.turn = fig.turn;
                input.sneaking = avatar.field_53410;
                input.flying = Math.max(flying, avatar.field_53411 ? 1f : 0f);
                input.swimming = avatar.field_53412 || avatar.field_53403 > 0.5f;
                input.sleeping = avatar.field_53465 == class_4050.field_18078;
            }
            // Stored after the estimate so that the next call differences against this frame.
            fig.x = avatar.field_53325;
            fig.y = avatar.field_53326;
            fig.z = avatar.field_53327;
            fig.at = now;
            fig.placed = true;
            fig.motion.step(in);
            return fig.motion.angles();
        }
    }
}
