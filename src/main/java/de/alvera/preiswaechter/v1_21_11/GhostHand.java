/*
 * Computes a hand pose for each rendered figure by turning render state into a `GhostMotion.Input`
 * and stepping that figure's own `GhostMotion`. `pose` finds or creates a `Figure` for the entity
 * id, derives smoothed body-relative velocities from position changes between calls, and maps a
 * running emote to a gesture through `along`. At most every `LOOK` interval it calls `greet` to
 * scan nearby players. `force` sets the volatile debug fields that every later call copies into
 * the input, while all `Figure` state is read and changed only under the `FIGURES` lock.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.cosmetics.GhostMotion;
import de.alvera.preiswaechter.emotes.Emote;
import de.alvera.preiswaechter.emotes.Emotes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4050;

/**
 * Drives the spirit's hand from the entity's movement, state and running emote, feeding
 * {@link GhostMotion} each frame.
 *
 * <p>State is kept per figure; a showcase figure gets its own slot apart from the entity it
 * shows.</p>
 */
public final class GhostHand {
    private GhostHand() {
    }

    /** Greeting range in blocks. */
    private static final double GREET = 6f;

    /** Range in blocks within which a player's last sighting is tracked. */
    private static final double KNOWN = 9.0;
    /**
     * Thirty seconds in nanoseconds, after which a player who has not been sighted counts as a
     * stranger again.
     */
    private static final long AGAIN = 30_000_000_000L;

    /**
     * A figure scans for players to greet at most once every 250 ms.
     */
    private static final long LOOK = 250_000_000L;
    /**
     * The debug gesture to hold and the time (0 to 1) to hold it at. An unknown gesture name
     * clears both.
     */
    static volatile GhostMotion.Gesture forced;

    /**
     * Matches the name against every gesture, ignoring case; with no match, `hold` becomes -1 and
     * `forced` null.
     */
    public static void force(String gesture, float time) {
        GhostMotion.Gesture picked = null;
        for (GhostMotion.Gesture g : GhostMotion.Gesture.values()) {
            if (g.name().equalsIgnoreCase(gesture)) {
                picked = g;
            }
        }
        hold = picked == null ? -1f : time;
        forced = picked;
    }
    static volatile float hold = -1f;
    /**
     * Figures keyed by slot; stale entries are pruned only when a new figure is added while more
     * than 64 exist.
     */
    private static final Map<Integer, Figure> FIGURES = new HashMap<>();

    /**
     * State carried from one frame to the next: the last position, yaw and time, smoothed
     * velocities, ground contact, the time of the last greet scan and the last sighting of each
     * nearby player id.
     */
    private static final class Figure {
        final GhostMotion motion;
        final GhostMotion.Input input = new GhostMotion.Input();
        final GhostMotion.Pose pose = new GhostMotion.Pose();
        double x, y, z;
        float yaw;
        long at;

        boolean placed;
        float forward, left, up;
        float turn;

        boolean grounded = true;

        long looked;
        final Map<Integer, Long> near = new HashMap<>();

        Figure(long seed) {
            this.motion = new GhostMotion(seed);
        }
    }

