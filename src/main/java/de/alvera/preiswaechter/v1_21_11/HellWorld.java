/*
 * Drives the world-space part of the hell draw from one entry, submit, which the renderer calls
 * every frame with its pose, collector, camera position and orientation. Each frame it reads the
 * draw's progress t from the addon's animator and anchors to a ground spot ahead of the player
 * when a draw starts or restarts. It then spawns and steps particles and builds camera-relative
 * geometry. Quads for the rift, halos, sparks and particles are gathered per render type and
 * submitted together, while the demon, shadow arms, ghost models and held item go straight to the
 * collector. All state is static and shared between calls: the anchor, the derived scale and
 * heading, the lazily built models, and the particle list, which outlives the draw until its last
 * particle expires.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.HellRift;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The world half of the hell draw. Finds a spot on the ground ahead of the player, works
 * out where the ground is and how high the ceiling is, and anchors everything to that
 * spot: a rift opens there, a demon built from the warden model rises out of it, shadow
 * arms and circling ghosts surround it, and the held item drops from its palm. Particles
 * (embers, blood, smoke and stains) are kept here as well.
 */
public final class HellWorld {
    /**
     * Distance in blocks ahead of the eye at which the anchor is sought when nothing blocks the
     * way.
     */
    private static final double AHEAD = 13.0;
    /**
     * Shortest distance kept to the player when a wall is hit; nearer hits fall back to 60 % of
     * the hit distance, at least 1.5 blocks.
     */
    private static final double NEAREST = 4.0;
    /**
     * Blocks scanned below the eye's block when looking for ground; the loop covers this many
     * cells plus one.
     */
    private static final int GROUND_DEPTH = 8;
    /**
     * Upper bound of the scene scale, with SMALLEST as the lower one; anchor() derives the scale
     * from the free height above the spot.
     */
    private static final float BIGGEST = 2.4f;
    private static final float SMALLEST = 0.9f;
    /**
     * Length of the upward ray that measures head room; when nothing is hit, the gap counts as
     * this full height.
     */
    private static final double CEILING = 16.0;
    /**
     * Height in blocks of the demon at scale 1, used to turn head room into a scale and sink
     * progress into blocks.
     */
    private static final float WARDEN = 2.95f;
    private static final class_2960 SKIN = class_2960.method_60656("textures/entity/warden/warden.png");
    private static final class_2960 LAVA = class_2960.method_60656("textures/block/lava_still.png");
    private static final class_2960 FIRE = class_2960.method_60656("textures/block/fire_0.png");
    private static final class_2960 DROP = class_2960.method_60656("textures/particle/drip_fall.png");
    private static final class_2960 SPLAT = class_2960.method_60656("textures/particle/drip_land.png");
    /**
     * Number of stacked frames in the lava and fire textures; each UV range picks one row of
     * 1/LAVA_FRAMES or 1/FIRE_FRAMES of the height.
     */
    private static final int LAVA_FRAMES = 20;
    private static final int FIRE_FRAMES = 32;

    /**
     * Built once, on first use, by models(); the null check on demon stands for all six.
     */
    private static DemonModel demon;
    private static DemonModel veins;
    private static DemonModel heart;
    private static DemonModel spots;
    private static class_630 shadowArm;
    private static class_630 shadowGlow;
    /**
     * One reusable item render state, refilled every frame the item is shown.
     */
    private static final class_10444 ITEM = new class_10444();
    /**
     * Live particles in world coordinates; cleared on each new anchor and emptied by move() as
     * they expire.
     */
    private static final List<Bit> BITS = new ArrayList<>();
    private static final Random RANDOM = new Random();

    /**
     * World position of the anchor, the ground point on which the rift, demon, arms and ghosts are
     * centred.
     */
    private static double groundX;
    private static double groundY;
    private static double groundZ;
    /**
     * Unit horizontal heading of the player at anchoring; along() derives the crack direction from
     * it.
     */
    private static double aheadX;
    private static double aheadZ;
    /**
     * Eye position at anchoring, used for the facing and for the direction of the item's drift.
     */
    private static double eyeX;
    private static double eyeZ;
    /**
     * Scale of the whole scene, kept between SMALLEST and BIGGEST.
     */
    private static float size = BIGGEST;
    /**
     * Heading in degrees from the eye to the anchor; the demon, the arms and the item turn by it.
     */
    private static float facing;
    private static boolean anchored;
    /**
     * Progress of the previous frame, -1 before the first frame of an anchor; a drop below it
     * signals a restarted draw.
     */
    private static float lastT = -1f;
    /**
     * System.nanoTime of the previous frame, 0 until the first frame.
     */
    private static long lastNanos;
    /**
     * Fractional embers still owed; spawn() emits one per whole unit, so the ember rate does not
     * depend on the frame rate.
     */
    private static float emberDue;

    private HellWorld() {
    }