    /**
     * Steps the figure's hand motion for this render state and returns a copy of the resulting
     * pose.
     */
    static GhostMotion.Pose pose(class_10055 state, boolean showcase, float uA, float gliding, CosmeticMesh mesh) {
        // The complement keeps a showcase figure apart from the world figure of the same entity,
        // since `~` never maps two ids to one slot; for example, id 5 gives slot -6.
        int slot = showcase ? ~state.field_53528 : state.field_53528;
        long now = System.nanoTime();
        synchronized (FIGURES) {
            Figure figure = FIGURES.get(slot);
            if (figure == null) {
                if (FIGURES.size() > 64) {
                    // Drops figures not stepped for more than five seconds.
                    FIGURES.values().removeIf(stale -> now - stale.at > 5_000_000_000L);
                }
                // The seed is fixed per slot; multiplying by the 64-bit golden-ratio constant
                // spreads neighbouring slots across distant seeds.
                figure = new Figure(slot * 0x9E3779B97F4A7C15L);
                FIGURES.put(slot, figure);
            }
            GhostMotion.Input input = figure.input;
            // On a figure's first call there is no earlier time, so `dt` is 0.
            float dt = figure.placed ? (now - figure.at) / 1_000_000_000f : 0f;
            input.dt = dt;
            // Divides by 20 to turn game ticks into seconds.
            input.seconds = state.field_53328 / 20f;
            input.walk = state.field_53450;
            input.walkSpeed = state.field_53451;
            input.amount = uA;
            input.showcase = showcase;
            input.forced = forced;
            input.hold = hold;
            // `greet` and `jumped` are reset every frame and set only by the world branch below.
            input.greet = Float.NaN;
            input.jumped = false;
            if (showcase) {
                // The showcase figure ignores world movement and entity state.
                input.emote = null;
                input.emoting = false;
                input.forward = input.left = input.up = input.turn = 0f;
                input.sneaking = false;
                input.flying = 0f;
                input.swimming = false;
                input.sleeping = false;
                input.riding = false;
                input.hurt = false;
                input.attack = 0f;
            } else {
                float yawRad = (float) Math.toRadians(state.field_53446);

                // Velocity is measured only for gaps between 0.1 ms and 0.5 s: a smaller `dt`
                // would inflate the division, and a larger one means a pause or a jump in
                // position.
                if (figure.placed && dt > 1e-4f && dt < 0.5f) {
                    double vx = (state.field_53325 - figure.x) / dt;
                    double vy = (state.field_53326 - figure.y) / dt;
                    double vz = (state.field_53327 - figure.z) / dt;
                    // Projects the world velocity onto the body's axes, forward (-sin yaw, cos
                    // yaw) and left (cos yaw, sin yaw); at yaw 0 with vz 2, forward is 2 and left
                    // is 0.
                    float forwardV = (float) (vx * -Math.sin(yawRad) + vz * Math.cos(yawRad));
                    float leftV = (float) (vx * Math.cos(yawRad) + vz * Math.sin(yawRad));
                    // Wraps the yaw change into (-π, π], so turning from 179° to -179° gives 2°
                    // rather than 358°.
                    float turnV = (float) Math.atan2(Math.sin(yawRad - figure.yaw), Math.cos(yawRad - figure.yaw));

                    // Exponential smoothing with a 0.14 s time constant, independent of frame
                    // rate; with dt 0.05, k is about 0.70, so each frame takes 30% of the new
                    // velocity.
                    float k = (float) Math.exp(-dt / 0.14f);
                    figure.forward = figure.forward * k + forwardV * (1 - k);
                    figure.left = figure.left * k + leftV * (1 - k);
                    figure.up = figure.up * k + (float) vy * (1 - k);
                    float kt = (float) Math.exp(-dt / 0.22f);
                    // The turn rate in radians per second is negated and smoothed over 0.22 s.
                    figure.turn = figure.turn * kt - (turnV / dt) * (1 - kt);
                } else if (!figure.placed || dt >= 0.5f) {
                    figure.forward = figure.left = figure.up = figure.turn = 0f;
                }
                input.forward = figure.forward;
                input.left = figure.left;
                input.up = figure.up;
                input.turn = figure.turn;
                // Stored after use so the next frame measures its turn against this yaw.
                figure.yaw = yawRad;

                input.sneaking = state.field_53410;
                // Flying is whichever is larger, the glide amount or 1 when the flag is set.
                input.flying = Math.max(gliding, state.field_53411 ? 1f : 0f);
                input.swimming = state.field_53412 || state.field_53403 > 0.5f;
                input.sleeping = state.field_53465 == class_4050.field_18078;
                input.riding = state.field_53413;
                input.hurt = state.field_53460;
                input.attack = state.field_63604;

                Emotes.Active active = EmoteRender.active(state);
                // An emote counts only while it has not been stopped.
                input.emoting = active != null && active.stoppedAt() <= 0;
                input.emote = input.emoting ? along(active.emote()) : null;

                class_310 mc = class_310.method_1551();
                class_1297 here = mc.field_1687 == null ? null
                        : mc.field_1687.method_8469(state.field_53528);

                // An entity that cannot be found counts as grounded, so no jump is reported for
                // it.
                boolean grounded = here == null || here.method_24828() || here.method_5765();
                // A jump: leaving the ground while climbing fast.
                input.jumped = figure.grounded && !grounded && figure.up > 1.5f;
                // `figure.up` is the smoothed vertical speed in blocks per second; the ground
                // state is kept for the next frame's comparison.
                figure.grounded = grounded;

                // Between scans `greet` stays NaN, so the motion receives a bearing at most four
                // times a second.
                if (now - figure.looked > LOOK && mc.field_1687 != null) {
                    figure.looked = now;
                    input.greet = greet(figure, state, yawRad, now, mc);
                }
            }

            // Recorded in both branches, so a showcase figure also has a valid `dt` on its next
            // call.
            figure.x = state.field_53325;
            figure.y = state.field_53326;
            figure.z = state.field_53327;
            figure.at = now;
            figure.placed = true;

            // `step` writes into the figure's reused pose, and a copy is returned so callers never
            // hold the pose that later frames overwrite.
            figure.motion.step(input, mesh.restCurl(), mesh.restSpread(), figure.pose);
            return figure.pose.copy();
        }
    }