    /**
     * Runs the whole effect for one frame and must be called once per frame, because frame time,
     * particle motion and the lastT bookkeeping all advance here. The steps go in order: time
     * step, progress, anchoring, spawning, moving, then drawing. Particles keep moving and drawing
     * after the draw ends, until the list is empty.
     */
    public static void submit(class_4587 pose, class_11659 collector,
                              class_243 camera, Quaternionf orientation) {
        long now = System.nanoTime();
        // The first frame gets 0, and gaps are capped at 0.05 s so that a stall does not throw
        // particles far: after a 0.2 s pause they move as if only 0.05 s had passed.
        float dt = lastNanos == 0L ? 0f : Math.min(0.05f, (now - lastNanos) / 1.0e9f);
        lastNanos = now;

        PreiswaechterAddon addon = PreiswaechterAddon.get();
        DrawAnimator draws = addon == null ? null : addon.draws();
        // Stays -1, meaning no hell draw, when the addon or its animator is missing or another
        // style is playing.
        float t = -1f;
        if (draws != null && draws.effectStyle() == DrawStyle.HELL) {
            t = draws.effectProgress(System.currentTimeMillis());
        }
        // Anchor anew when a draw starts or its progress jumps back.
        if (t < 0f) {
            anchored = false;
            lastT = -1f;
        } else if (!anchored || t < lastT) {
            // If anchoring fails because the player or level is absent, anchored stays false and
            // the next frame tries again.
            anchored = anchor();
            // Resetting lastT makes the burst marks in spawn() start from a fresh draw.
            lastT = -1f;
        }
        if (t >= 0f && anchored) {
            spawn(t, dt);
        }
        move(dt);

        // Nothing to draw when no draw is anchored and every particle is gone.
        if ((t < 0f || !anchored) && BITS.isEmpty()) {
            return;
        }
        ShowEffects.make();
        // Positions are made relative to the camera in double before narrowing to float, which
        // keeps precision far from the world origin.
        float groundXg = (float) (groundX - camera.field_1352);
        float groundYg = (float) (groundY - camera.field_1351);
        float groundZg = (float) (groundZ - camera.field_1350);
        // The camera's right and up axes in view space, used to turn billboards toward the viewer.
        Vector3f right = orientation.transform(new Vector3f(1f, 0f, 0f));
        Vector3f up = orientation.transform(new Vector3f(0f, 1f, 0f));
        // Quads are gathered per render type; the linked map keeps the order in which each type
        // was first asked for, and submission follows that order.
        Map<class_1921, ViewQuads> quads = new LinkedHashMap<>();

        if (t >= 0f && anchored) {
            // tool() must run before sparks(), because it writes TOOL_AT, where the sparks start.
            rift(quads, t, groundXg, groundYg, groundZg, right, up);
            if (HellRift.demon(t)) {
                demon(pose, collector, t, groundXg, groundYg, groundZg);
            }
            hands(pose, collector, t, groundXg, groundYg, groundZg);
            ghosts(quads, collector, t, groundXg, groundYg, groundZg, right, up);
            tool(pose, collector, t, groundXg, groundYg, groundZg);
            sparks(quads, t, groundXg, groundYg, groundZg, orientation, right, up);
        }
        // Particles are kept in world space and made camera-relative only here.
        for (Bit bit : BITS) {
            bit.draw(quads,
                    (float) (bit.x - camera.field_1352),
                    (float) (bit.y - camera.field_1351),
                    (float) (bit.z - camera.field_1350),
                    right, up);
        }
        // A fresh pose stack holding only the caller's current matrix carries the quads, whose
        // coordinates are already camera-relative.
        class_4587 flat = new class_4587();
        flat.method_23760().method_23761().set(pose.method_23760().method_23761());
        for (Map.Entry<class_1921, ViewQuads> entry : quads.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            collector.method_73483(flat, entry.getKey(), entry.getValue()::draw);
        }
        // Remembered for the next frame's jump check and for the burst marks in spawn().
        lastT = t;
    }