    /**
     * Which of the hand's gestures an emote falls back on, or null for none.
     */
    static GhostMotion.Gesture along(Emote emote) {
        // Emote names not listed here have no fallback gesture.
        return switch (emote.name()) {
            case "WAVE" -> GhostMotion.Gesture.WAVE;
            case "YAWN" -> GhostMotion.Gesture.STRETCH;
            case "TIME_STOP" -> GhostMotion.Gesture.STOP;
            case "CRY", "FACEPALM" -> GhostMotion.Gesture.PAT;
            case "SALUTE" -> GhostMotion.Gesture.SALUTE;
            case "CHEER", "HYPE" -> GhostMotion.Gesture.CHEER;
            case "HEART", "IN_LOVE" -> GhostMotion.Gesture.HEART;
            case "BOW" -> GhostMotion.Gesture.GREET;
            case "SHRUG", "SIX_SEVEN" -> GhostMotion.Gesture.SHRUG;
            case "CLAP" -> GhostMotion.Gesture.THUMB;
            case "STOMP" -> GhostMotion.Gesture.FIST;
            case "GRIDDY", "FLOSS", "TWERK", "HIP_SWAY", "BUNNY", "MOONWALK", "ROBOT", "CHICKEN", "AIR_GUITAR" ->
                    GhostMotion.Gesture.DANCE;
            default -> null;
        };
    }

    /**
     * The bearing of the nearest new face, or NaN while there is nobody to greet.
     */
    private static float greet(Figure figure, class_10055 state, float yawRad, long now, class_310 mc) {
        // Returns the bearing of the closest stranger within `GREET`, while refreshing the
        // sighting time of every player within `KNOWN`.
        float bearing = Float.NaN;
        double nearest = Double.MAX_VALUE;
        for (class_1657 other : mc.field_1687.method_18456()) {
            // Skips the figure's own entity, and any player for whom `method_7325` or
            // `method_5767` returns true.
            if (other.method_5628() == state.field_53528 || other.method_7325() || other.method_5767()) {
                continue;
            }
            double dx = other.method_23317() - state.field_53325;
            double dy = other.method_23318() - state.field_53326;
            double dz = other.method_23321() - state.field_53327;
            // Squared distance is compared with squared ranges, for example 81 for `KNOWN`, so no
            // square root is needed.
            double dist = dx * dx + dy * dy + dz * dz;
            if (dist > KNOWN * KNOWN) {
                continue;
            }
            Long seen = figure.near.get(other.method_5628());
            // A player seen within the last 30 s is known; because every sighting is refreshed,
            // someone who stays nearby is greeted once and not again.
            boolean stranger = seen == null || now - seen > AGAIN;
            figure.near.put(other.method_5628(), now);
            if (!stranger) {
                continue;
            }
            // A stranger outside greeting range is forgotten, so it still counts as new once it comes closer
            if (dist > GREET * GREET) {
                figure.near.remove(other.method_5628());
                continue;
            }
            // A bearing of 0 means straight ahead and a positive bearing means to the left; at yaw
            // 0, a player at dz 3 gives forward 3, left 0 and bearing 0.
            if (dist < nearest) {
                nearest = dist;
                double fwd = dx * -Math.sin(yawRad) + dz * Math.cos(yawRad);
                double lft = dx * Math.cos(yawRad) + dz * Math.sin(yawRad);
                bearing = (float) Math.atan2(lft, fwd);
            }
        }
        // Once more than 32 players are tracked, sightings older than `AGAIN` are dropped.
        if (figure.near.size() > 32) {
            figure.near.values().removeIf(v -> now - v > AGAIN);
        }
        return bearing;
    }
}