    /**
     * Chooses the anchor spot and derives scale and facing from the world around it. Returns false
     * only when the player or level is missing, leaving the earlier anchor fields untouched. On
     * success it clears every particle and the ember debt.
     */
    private static boolean anchor() {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        if (player == null || level == null) {
            return false;
        }
        class_243 eye = player.method_33571();
        double yaw = Math.toRadians(player.method_36454());
        // A yaw of 0 faces +Z; a yaw of 90 degrees gives the heading (-1, 0), toward -X.
        aheadX = -Math.sin(yaw);
        aheadZ = Math.cos(yaw);

        double distance = AHEAD;
        // A horizontal ray at eye height, AHEAD blocks long, checks whether a wall stands in the
        // way.
        class_3965 hit = level.method_17742(new class_3959(eye,
                eye.method_1031(aheadX * AHEAD, 0, aheadZ * AHEAD),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        if (hit.method_17783() == class_239.class_240.field_1332) {
            double hitDistance = hit.method_17784().method_1022(eye);
            // Keeps 1.5 blocks short of the hit unless that falls under NEAREST: a hit at 10 gives
            // 8.5, while a hit at 5 would give 3.5, so 60 % of 5, that is 3.0, is used instead,
            // never less than 1.5.
            distance = hitDistance - 1.5 >= NEAREST ? hitDistance - 1.5 : Math.max(1.5, hitDistance * 0.6);
        }
        groundX = eye.field_1352 + aheadX * distance;
        groundZ = eye.field_1350 + aheadZ * distance;
        // Fallback used when no solid cell lies below: roughly foot height.
        groundY = eye.field_1351 - 1.62;
        class_2338.class_2339 cell = new class_2338.class_2339();
        int top = (int) Math.floor(eye.field_1351);
        // Walks down from the eye's block through GROUND_DEPTH + 1 cells and stops at the first
        // cell with a non-empty collision shape, taking the top of that shape, so a half-height
        // block at y gives y + 0.5.
        for (int y = top; y >= top - GROUND_DEPTH; y--) {
            cell.method_10102(Math.floor(groundX), y, Math.floor(groundZ));
            class_265 shape = level.method_8320(cell).method_26220(level, cell);
            if (!shape.method_1110()) {
                groundY = y + shape.method_1105(class_2350.class_2351.field_11052);
                break;
            }
        }

        // The upward ray starts 0.3 above the ground so that it does not hit the ground block
        // itself.
        class_243 low = new class_243(groundX, groundY + 0.3, groundZ);
        class_3965 top2 = level.method_17742(new class_3959(low, low.method_1031(0, CEILING, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        double gap = top2.method_17783() == class_239.class_240.field_1332
                ? top2.method_17784().field_1351 - groundY : CEILING;
        // Scale from head room with 0.4 blocks to spare: an open gap of 16 gives 5.29, clamped to
        // 2.4; a gap of 3 gives 0.88, raised to 0.9.
        size = (float) Math.max(SMALLEST, Math.min(BIGGEST, (gap - 0.4) / WARDEN));

        eyeX = eye.field_1352;
        eyeZ = eye.field_1350;
        // The spot lies along the heading, so this is the heading in degrees: a heading of (-1, 0)
        // gives -90.
        facing = (float) Math.toDegrees(Math.atan2(groundX - eyeX, groundZ - eyeZ));
        // Particles of an earlier draw are dropped at each new anchor.
        BITS.clear();
        emberDue = 0f;
        return true;
    }

    /** Horizontal direction across the view, along which the crack lies. */
    private static float[] along() {
        // Perpendicular to the heading in the ground plane: a heading of (0, 1) gives (1, 0, 0).
        // Index 0 is the X part and index 2 the Z part.
        return new float[]{(float) aheadZ, 0f, (float) -aheadX};
    }

    /**
     * The rift on the ground: first glowing cracks, then an opening filled with lava
     * strips whose width follows a ragged outline, with glowing edges, flames and a
     * flash at the impact.
     */
    private static void rift(Map<class_1921, ViewQuads> quads, float t,
                             float x, float y, float z, Vector3f right, Vector3f up) {
        float open = HellRift.open(t);
        float cracks = HellRift.cracks(t);
        float[] along = along();
        // Half-length of the rift: the strips run from -length to +length along the crack.
        float length = 3.4f * size;
        ViewQuads beam = ShowEffects.glowing(quads, ShowEffects.BEAM);
        ViewQuads soft = ShowEffects.glowing(quads, ShowEffects.SOFT);
        long now = System.currentTimeMillis();

        if (cracks > 0f) {
            // Radiating cracks into the ground, growing outwards from the centre;
            // each one flickers on its own.
            Random random = new Random(11L);
            // A fixed seed gives every frame the same 16 crack directions and lengths, so only
            // their reach and flicker change over time.
            for (int i = 0; i < 16; i++) {
                // Spaced every 22.5 degrees plus up to 0.35 radians of jitter; reach runs from 1.5
                // to 4 times size, scaled by the crack progress.
                double angle = i * 2 * Math.PI / 16.0 + random.nextFloat() * 0.35;
                float reach = (1.5f + random.nextFloat() * 2.5f) * size * cracks;
                // Flicker swings between 0.4 and 1.0, with its phase shifted per crack.
                float flicker = 0.7f + 0.3f * (float) Math.sin(now / 70.0 + i);
                float dx = (float) Math.cos(angle);
                float dz = (float) Math.sin(angle);
                float inner = 0.4f * size;
                // Each crack starts 0.4 * size from the centre and is centred half-way along its
                // reach, with its width axis at right angles to its direction.
                beam.plane(x + dx * (inner + reach / 2), y + 0.03f, z + dz * (inner + reach / 2),
                        dx * reach / 2, 0f, dz * reach / 2,
                        dz * 0.07f * size, 0f, -dx * 0.07f * size,
                        ShowEffects.color(0.85f * flicker, 1f, 0.25f, 0.08f), 15728880);
            }
            // Dark scorched patches on both sides of the crack.
            ViewQuads rubble = ShowEffects.shaded(quads, ShowEffects.SOFT);
            for (int i = 0; i < 7; i++) {
                // Seven patches spread from -0.9 to +0.9 of the half-length. The offset alternates
                // sides and grows with i % 3: i = 0 lies 0.9 * size to one side, i = 1 lies 1.2 *
                // size to the other, i = 2 lies 1.5 * size.
                float where = (i - 3) / 3.0f * length * 0.9f;
                float offset = (i % 2 == 0 ? 1 : -1) * (0.9f + 0.3f * (i % 3)) * size;
                float dx = x + along[0] * where - along[2] * offset;
                float dz = z + along[2] * where + along[0] * offset;
                float piece = (0.7f + 0.25f * (i % 3)) * size * cracks;
                // Lies flat 0.02 above the ground, just under the cracks at 0.03 and the lava at
                // 0.035, so the layers stack.
                rubble.plane(dx, y + 0.02f, dz, piece, 0f, 0f, 0f, 0f, -piece,
                        ShowEffects.color(0.75f * Math.min(1f, cracks * 1.5f), 0.32f, 0.01f, 0.02f),
                        15728880);
            }
        }
        // Until the rift has opened a little, only the cracks and scorch marks show.
        if (open <= 0.01f) {
            return;
        }

        // The opening: animated lava strips along the crack.
        int frame = (int) (now / 100L % LAVA_FRAMES);
        // A new lava frame every 100 ms, so the 20-frame cycle lasts 2 s; frame 3 reads V from
        // 0.15 to 0.2.
        float v0 = frame / (float) LAVA_FRAMES;
        float v1 = (frame + 1) / (float) LAVA_FRAMES;
        ViewQuads lava = ShowEffects.shaded(quads, LAVA);
        int strips = 16;
        // Sixteen strips split the full length of 2 * length. Each strip's width is the mean of
        // the outline at its two ends, so neighbouring strips meet along the crack.
        for (int i = 0; i < strips; i++) {
            float a0 = -length + 2 * length * i / strips;
            float a1 = -length + 2 * length * (i + 1) / strips;
            float w0 = width(a0 / length, i) * open * size;
            float w1 = width(a1 / length, i + 1) * open * size;
            float width = (w0 + w1) / 2;
            float mid = (a0 + a1) / 2;
            float cx = x + along[0] * mid;
            float cz = z + along[2] * mid;
            float half = (a1 - a0) / 2;
            lava.plane(cx, y + 0.035f, cz,
                    along[0] * half, 0f, along[2] * half,
                    along[2] * width, 0f, -along[0] * width,
                    0f, v0, 1f, v1, ShowEffects.color(1f, 1f, 1f, 1f), 15728880);
            // Glowing seams along both edges of the strip.
            for (int side = -1; side <= 1; side += 2) {
                // Edge points of the strip on the given side, taken from the outline at a0 and a1,
                // so the seam follows the ragged edge rather than the strip's averaged width.
                float ax = x + along[0] * a0 - along[2] * w0 * side;
                float az = z + along[2] * a0 + along[0] * w0 * side;
                float bx = x + along[0] * a1 - along[2] * w1 * side;
                float bz = z + along[2] * a1 + along[0] * w1 * side;
                float px = (ax + bx) / 2, pz = (az + bz) / 2;
                float hx = (bx - ax) / 2, hz = (bz - az) / 2;
                // Half-length of the seam, used to normalise its width axis; the guard keeps the
                // division away from zero.
                float hy = (float) Math.sqrt(hx * hx + hz * hz);
                if (hy < 0.0001f) {
                    continue;
                }
                beam.plane(px, y + 0.045f, pz,
                        hx, 0f, hz,
                        hz / hy * 0.09f * size, 0f, -hx / hy * 0.09f * size,
                        ShowEffects.color(0.95f, 1f, 0.62f, 0.18f), 15728880);
            }
        }
        // Seven soft glows hover 0.6 * size above the opening, spread from -0.8 to +0.8 of the
        // half-length.
        for (int i = -3; i <= 3; i++) {
            float where = i / 3.0f * length * 0.8f;
            WorldQuads.billboard(soft, x + along[0] * where, y + 0.6f * size, z + along[2] * where,
                    1.5f * size * open, 0f, right, up,
                    ShowEffects.color(0.35f * open, 1f, 0.3f, 0.08f));
        }
        // Flames from the opening, each on its own animation frame.
        int fireFrame = (int) (now / 40L % FIRE_FRAMES);
        // A new fire frame every 40 ms. Each flame shifts its row by 7 * i, and because 7 and 32
        // share no factor, the 14 flames all show different rows at any moment.
        ViewQuads fire = ShowEffects.shaded(quads, FIRE);
        // Fixed seed: the 14 flames keep their places and base heights from frame to frame.
        Random random = new Random(5L);
        // Flames are upright quads turned to face across the view horizontally, so they stay
        // vertical when the camera tilts.
        float[] across = flatRight(right);
        for (int i = 0; i < 14; i++) {
            float where = (random.nextFloat() * 2 - 1) * length * 0.85f;
            // Base height of 1.2 to 3.0 times size, scaled by the opening and a ±20 % flicker.
            float height = (1.2f + random.nextFloat() * 1.8f) * size * Math.min(1f, open)
                    * (0.8f + 0.2f * (float) Math.sin(now / 150.0 + i));
            float width = 0.55f * size;
            int row = (fireFrame + i * 7) % FIRE_FRAMES;
            fire.plane(x + along[0] * where, y + height / 2, z + along[2] * where,
                    across[0] * width, 0f, across[2] * width,
                    0f, height / 2, 0f,
                    0f, row / (float) FIRE_FRAMES, 1f, (row + 1) / (float) FIRE_FRAMES,
                    ShowEffects.color(1f, 1f, 1f, 1f), 15728880);
        }
        // The ground impact: a flash that widens as it fades.
        float slam = HellRift.slam(t);
        if (slam > 0f) {
            // As slam falls from 1 to 0, the flash grows from 3 to 8 times size while its first
            // colour value, slam itself, falls with it.
            WorldQuads.billboard(soft, x, y + 1.0f, z, (3.0f + 5.0f * (1f - slam)) * size, 0f, right, up,
                    ShowEffects.color(slam, 1f, 0.45f, 0.15f));
        }
    }

    /** Outline of the rift: wide in the middle, tapering to the ends, ragged along its length. */
    private static float width(float half, int i) {
        // half is the position along the rift in -1..1. The taper is 1 at the centre and 0 at the
        // ends; at 0.5 it is 0.75^0.6, about 0.84. The ragged factor depends only on the strip
        // index and ranges from 0.65 to 1.25; index 0 gives 0.95.
        float taper = (float) Math.pow(Math.max(0f, 1f - half * half), 0.6);
        float ragged = 0.95f + 0.3f * (float) Math.sin(i * 2.3f) * (float) Math.sin(i * 0.7f);
        return taper * ragged;
    }

    /** The camera's right axis flattened to the ground: only horizontal, length 1. */
    private static float[] flatRight(Vector3f right) {
        float length = (float) Math.sqrt(right.x * right.x + right.z * right.z);
        // When the right axis has no horizontal part, the X axis is returned, so the normalisation
        // never divides by zero.
        if (length < 0.0001f) {
            return new float[]{1f, 0f, 0f};
        }
        return new float[]{right.x / length, 0f, right.z / length};
    }

    /**
     * Builds the models once from the game's entity model set; later calls return at once. The
     * shadow arm and its glow are the right_arm parts reached through bone and body.
     */
    private static void models() {
        if (demon != null) {
            return;
        }
        class_5599 body = class_310.method_1551().method_31974();
        demon = new DemonModel(body.method_32072(class_5602.field_38328));
        veins = new DemonModel(body.method_32072(class_5602.field_61704));
        heart = new DemonModel(body.method_32072(class_5602.field_61707));
        spots = new DemonModel(body.method_32072(class_5602.field_61705));
        shadowArm = body.method_32072(class_5602.field_38328).method_32086("bone").method_32086("body")
                .method_32086("right_arm");
        shadowGlow = body.method_32072(class_5602.field_61704).method_32086("bone").method_32086("body")
                .method_32086("right_arm");
    }

    /**
     * Builds a fresh model state for progress t. Both demon() and claw() call it, so the drawn
     * pose and the palm that carries the item agree.
     */
    private static DemonModel.State state(float t) {
        DemonModel.State state = new DemonModel.State();
        // Which animation plays, and how far along it is.
        float[] age = new float[1];
        int pose = HellRift.animation(t, age);
        // Animation time counts 20 per second of the animation's age, the game's tick rate.
        state.field_53328 = age[0] * 20f;
        // Poses 0 and 1 start one of two animation states at time 0 and run on the age; any other
        // pose runs on the draw's own time.
        if (pose == 0) {
            state.field_53611.method_41322(0);
        } else if (pose == 1) {
            state.field_53609.method_41322(0);
        } else {
            // Otherwise the animation time follows the time of the draw.
            state.field_53328 = HellRift.seconds(t) * 20f;
        }
        state.reach = HellRift.reach(t);
        state.struggle = HellRift.struggle(t);
        // Pulsing glow for the heart and the veins.
        float breathe = (float) Math.max(0, Math.sin(HellRift.seconds(t) * 7.5));
        state.field_53608 = 0.4f + 0.6f * breathe;
        state.field_53607 = 0.6f + 0.4f * breathe;
        state.field_61820 = 15728880;
        state.field_61821 = 0;
        return state;
    }

    /**
     * Places the model in the world: sunk into the ground by the current progress, turned,
     * scaled and flipped the way entity renderers flip their models.
     */
    private static void place(class_4587 pose, float t, float x, float y, float z) {
        // The sink is measured in blocks: the full model height times size times the sink
        // progress.
        pose.method_46416(x, y - HellRift.sink(t) * WARDEN * size, z);
        pose.method_22907(class_7833.field_40716.rotationDegrees(facing));
        // Scaling comes before the flip and the lift, so the lift below is in model units and
        // becomes 1.501 * size blocks in the world, about 3.6 at size 2.4.
        pose.method_22905(size, size, size);
        pose.method_22905(-1f, -1f, 1f);
        // Lifts the model so that its feet stand on the origin.
        pose.method_46416(0f, -1.501f, 0f);
    }

    /**
     * Draws the demon as four layers sharing one state and one placement: the skin, then the
     * veins, spots and heart, whose tints follow the pulse values from state(). The push and pop
     * leave the caller's pose as it was.
     */
    private static void demon(class_4587 pose, class_11659 collector,
                              float t, float x, float y, float z) {
        models();
        DemonModel.State state = state(t);
        pose.method_22903();
        place(pose, t, x, y, z);
        // Full brightness, independent of the surrounding light.
        int light = 15728880;
        HellTextures.make();
        collector.method_73490(demon, state, pose, class_12249.method_75994(HellTextures.skin),
                light, class_4608.field_21444, -1, null, 0, null);
        collector.method_73490(veins, state, pose, class_12249.method_76002(HellTextures.veins),
                light, class_4608.field_21444,
                ShowEffects.color(0.75f + 0.25f * state.field_53607, 1f, 1f, 1f), null, 0, null);
        collector.method_73490(spots, state, pose, class_12249.method_76002(HellTextures.spots),
                light, class_4608.field_21444,
                ShowEffects.color(0.5f + 0.5f * state.field_53608, 1f, 1f, 1f), null, 0, null);
        collector.method_73490(heart, state, pose, class_12249.method_76002(HellTextures.heart),
                light, class_4608.field_21444,
                ShowEffects.color(state.field_53608, 1f, 1f, 1f), null, 0, null);
        pose.method_22909();
    }

    /**
     * The matrix of the demon's palm, found by posing the model for the given progress
     * and walking down its arm chain.
     */
    private static Matrix4f claw(float t, float x, float y, float z) {
        models();
        DemonModel.State state = state(t);
        // The model is posed for t before its parts are walked, so the arm parts carry this
        // progress's pose.
        demon.method_42580(state);
        // A new stack starting at identity, so the result is in the same camera-relative space as
        // x, y and z.
        class_4587 pose = new class_4587();
        place(pose, t, x, y, z);
        // Each arm part applies its own transform in turn, ending in the palm's space.
        for (class_630 part : demon.armChain()) {
            part.method_22703(pose);
        }
        pose.method_46416(0f, 1.6875f, -0.1f);
        return new Matrix4f(pose.method_23760().method_23761());
    }

    /** Where the item lies after the drop; the sparks start from there. */
    private static final float[] TOOL_AT = new float[3];

    /**
     * The real held item: first on the demon's palm, then falling from it, bouncing once
     * and lying on the ground.
     */
    private static void tool(class_4587 pose, class_11659 collector,
                             float t, float x, float y, float z) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        class_1799 stack = mc.field_1724.method_6047();
        // The main-hand item shows only from progress 0.64 on, and only when the hand is not
        // empty.
        if (stack.method_7960() || t < 0.64f) {
            return;
        }
        // Heat tint while the item glows.
        float glow = HellRift.glow(t);
        // Without glow the item gets the plain overlay value; HeatOverlay gives the heat tint at
        // 70 % of the glow.
        int heat = glow > 0.01f ? HeatOverlay.at(0.7f * glow) : class_4608.field_21444;
        // The item state is refilled from the current stack each frame, so a changed item shows at
        // once.
        mc.method_65386().method_65598(ITEM, stack, class_811.field_4319,
                mc.field_1687, null, 0);

        if (t < 0.72f) {
            // Lying on the open palm.
            Matrix4f into = claw(t, x, y, z);
            // The pose is replaced by the palm matrix, then the item is laid flat and turned to
            // sit diagonally across the palm.
            pose.method_22903();
            pose.method_23760().method_23761().set(into);
            pose.method_22907(class_7833.field_40714.rotationDegrees(90f));
            pose.method_22907(class_7833.field_40718.rotationDegrees(135f));
            pose.method_22905(1.15f, 1.15f, 1.15f);
            ITEM.method_65604(pose, collector, 15728880, heat, 0);
            pose.method_22909();
            return;
        }

        // lying runs down as the item settles; below 0.01 the item is no longer drawn.
        float sink = HellRift.lying(t);
        if (sink <= 0.01f) {
            return;
        }
        // Free fall from where the palm was just before the release.
        Vector3f from = claw(0.72f - 0.001f, x, y, z).transformPosition(new Vector3f());
        // Time since the release mark at 0.72, in seconds. The palm is sampled just before that
        // mark, so the fall starts where the item last lay.
        float age = HellRift.seconds(t) - HellRift.seconds(0.72f);
        float gravity = 22f;
        // The drop height to the resting level 0.15 above the ground, at least 0.1, gives the fall
        // time sqrt(2h/g): a drop of 5.5 blocks takes sqrt(11/22), about 0.71 s.
        float fall = (float) Math.sqrt(2f * Math.max(0.1f, from.y - y - 0.15f) / gravity);
        float px, py, pitch;
        if (age < fall) {
            py = from.y - 0.5f * gravity * age * age;
            // One and a half turns during the fall.
            pitch = 540f * age / fall;
        } else {
            // After the first ground contact: a flat bounce (v_up = 0.28·v_impact),
            // then lying still.
            float vUp = 0.28f * gravity * fall;
            // With a 0.71 s fall the impact speed is 15.6, so the bounce starts at 4.4 and lasts 2
            // * vUp / g, about 0.40 s, while the item turns a further 90 degrees and comes to rest
            // at 630.
            float rest = age - fall;
            float air = vUp * rest - 0.5f * gravity * rest * rest;
            // Clamped to the resting height, so after the bounce the item stays on the ground.
            py = Math.max(y + 0.15f, y + 0.15f + air);
            pitch = 540f + 90f * Math.min(1f, rest / (2f * vUp / gravity));
        }
        // While falling, the item drifts slightly towards the player.
        float drift = Math.min(1f, age / Math.max(0.01f, fall)) * 0.8f;
        // The drift moves the item up to 4 % of the way from the anchor toward the eye position
        // captured at anchoring, reached when the fall ends.
        float lx = from.x + (float) (eyeX - groundX) * 0.05f * drift;
        float lz = from.z + (float) (eyeZ - groundZ) * 0.05f * drift;
        pose.method_22903();
        pose.method_46416(lx, py, lz);
        pose.method_22907(class_7833.field_40716.rotationDegrees(facing + 20f));
        pose.method_22907(class_7833.field_40714.rotationDegrees(pitch));
        // Shrinks with the lying progress, so the item fades out by scaling down.
        float scale = 1.15f * size * sink;
        pose.method_22905(scale, scale, scale);
        ITEM.method_65604(pose, collector, 15728880, heat, 0);
        pose.method_22909();

        // Written on every frame the item is drawn free of the palm; sparks() reads it later in
        // the same frame.
        TOOL_AT[0] = lx;
        TOOL_AT[1] = py;
        TOOL_AT[2] = lz;
    }

    /**
     * Sparks rising from the item on the ground and curving over into the player's hand,
     * each on its own time window.
     */
    private static void sparks(Map<class_1921, ViewQuads> quads, float t,
                               float x, float y, float z,
                               Quaternionf orientation, Vector3f right, Vector3f up) {
        // Only between progress 0.9 and 0.965; the sparks start from TOOL_AT as tool() last wrote
        // it.
        if (t < 0.9f || t >= 0.965f) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // The sideways offset of the hand target flips sign for one main-arm setting.
        boolean offhand = mc.field_1724 != null && mc.field_1724.method_6068() == class_1306.field_6182;
        float sx = TOOL_AT[0];
        float sy = TOOL_AT[1];
        float sz = TOOL_AT[2];
        // The target: the player's hand, in view space.
        Vector3f tip = orientation.transform(new Vector3f(0.56f * (offhand ? -1 : 1), -0.34f, -0.72f));
        ViewQuads shine = ShowEffects.glowing(quads, ShowEffects.SOFT);
        // Each of the 60 sparks flies only within its own window from departure to arrival. u is
        // its local progress and e a smoothstep of it that eases in and out: u = 0.5 gives e =
        // 0.5, and u = 0.25 gives 0.156.
        for (int i = 0; i < 60; i++) {
            float from = HellRift.departure(i);
            float to = HellRift.arrival(i);
            if (t < from || t >= to) {
                continue;
            }
            float u = (t - from) / (to - from);
            float e = u * u * (3f - 2f * u);
            // Start spread around the item; the control point lifts the curve high
            // above both ends.
            float ox = sx + (i * 5 % 9 / 8f - 0.5f) * 0.8f * size;
            float oy = sy + 0.1f;
            float oz = sz + (i * 7 % 11 / 10f - 0.5f) * 0.8f * size;
            // The control height sits 2.5 to 3.7 above the higher of the two ends.
            float hy = Math.max(oy, tip.y) + 2.5f + (i * 3 % 5) * 0.3f;
            float m = 1f - e;
            // A quadratic Bezier curve whose control point lies at the horizontal midpoint of the
            // start and the target, raised to hy.
            float px = m * m * ox + 2 * m * e * (ox + tip.x) / 2 + e * e * tip.x;
            float py = m * m * oy + 2 * m * e * hy + e * e * tip.y;
            float pz = m * m * oz + 2 * m * e * (oz + tip.z) / 2 + e * e * tip.z;
            // Width grows by 0.035 per block of distance from the camera, so sparks keep about the
            // same size on screen: 10 blocks away gives 0.35, and the floor of 0.012 applies near
            // the hand.
            float width = Math.max(0.012f, 0.035f * (float) Math.sqrt(px * px + py * py + pz * pz));
            // Even sparks take the warm colours and odd ones the light ones; each spark draws a
            // spinning glitter core and a halo 2.2 times wider.
            boolean dark = i % 2 == 0;
            WorldQuads.billboard(
                    ShowEffects.glowing(quads, ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                    px, py, pz, width, t * 30f + i, right, up,
                    dark ? ShowEffects.color(1f, 1f, 0.35f, 0.25f) : ShowEffects.color(1f, 0.8f, 0.4f, 1f));
            WorldQuads.billboard(shine, px, py, pz, width * 2.2f, 0f, right, up,
                    dark ? ShowEffects.color(0.5f, 1f, 0.15f, 0.1f) : ShowEffects.color(0.5f, 0.6f, 0.2f, 1f));
        }
    }

    /**
     * Shadowy warden arms reaching up out of the ground beside the rift, two on each
     * side, with glowing veins on top.
     */
    private static void hands(class_4587 pose, class_11659 collector,
                              float t, float x, float y, float z) {
        // Up to four arms, at facing + 70, 110, 250 and 290 degrees, stand 1.5 * size from the
        // centre, two on each side; an arm whose rise is at most 0.01 is skipped.
        models();
        float sink = HellRift.sink(t) * WARDEN * size;
        float shoulder = WARDEN * size * 0.5f;
        float spread = 1.25f * size;
        for (int slot = 0; slot < 4; slot++) {
            float rise = HellRift.hand(slot, t);
            if (rise <= 0.01f) {
                continue;
            }
            double a = Math.toRadians(facing + (slot < 2 ? 70 + 40 * slot : 250 + 40 * (slot - 2)));
            float reach = 1.5f * size;
            // Using sin for X and cos for Z matches the heading convention of anchor().
            float gx = x + (float) Math.sin(a) * reach;
            float gz = z + (float) Math.cos(a) * reach;
            // Each arm rises out of the ground by its own progress.
            float armLength = 1.75f * spread;
            // Tilt from vertical: a reach of 1.5 * size against a shoulder of 1.475 * size, so
            // size cancels and the tilt is always about 45.5 degrees before the ±6 degree sway.
            float gy = (float) Math.toDegrees(Math.atan2(reach, shoulder));
            float sway = 6f * (float) Math.sin(HellRift.seconds(t) * 4f + slot);
            // At rise 0 the arm's base lies its full length, 2.19 * size, under the ground, and
            // the arm also sinks along with the demon.
            float arm = y - armLength * (1f - rise) - sink;
            pose.method_22903();
            pose.method_46416(gx, arm, gz);
            // Turns the arm to face the centre of the rift.
            pose.method_22907(class_7833.field_40716.rotationDegrees((float) Math.toDegrees(Math.atan2(x - gx, z - gz))));
            // Tilted outwards, swaying a little.
            pose.method_22907(class_7833.field_40714.rotationDegrees(gy + sway));
            pose.method_22905(spread, spread, spread);
            pose.method_46416(13f / 16f, 13f / 16f, -1f / 16f);
            // The same arm is drawn twice at one pose: first the skin with a fixed tint, then the
            // glowing vein layer.
            collector.method_73494(shadowArm, pose, class_12249.method_76000(SKIN), 15728880,
                    class_4608.field_21444, null, false, false, -534245320, null, 0);
            HellTextures.make();
            collector.method_73494(shadowGlow, pose, class_12249.method_76002(HellTextures.shadowVeins), 15728880,
                    class_4608.field_21444, null, false, false, -1, null, 0);
            pose.method_22909();
        }
    }

    /** Ghosts circling the rift, rising up and sinking away again at the end. */
    private static void ghosts(Map<class_1921, ViewQuads> quads, class_11659 collector,
                               float t, float x, float y, float z, Vector3f right, Vector3f up) {
        float sink = HellRift.sink(t) * WARDEN * size;
        float radius = WARDEN * size;
        ViewQuads shine = ShowEffects.glowing(quads, ShowEffects.SOFT);
        // Eight ghosts; a negative value from HellRift.ghost keeps that ghost from being drawn.
        for (int i = 0; i < 8; i++) {
            float u = HellRift.ghost(i, t);
            if (u < 0f) {
                continue;
            }
            // Start angles lie 45 degrees apart; over its life each ghost travels 2.25 turns
            // around the rift.
            float angle = i * 2 * (float) Math.PI / 8 + u * 4.5f * (float) Math.PI;
            // The orbit radius swings between 0.95 and 1.65 times size.
            float orbit = size * (1.3f + 0.35f * (float) Math.sin(u * 9f + i));
            // rise reaches 1 over the first 15 % of the ghost's life; fade goes from 0 to 1 over
            // the last 18 %, starting at 0.82.
            float rise = Math.min(1f, u / 0.15f);
            float fade = Math.max(0f, (u - 0.82f) / 0.18f);
            // The height factor (i * 3 % 4) / 3 cycles through 0, 1, 2/3 and 1/3, so the ghosts
            // float at 0.25, 0.8, 0.62 and 0.43 of the model height; while fading they drop by up
            // to 1.5 blocks.
            float hy = radius * (0.25f + 0.55f * (i * 3 % 4) / 3f) * rise * (1f - fade) - sink * 0.5f
                    - 1.5f * fade;
            float gx = x + orbit * (float) Math.cos(angle);
            float gy = y + hy + 0.3f * (float) Math.sin(u * 20f + i);
            float gz = z + orbit * (float) Math.sin(angle);
            // The coordinates are camera-relative, so this yaw is the heading from the camera to
            // the ghost.
            float yaw = (float) Math.toDegrees(Math.atan2(gx, gz));
            // Odd and even ghosts use two colour pairs, one for the model and its halo each.
            boolean eastern = i % 2 == 1;
            float ghostScale = 1.6f * size * 0.6f;
            // Animation time runs at 20 per second, offset by 9 per ghost so the ghosts move out
            // of step.
            GhostModel.submit(collector, gx, gy, gz, yaw, ghostScale, HellRift.seconds(t) * 20f + i * 9, true,
                    eastern ? -1464835841 : -1459666880, eastern ? 1621115135 : 1627332640);
            WorldQuads.billboard(shine, gx, gy, gz, 0.9f * size * 0.6f, 0f, right, up,
                    eastern ? ShowEffects.color(0.35f, 0.6f, 0.25f, 1f) : ShowEffects.color(0.35f, 1f, 0.2f, 0.15f));
        }
    }

    /** Spawns the particles for the current progress: embers, blood and smoke. */
    private static void spawn(float t, float dt) {
        float open = HellRift.open(t);
        float[] along = along();
        float length = 3.4f * size;
        // Embers rising from the open rift.
        if (open > 0.05f && t < 0.9f) {
            // 60 embers per second at full opening: a 0.05 s frame adds 3, while a 0.01 s frame
            // adds 0.6 and carries the rest to the next frame.
            emberDue += dt * 60f * Math.min(1f, open);
            while (emberDue >= 1f) {
                emberDue -= 1f;
                // Each ember leaves from a random point along 85 % of the crack.
                float a = (RANDOM.nextFloat() * 2 - 1) * length * 0.85f;
                Bit bit = add(Bit.EMBER, groundX + along[0] * a,
                        groundY + 0.2, groundZ + along[2] * a);
                bit.vx = spread(0.6f);
                bit.vy = 2f + RANDOM.nextFloat() * 3f;
                bit.vz = spread(0.6f);
                // Life of 1 to 2 s, size shrinking from 0.12 * size to 0.03; no gravity is set, so
                // they rise and only slow down by drag.
                bit.look(1f + RANDOM.nextFloat(), 0.12f * size, 0.03f, -16288, -57328);
                bit.drag = 0.6f;
            }
        }
        // Blood bursts at three moments of the draw.
        if (DragonFire.passed(lastT, t, 0.09f)) {
            blood(70, 5f, 9f);
            smoke(18);
        }
        if (DragonFire.passed(lastT, t, 0.52f)) {
            blood(40, 4f, 7f);
        }
        if (DragonFire.passed(lastT, t, 0.78f)) {
            blood(50, 3f, 6f);
        }
        // The final burst: smoke and a spray of embers.
        if (DragonFire.passed(lastT, t, 0.93f)) {
            smoke(30);
            // 60 embers are thrown in random directions, always upward: the vertical part is taken
            // as an absolute value plus 2, and a gravity of -6 then pulls them back.
            for (int i = 0; i < 60; i++) {
                float[] dir = direction();
                Bit bit = add(Bit.EMBER, groundX, groundY + 0.4, groundZ);
                float force = 4f + RANDOM.nextFloat() * 8f;
                bit.vx = dir[0] * force;
                bit.vy = Math.abs(dir[1]) * force + 2f;
                bit.vz = dir[2] * force;
                bit.look(0.8f + RANDOM.nextFloat() * 0.6f, 0.15f * size, 0.03f, -8032, -53232);
                bit.gravity = -6f;
                bit.drag = 0.8f;
            }
        }
    }

    /**
     * Throws amount drops from points along 80 % of the crack. Upward speed runs from splashFrom
     * to splashFrom + splashTo, and sideways speed up to 0.4 * splashTo either way, so the first
     * burst (70, 5, 9) gives 5 to 14 up and ±3.6 across. Strong gravity brings the drops back
     * down, where move() turns them into stains.
     */
    private static void blood(int amount, float splashFrom, float splashTo) {
        float[] along = along();
        float length = 3.4f * size;
        for (int i = 0; i < amount; i++) {
            float a = (RANDOM.nextFloat() * 2 - 1) * length * 0.8f;
            Bit bit = add(Bit.BLOOD, groundX + along[0] * a,
                    groundY + 0.3, groundZ + along[2] * a);
            bit.vx = spread(splashTo * 0.4f);
            bit.vy = splashFrom + RANDOM.nextFloat() * splashTo;
            bit.vz = spread(splashTo * 0.4f);
            bit.look(2.5f, 0.09f * size + RANDOM.nextFloat() * 0.06f, 0.08f * size,
                    -5240808, -10485744);
            bit.gravity = -18f;
            bit.drag = 0.2f;
        }
    }

    /**
     * Puffs spread over the whole crack length and rise at 1 to 3 per second. Each grows from 0.6
     * to 1.5 times size over 1.5 to 2.5 s with a random spin, and heavy drag slows it quickly.
     */
    private static void smoke(int amount) {
        float[] along = along();
        float length = 3.4f * size;
        for (int i = 0; i < amount; i++) {
            float a = (RANDOM.nextFloat() * 2 - 1) * length;
            Bit bit = add(Bit.SMOKE, groundX + along[0] * a, groundY + 0.5, groundZ + along[2] * a);
            bit.vx = spread(1.2f);
            bit.vy = 1f + RANDOM.nextFloat() * 2f;
            bit.vz = spread(1.2f);
            bit.look(1.5f + RANDOM.nextFloat(), 0.6f * size, 1.5f * size, -1876946928, 806357000);
            bit.spin = spread(1f);
            bit.drag = 1.2f;
        }
    }

    /**
     * Creates a particle at a world position, adds it to BITS and returns it so the caller can set
     * its speed and look. The random seed, 0 to 65535, later fixes its starting roll and smoke
     * texture.
     */
    private static Bit add(int kind, double x, double y, double z) {
        Bit bit = new Bit(kind, x, y, z, RANDOM.nextInt(1 << 16));
        BITS.add(bit);
        return bit;
    }

    /**
     * Advances every particle by dt, also after the draw has ended, so bursts finish on their own.
     * Expired particles are removed, and blood falling below the ground level becomes a stain.
     */
    private static void move(float dt) {
        List<Bit> splashed = new ArrayList<>();
        Iterator<Bit> bits = BITS.iterator();
        while (bits.hasNext()) {
            Bit bit = bits.next();
            bit.age += dt;
            if (bit.age >= bit.life) {
                bits.remove();
                continue;
            }
            // Exponential drag, then gravity.
            float brake = (float) Math.exp(-bit.drag * dt);
            bit.vx *= brake;
            bit.vy = bit.vy * brake + bit.gravity * dt;
            bit.vz *= brake;
            bit.x += bit.vx * dt;
            bit.y += bit.vy * dt;
            bit.z += bit.vz * dt;
            bit.roll += bit.spin * dt;
            // Falling blood that reaches the ground turns into a stain.
            if (bit.kind == Bit.BLOOD && bit.y < groundY + 0.05 && bit.vy < 0) {
                bits.remove();
                // Stains keep the drop's seed and position, lie 0.03 above the ground, grow from
                // 2.5 to 3 times the drop's starting size and last 3 to 5 s.
                Bit stain = new Bit(Bit.STAIN, bit.x, groundY + 0.03, bit.z, bit.seed);
                stain.look(3f + RANDOM.nextFloat() * 2f, bit.sizeFrom * 2.5f, bit.sizeFrom * 3f,
                        -529530864, 4194312);
                // Collected and added after the loop, because adding to BITS while its iterator
                // runs would break the iteration.
                splashed.add(stain);
            }
        }
        BITS.addAll(splashed);
    }

    /**
     * Uniform in -all..all.
     */
    private static float spread(float all) {
        return (RANDOM.nextFloat() * 2 - 1) * all;
    }

    /** A random unit vector, picked evenly from inside the unit ball. */
    private static float[] direction() {
        float x, y, z, length;
        // Rejection sampling: about 52 % of tries land inside the ball. Points very near the
        // centre are refused too, so the normalisation never divides by almost zero. Normalising
        // points spread evenly in the ball gives directions spread evenly over the sphere.
        do {
            x = RANDOM.nextFloat() * 2 - 1;
            y = RANDOM.nextFloat() * 2 - 1;
            z = RANDOM.nextFloat() * 2 - 1;
            length = x * x + y * y + z * z;
        } while (length > 1f || length < 0.01f);
        length = (float) Math.sqrt(length);
        return new float[]{x / length, y / length, z / length};
    }

    /** A single particle of the hell draw. */
    private static final class Bit {
        /**
         * Kinds select the behaviour in draw() and move(); any other value draws as an ember.
         */
        static final int EMBER = 0;
        static final int BLOOD = 1;
        static final int SMOKE = 2;
        static final int STAIN = 3;

        final int kind;
        final int seed;
        double x;
        double y;
        double z;
        float vx;
        float vy;
        float vz;
        /**
         * Seconds lived and lifetime; life stays 1 until look() sets it.
         */
        float age;
        float life = 1f;
        /**
         * Size and packed colour at birth and at the end of life, blended linearly by draw().
         */
        float sizeFrom;
        float sizeTo;
        int colorFrom;
        int colorTo;
        /**
         * Vertical acceleration per second squared, where negative pulls down; drag is the
         * exponential decay rate of the speed.
         */
        float gravity;
        float drag;
        /**
         * Billboard rotation and its change per second.
         */
        float roll;
        float spin;

        Bit(int kind, double x, double y, double z, int seed) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            // The starting rotation is spread by the seed.
            this.roll = seed * 0.37f;
        }

        /**
         * Sets the lifetime, the start and end size and the start and end colour in one call.
         */
        void look(float seconds, float from, float to, int colorFrom, int colorTo) {
            this.life = seconds;
            this.sizeFrom = from;
            this.sizeTo = to;
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
        }

        /**
         * Draws the particle at camera-relative rx, ry, rz: size and colour blend by the life
         * fraction u, and alpha follows a curve chosen by kind.
         */
        void draw(Map<class_1921, ViewQuads> quads, float rx, float ry, float rz,
                  Vector3f right, Vector3f up) {
            float u = Math.min(1f, age / life);
            float size = sizeFrom + (sizeTo - sizeFrom) * u;
            float alpha;
            // Blood stays opaque; smoke fades in over the first 12 % of its life, then falls as (1
            // - u)^1.3; stains stay full until the last 40 %; embers fade as sqrt(1 - u).
            switch (kind) {
                case BLOOD:
                    alpha = 1f;
                    break;
                case SMOKE:
                    alpha = Math.min(1f, u / 0.12f) * (float) Math.pow(1f - u, 1.3);
                    break;
                case STAIN:
                    alpha = Math.min(1f, (1f - u) / 0.4f);
                    break;
                default:
                    alpha = (float) Math.sqrt(1f - u);
                    break;
            }
            float darken = alpha;
            if (kind == SMOKE) {
                // Smoke fades out close to the camera so it does not fill the screen.
                float near = Math.min(1f, Math.max(0f,
                        ((float) Math.sqrt(rx * rx + ry * ry + rz * rz) - size - 1f) / 4f));
                darken *= near * 0.7f;
                if (darken <= 0.01f) {
                    return;
                }
            }
            int color = WorldQuads.mix(colorFrom, colorTo, u, darken);
            switch (kind) {
                case BLOOD:
                    WorldQuads.billboard(ShowEffects.shaded(quads, DROP), rx, ry, rz,
                            size, 0f, right, up, color);
                    break;
                case STAIN:
                    // Stains lie flat on the ground instead of facing the camera.
                    ShowEffects.shaded(quads, SPLAT).plane(rx, ry, rz, size, 0f, 0f,
                            0f, 0f, -size, color, 15728880);
                    break;
                case SMOKE:
                    // Smoke picks its texture from the seed, with floorMod keeping the index in
                    // range.
                    WorldQuads.billboard(ShowEffects.shaded(quads, ShowEffects.SMOKE[
                                    Math.floorMod(seed, ShowEffects.SMOKE.length)]),
                            rx, ry, rz, size, roll, right, up, color);
                    break;
                default: {
                    // The spark texture steps through its frames over the particle's life: with 8
                    // frames, u = 0.5 shows frame 4, and the last frame is kept at u = 1.
                    int frame = Math.min(ShowEffects.SPARK.length - 1,
                            (int) (u * ShowEffects.SPARK.length));
                    WorldQuads.billboard(ShowEffects.glowing(quads, ShowEffects.SPARK[frame]),
                            rx, ry, rz, size, roll, right, up, color);
                    break;
                }
            }
        }
    }
}
