/*
 * Stages a timed spectacle around the viewer: two cores merge into a sphere that ploughs a furrow
 * towards the viewer, the sky splits into two coloured halves, and a circle opens ahead with a
 * tool rising from it. setUp must run first, because it builds the textures, scans ground cells,
 * sizes the sky dome and resets the furrow cursor and light value that later calls read. events
 * spawns particles, either at fixed scene times or by chance scaled with share and quality. draw
 * paints the layers each frame from the same scene time seg. Positions are written as stage-local
 * (right, height, ahead) and converted by at() into camera-relative space, and adding
 * camX/camY/camZ turns them into the world coordinates that particle calls take.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.VoidCore;

import java.util.Random;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_765;

/**
 * The void core scene: two cores merge into a sphere that ploughs a furrow and a crater into the ground,
 * the sky splits into a blue and a red half, and an arcane circle opens with streams running to the sphere.
 */
final class CoreScene implements Summoning {

    /**
     * Opaque ARGB colours. Some look() calls pass a second colour without the alpha byte, such as
     * 0x5AB8FF.
     */
    private static final int BLUE = 0xFF5AB8FF;
    private static final int RED = 0xFFFF4A30;
    private static final int VIOLET = 0xFFB050FF;
    private static final int MAGENTA = 0xFFFF4AD8;
    private static final int CYAN = 0xFF6FF0FF;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * The two split-sky colours. The ember code strips their alpha with & 0xFFFFFF before passing
     * them on.
     */
    private static final int BLUE_LIGHT = 0xFF3C9CFF;
    private static final int RED_LIGHT = 0xFFFF3418;

    /** Vertical share of the direction from the eye to the cores' meeting point. */
    private static final float MID_UP = (float) ((VoidCore.CORES[1] - 1.62)
            / Math.hypot(VoidCore.CORES[1] - 1.62, VoidCore.CORES[2]));

    /**
     * Per-ring settings for the crater rim, indexed by ring. The rim loop runs to
     * RIM_COUNT.length, so all four arrays need at least that many entries.
     */
    private static final float[] RIM_SCALE = {2.8f, 1.8f, 1.1f};
    private static final float[] RIM_LIFT = {2.0f, 0.9f, 0.3f};
    private static final float[] RIM_TILT = {40f, 22f, 12f};
    private static final int[] RIM_COUNT = {26, 34, 40};

    /**
     * Per-link size and lift for the slabs beside the furrow. The loop reads indices 0 to 2.
     */
    private static final float[] WALL_SCALE = {2.6f, 1.9f, 1.3f};
    private static final float[] WALL_LIFT = {2.2f, 1.2f, 0.5f};

    /**
     * Radius of the sky dome. It keeps this fallback until setUp recomputes it, and it also bounds
     * every skyGlow call.
     */
    private float dome = 170f;
    /**
     * Ahead-distance down to which edge debris has already been spawned. setUp resets it to the
     * furrow start, and events lowers it in 1.5 m steps as the furrow head moves towards the
     * viewer.
     */
    private float furrowDone;
    /**
     * Packed light value handed to every block() call for rim and slab blocks.
     */
    private int light = 0xF000F0;

    @Override
    public float ahead() {
        return 1f;
    }

    @Override
    public float headroom() {
        return 5f;
    }

    @Override
    public void setUp(ArsenalStage s) {
        // Textures and effect assets are created before any draw or events call uses them.
        BigTextures.make();
        ShowEffects.make();
        // The 46 matches the radius heave() passes to s.cells, and ground() samples heights
        // through the same stage.
        s.scanCells(46);
        // Dome radius is 16 × 0.82 times the value the client call returns, clamped to [60, 170].
        // A value of 12 gives 157.44, 4 gives 52.48 and is raised to 60, and 16 gives 209.92 and
        // is cut to 170.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // Restarting the cursor at the crater means a repeated setUp spawns the edge debris again
        // from the start.
        furrowDone = VoidCore.furrowFrom();
        light = class_765.method_23687(11, 12);
    }

    /** Fades a colour's alpha. */
    private static int alpha(int argb, float a) {
        // Mixing a colour with itself leaves its RGB as it is, so only the alpha factor a takes
        // effect.
        return WorldQuads.mix(argb, argb, 0f, a);
    }

    /** Stage-local (right, height above the feet, ahead) to camera-relative space. */
    private static float[] at(ArsenalStage s, float right, float height, float ahead) {
        // The right and ahead axes contribute only horizontally. Height is measured from the feet,
        // which sit 1.62 below the eye, so height 1.62 lands exactly at eye level.
        return new float[]{
                (float) (s.eyeX - s.camX + s.rightX * right + s.aheadX * ahead),
                (float) (s.eyeY - s.camY + height - 1.62),
                (float) (s.eyeZ - s.camZ + s.rightZ * right + s.aheadZ * ahead)};
    }

    /** Ground height at a lateral/ahead offset, camera-relative. */
    private static float ground(ArsenalStage s, float right, float ahead) {
        // Returns only a camera-relative Y. It looks up the stage's cell height at the world XZ of
        // the offset, so callers overwrite the Y from at() with it to sit things on the terrain.
        return (float) (s.cellAt(s.eyeX + s.rightX * right + s.aheadX * ahead,
                s.eyeZ + s.rightZ * right + s.aheadZ * ahead) - s.camY);
    }

    /** Stage-local (right, height, ahead) triple to camera-relative space. */
    private static float[] at(ArsenalStage s, float[] local) {
        // Expects the order (right, height, ahead), which is how VoidCore.core, VoidCore.sphere
        // and VoidCore.CORES are read throughout.
        return at(s, local[0], local[1], local[2]);
    }

    /** Centre of the arcane circle, 5 m ahead and 4 m up. */
    private static float[] circleAt(ArsenalStage s) {
        // Built from the current eye and facing on each call, so the circle follows the viewer.
        return at(s, 0f, 4f, 5f);
    }

    /** The circle's right, up and ahead axes in camera-relative space. */
    private static float[][] circleAxes(ArsenalStage s) {
        // The right and ahead axes are flattened to the horizontal, and up is world Y. The circle
        // lies in the right/up plane, which onCircle and disc use, and ahead is its normal, used
        // for depth and for the streams.
        return new float[][]{{(float) s.rightX, 0, (float) s.rightZ}, {0, 1, 0}, {(float) s.aheadX, 0, (float) s.aheadZ}};
    }

    @Override
    public float[] tool(ArsenalStage s, float seg) {
        // The fourth value, 1.3, equals the scale heart() draws the tool at.
        float[] c = circleAt(s);
        return new float[]{c[0], c[1], c[2], 1.3f};
    }

    @Override
    public void events(ArsenalStage s, float seg, float share) {
        // Quality factor that scales every random spawn chance below.
        float grid = ArsenalStage.quality();

        // --- the cores: flames drawn into the first, sparks and rings from the second
        float live = VoidCore.cores(seg);
        if (live > 0.05f) {
            float[] a = at(s, VoidCore.core(0, seg));
            // Spawn chance per call is share × 70 × grid × live. With share 0.01, grid 1 and live
            // 1 that is 0.7. Once the product exceeds 1, the call still spawns at most one flame.
            if (s.random.nextFloat() < share * 70f * grid * live) {
                // A flame starts 5 to 8 m from the first core along a random direction. Its
                // velocity points back at the core and grows with that distance, so farther flames
                // rush in faster.
                float[] d = s.direction();
                float r = 5f + s.random.nextFloat() * 3f;
                // Adding the camera position converts the camera-relative point into the world
                // coordinates s.add expects.
                var b = s.add(9, a[0] + d[0] * r + s.camX, a[1] + d[1] * r + s.camY,
                        a[2] + d[2] * r + s.camZ);
                b.vx = -d[0] * r * 1.4f;
                b.vy = -d[1] * r * 1.4f;
                b.vz = -d[2] * r * 1.4f;
                b.look(0.7f, 0.18f, 0.04f, 0xFFD0F0FF, 0x5AB8FF);
            }
            float[] b2 = at(s, VoidCore.core(1, seg));
            if (s.random.nextFloat() < share * 60f * grid * live) {
                s.sparks(b2[0] + s.camX, b2[1] + s.camY, b2[2] + s.camZ, 2, 9f, 0xFFFFD0A0, RED, 0.22f, 0f);
            }
            // Index of the 0.55-second slot since 2.5. A ring fires when this call's slot differs
            // from the slot at lastSec. For example, seg 3.1 gives slot 1 while lastSec 3.0 gives
            // slot 0, so one ring fires. Before 2.5 the slot is negative and nothing fires.
            int tw = (int) Math.floor((seg - 2.5f) / 0.55f);
            int tp = (int) Math.floor((s.lastSec - 2.5f) / 0.55f);
            // The lastSec >= 0 guard skips a ring on a call without a valid previous time.
            if (s.lastSec >= 0f && tw != tp && tw >= 0) {
                s.add(5, b2[0] + s.camX, b2[1] + s.camY, b2[2] + s.camZ)
                        .look(0.6f, 1f, 6f, 0xFFFFB090, 0xFF4A30);
            }
        }

        // --- a burst where the cores meet
        if (Summoning.passed(s, seg, 11.5f)) {
            float[] a = at(s, VoidCore.CORES);
            double x = a[0] + s.camX;
            double y = a[1] + s.camY;
            double z = a[2] + s.camZ;
            s.add(4, x, y, z).look(1f, 4f, 16f, WHITE, 0xB050FF);
            s.add(5, x, y, z).look(1.2f, 2f, 22f, 0xFFF0D8FF, 0xB050FF);
            s.sparks(x, y, z, 120, 14f, 0xFFFFE8FF, MAGENTA, 0.3f, 0f);
        }

        // --- a burst at the sphere
        if (Summoning.passed(s, seg, 13.8f)) {
            // The second burst follows the sphere's position at 13.8, not the fixed meeting point.
            float[] a = at(s, VoidCore.sphere(seg));
            double x = a[0] + s.camX;
            double y = a[1] + s.camY;
            double z = a[2] + s.camZ;
            s.add(5, x, y, z).look(0.9f, 2f, 26f, 0xFFF0D8FF, 0xB050FF);
            s.add(5, x, y, z).look(1.2f, 1f, 18f, 0xFF9AD8FF, 0x5AB8FF);
            s.add(4, x, y, z).look(0.8f, 6f, 20f, WHITE, 0xFF4AD8);
            s.sparks(x, y, z, 140, 18f, 0xFFFFE8FF, MAGENTA, 0.3f, 0f);
        }

        // --- chunks of ground pulled up into the sphere after it touches down
        if (seg > VoidCore.touch() && seg < 16.6f && s.random.nextFloat() < share * 25f * grid) {
            float[] c = at(s, VoidCore.sphere(seg));
            float right = (s.random.nextFloat() * 2f - 1f) * 4f;
            // The furrow head moves to smaller ahead values, so adding 1 to 5 m puts chunks on the
            // freshly ploughed stretch just behind the head. The lateral spread is ±4 m.
            float fz = VoidCore.furrow(seg) + 1f + s.random.nextFloat() * 4f;
            float[] o = at(s, right, 0f, fz);
            double fy = ground(s, right, fz) + s.camY;
            var b = s.add(7, o[0] + s.camX, fy, o[2] + s.camZ);
            b.vy = 4f + s.random.nextFloat() * 4f;
            // Each chunk is launched upward and pulled towards the sphere's position at spawn
            // time. It is not retargeted later.
            b.pull = 3f;
            b.toX = c[0] + s.camX;
            b.toY = c[1] + s.camY;
            b.toZ = c[2] + s.camZ;
            b.spin = s.spread(10f);
            // The chunk borrows the stage's ground block state, so it looks like the local ground.
            b.state = s.ground;
            float sc = 0.5f + 0.6f * s.random.nextFloat();
            b.look(1.4f, sc, sc, WHITE, WHITE);
        }

        // --- the furrow in motion: impact at its start, sparks at its head, debris along its edges
        if (seg >= VoidCore.touch() && seg < 16.7f) {
            float ahead = VoidCore.furrow(seg);
            if (Summoning.passed(s, seg, VoidCore.touch())) {
                // The impact is placed at furrowDone, which at the touchdown moment normally still
                // holds the crater position set in setUp.
                float[] o = at(s, 0f, 0f, furrowDone);
                double x = o[0] + s.camX;
                double y = ground(s, 0f, furrowDone) + s.camY;
                double z = o[2] + s.camZ;
                s.debris(x, y, z, 44, s.ground, 15f, 1.5f, 3f);
                s.dust(x, y, z, 26, 4.5f, 0xFF50406A, 0x201830);
                s.shockwave(x, y, z, 22f, 1f, VIOLET);
                s.shockwave(x, y, z, 13f, 0.6f, MAGENTA);
                s.blast(x, y + 1.0, z, 2.4f, 0xFFFFE0FF, VIOLET);
                s.sparks(x, y + 0.5, z, 160, 18f, 0xFFFFF0FF, MAGENTA, 0.3f, 0.6f);
            }
            // Sparks at the head stop at 16.6, slightly before this block's 16.7 end.
            if (seg < 16.6f && s.random.nextFloat() < share * 40f * grid) {
                float[] o = at(s, 0f, 0f, ahead);
                s.sparks(o[0] + s.camX, ground(s, 0f, ahead) + s.camY + 0.3, o[2] + s.camZ,
                        6, 10f, 0xFFFFF0FF, MAGENTA, 0.16f, 0.8f);
            }
            // Catch-up loop that emits one debris step per 1.5 m the head has passed, however far
            // it moved since the last call. With furrowDone 30 and ahead 26.4 it runs twice,
            // stopping at 27 and leaving 0.6 m for later.
            while (furrowDone - ahead > 1.5f) {
                furrowDone -= 1.5f;
                // Debris on both edges, 3 m either side, matching the furrow half-width balk used
                // in furrow().
                for (int side = -1; side <= 1; side += 2) {
                    float right = side * 3f;
                    float[] o = at(s, right, 0f, furrowDone);
                    double y = ground(s, right, furrowDone) + s.camY;
                    s.debris(o[0] + s.camX, y, o[2] + s.camZ, 6, s.ground, 11f, 1.2f, 1.2f);
                    s.sparks(o[0] + s.camX, y + 0.3, o[2] + s.camZ, 12, 7f, 0xFFF0C8FF, VIOLET, 0.14f, 0.6f);
                }
                float[] c = at(s, 0f, 0f, furrowDone);
                s.dust(c[0] + s.camX, ground(s, 0f, furrowDone) + s.camY, c[2] + s.camZ, 2, 1.8f, 0xFF4A3A60, 0x201830);
            }
        }

        // --- the circle's flashes as it forms, opens and closes
        float[] c = circleAt(s);
        double gx = c[0] + s.camX;
        double gy = c[1] + s.camY;
        double gz = c[2] + s.camZ;
        if (Summoning.passed(s, seg, 15.4f)) s.add(5, gx, gy, gz).look(0.6f, 0.5f, 6f, 0xFFE0FAFF, 0x6FF0FF);
        if (Summoning.passed(s, seg, 16.6f)) {
            s.add(4, gx, gy, gz).look(0.8f, 3f, 9f, WHITE, 0xFF4AD8);
            s.sparks(gx, gy, gz, 160, 16f, 0xFFFFF0FF, MAGENTA, 0.22f, 0f);
            // The shock from the circle lands on the ground 8 m ahead.
            float fz = 8f;
            float[] o = at(s, 0f, 0f, fz);
            double fy = ground(s, 0f, fz) + s.camY;
            s.debris(o[0] + s.camX, fy, o[2] + s.camZ, 30, s.ground, 13f, 1.3f, 2.5f);
            s.shockwave(o[0] + s.camX, fy, o[2] + s.camZ, 20f, 0.9f, MAGENTA);
        }
        // Sparks are spawned only while Ease.window over 16.6–19.9 is above zero, at a chance of
        // share × 90 × grid.
        if (Ease.window(seg, 16.6f, 16.7f, 19.8f, 19.9f) > 0f
                && s.random.nextFloat() < share * 90f * grid) {
            var frame = circleAxes(s);
            double ang = s.random.nextDouble() * Math.PI * 2;
            float speed = 10f + s.random.nextFloat() * 8f;
            var b = s.add(3, gx, gy, gz);
            // Speed is split along the circle's right axis by cos and world up by sin, so sparks
            // fan out in the circle plane. A constant 2 m/s is added along ahead.
            b.vx = (float) (frame[0][0] * Math.cos(ang) * speed) + frame[2][0] * 2f;
            b.vy = (float) (Math.sin(ang) * speed);
            b.vz = (float) (frame[0][2] * Math.cos(ang) * speed) + frame[2][2] * 2f;
            b.look(0.6f, 0.12f, 0.03f, 0xFFFFF0FF, 0xFF4AD8);
        }
        if (Summoning.passed(s, seg, 19.8f)) {
            s.add(5, gx, gy, gz).look(0.9f, 1f, 14f, 0xFFF0D8FF, 0xB050FF);
            s.sparks(gx, gy, gz, 120, 12f, WHITE, VIOLET, 0.2f, 0f);
        }

        // --- dust settling along the furrow
        if (seg > VoidCore.touch() && seg < 27.3f && s.random.nextFloat() < share * 14f * grid) {
            float start = VoidCore.furrowFrom();
            float ahead = VoidCore.furrow(seg);
            // Half of the dust sits at the crater start, and the rest is spread evenly between the
            // head and the start.
            float z = s.random.nextBoolean() ? start : ahead + s.random.nextFloat() * (start - ahead);
            float right = (s.random.nextFloat() * 2f - 1f) * 2f;
            float[] o = at(s, right, 0f, z);
            s.dust(o[0] + s.camX, ground(s, right, z) + s.camY, o[2] + s.camZ, 1, 1.5f, 0xFF3A2A4A, 0x140C20);
        }

        // --- embers rising from the ground while the sky is split, tinted by their side
        float split = VoidCore.split(seg);
        // Ember chance scales with how far the sky has split, so none appear before the split
        // passes 0.05.
        if (split > 0.05f && s.random.nextFloat() < share * 60f * grid * split) {
            float right = (s.random.nextFloat() * 2f - 1f) * 30f;
            float ahead = 6f + s.random.nextFloat() * 40f;
            // An ember's tint comes from which sky half its direction falls in, tested 1 m above
            // the feet. A share above 0.5 counts as the blue side.
            boolean blue = blueness(right, 1f, ahead, seg) > 0.5f;
            float[] o = at(s, right, 0f, ahead);
            var b = s.add(9, o[0] + s.camX, ground(s, right, ahead) + s.camY + 0.3
                    + s.random.nextFloat() * 2f, o[2] + s.camZ);
            b.vy = 0.8f + s.random.nextFloat() * 1.6f;
            // & 0xFFFFFF removes the alpha byte from the second colour, matching how look()
            // receives its other second colours.
            b.look(2.2f, 0.16f, 0.04f, blue ? 0xFFD0F0FF : 0xFFFFE0B0, (blue ? BLUE_LIGHT : RED_LIGHT) & 0xFFFFFF);
        }

        // --- strike impacts: sparks on the blue side, sparks and debris on the red
        float[] s0 = VoidCore.strike(seg);
        if (s0 != null && Summoning.passed(s, seg, s0[0] * 0.70f)) {
            int k = (int) s0[0];
            float[] at = strikePlace(k);
            float[] o = at(s, at[0], 0f, at[1]);
            double fy = ground(s, at[0], at[1]) + s.camY;
            // Parity selects the side, as in strikePlace and splitLights: even strikes get blue
            // sparks, odd strikes get red sparks plus thrown ground.
            if (k % 2 == 0) {
                s.sparks(o[0] + s.camX, fy + 0.3, o[2] + s.camZ, 30, 9f, 0xFFE0F4FF, BLUE_LIGHT, 0.2f, 0.5f);
            } else {
                s.sparks(o[0] + s.camX, fy + 0.3, o[2] + s.camZ, 50, 12f, 0xFFFFE0A0, RED_LIGHT, 0.24f, 0.3f);
                s.debris(o[0] + s.camX, fy, o[2] + s.camZ, 5, s.ground, 9f, 1f, 1f);
            }
        }

        // --- embers rising along the furrow
        float ash = Ease.window(seg, 16.6f, 17.6f, 26.3f, 29.3f);
        if (ash > 0.01f && s.random.nextFloat() < share * 40f * grid * ash) {
            // Embers rise along the furrow from 8 m ahead to 2 m short of the cores' ahead
            // distance, within ±1.6 m of its centre.
            float ahead = 8f + s.random.nextFloat() * (VoidCore.CORES[2] - 10f);
            float right = (s.random.nextFloat() * 2f - 1f) * 1.6f;
            float[] o = at(s, right, 0f, ahead);
            var b = s.add(9, o[0] + s.camX, ground(s, right, ahead) + s.camY + 0.2,
                    o[2] + s.camZ);
            b.vy = 0.8f + s.random.nextFloat();
            b.look(2.5f, 0.12f, 0.03f, 0xFFF0C8FF, 0xB050FF);
        }
    }

    /** Draws the sky first, then the ground effects, then the glowing bodies. */
    @Override
    public void draw(ArsenalStage s, float seg) {
        // Each layer returns early when its own fade is near zero, so draw calls all of them on
        // every frame.
        sky(s, seg);
        splitLights(s, seg);
        crater(s, seg);
        furrow(s, seg);
        heave(s, seg);
        cores(s, seg);
        singularity(s, seg);
        circle(s, seg);
        streams(s, seg);
        heart(s, seg);
    }

    /** The darkened sky dome in elevation bands, with twinkling stars. */
    private void sky(ArsenalStage s, float seg) {
        // Overall darkness of the sky. When it is 0.01 or less, nothing is drawn, stars included.
        float k = VoidCore.dark(seg);
        if (k <= 0.01f) return;
        ViewQuads quad = s.backdrop(ShowEffects.FLAT);
        float R = dome;
        // Height 1.62 cancels the eye offset inside at(), so this is the eye itself, the centre of
        // the dome.
        float[] eye = at(s, 0f, 1.62f, 0f);
        // The grid has 48 azimuth columns of 7.5° and 12 bands from −12° to 90° in 8.5° steps. The
        // extra column at 360° repeats azimuth 0, which closes the seam.
        int n = 48;
        int rings = 12;
        float[][][] mesh = new float[rings + 1][n + 1][];
        int[][] tint = new int[rings + 1][n + 1];
        for (int ring = 0; ring <= rings; ring++) {
            // For example, ring 6 sits at −12 + 102 × 6/12 = 39° elevation.
            float elevation = -12f + 102f * ring / rings;
            for (int i = 0; i <= n; i++) {
                float azimuth = i * 360f / n;
                mesh[ring][i] = sky(s, eye, azimuth, elevation, R);
                tint[ring][i] = skyColour(azimuth, elevation, k, seg);
            }
        }
        // Each quad takes its four corner tints, so colours blend smoothly between bands and
        // columns.
        for (int ring = 0; ring < rings; ring++) {
            for (int i = 0; i < n; i++) {
                float[] a = mesh[ring][i];
                float[] b = mesh[ring][i + 1];
                float[] c = mesh[ring + 1][i + 1];
                float[] d = mesh[ring + 1][i];
                quad.corners(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2],
                        d[0], d[1], d[2],
                        tint[ring][i], tint[ring][i + 1], tint[ring + 1][i + 1], tint[ring + 1][i],
                        15728880);
            }
        }
        // fixed stars, pulsing
        Random starRandom = new Random(61);
        for (int i = 0; i < 120; i++) {
            float[] p = sky(s, eye, starRandom.nextFloat() * 360f,
                    3f + starRandom.nextFloat() * 80f, R * 0.95f);
            WorldQuads.billboard(s.backdropGlow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                    p[0], p[1], p[2], R * 0.004f, 0f, s.right, s.up,
                    alpha(0xFFE8D8FF, k * (0.5f + 0.5f * Ease.sin(seg * 2f + i))));
        }
    }

    /** One point on the sky dome at an azimuth-elevation direction, camera-relative. */
    private static float[] sky(ArsenalStage s, float[] eye, float azimuth, float elevation, float R) {
        // Azimuth 0 points straight ahead and 90 to the right. For example, azimuth 90 at
        // elevation 0 gives right = R and ahead = 0, and elevation 90 puts the point R straight
        // above the eye.
        double a = Math.toRadians(azimuth);
        double e = Math.toRadians(elevation);
        float right = (float) (Math.sin(a) * Math.cos(e)) * R;
        float ahead = (float) (Math.cos(a) * Math.cos(e)) * R;
        return new float[]{eye[0] + (float) (s.rightX * right + s.aheadX * ahead),
                eye[1] + (float) Math.sin(e) * R,
                eye[2] + (float) (s.rightZ * right + s.aheadZ * ahead)};
    }

    /** Horizon-to-zenith gradient, blended into the blue/red split and brightened by the sky flare. */
    private static int skyColour(float azimuth, float elevation, float k, float seg) {
        // v rises from 0 at the horizon to 1 at 80°. low falls from 1 at the horizon to 0 at 35°.
        // Negative elevations clamp to v 0 and low 1.
        float v = Ease.clamp(elevation / 80f, 0f, 1f);
        float low = 1f - Ease.clamp(elevation / 35f, 0f, 1f);
        // The violet tinge only adds colour near the horizon because it is weighted by low.
        float tinge = VoidCore.violet(seg);
        float r = Ease.mix(0.20f, 0.05f, v) + 0.16f * tinge * low;
        float g = Ease.mix(0.08f, 0.02f, v) + 0.02f * tinge * low;
        float b = Ease.mix(0.30f, 0.12f, v) + 0.26f * tinge * low;
        float split = VoidCore.split(seg);
        if (split > 0.01f) {
            double a = Math.toRadians(azimuth);
            double e = Math.toRadians(elevation);
            // The horizontal and vertical parts of the view direction. Subtracting MID_UP centres
            // the angle on the cores' meeting point, so blueSide splits the sky through that point
            // just as blueness does for ground effects.
            float horizontal = (float) (Math.sin(a) * Math.cos(e));
            float vertical = (float) Math.sin(e);
            float side = VoidCore.blueSide((float) Math.atan2(vertical - MID_UP, horizontal), seg);
            float deep = Ease.mix(0.01f, 0.08f, low);
            float low2 = Ease.mix(0.04f, 0.36f, low);
            float high = Ease.mix(0.20f, 0.90f, low);
            float ceil = Ease.mix(0.20f, 0.92f, low);
            float ceilG = Ease.mix(0.01f, 0.20f, low);
            float ceilB = Ease.mix(0.03f, 0.05f, low);
            // The seam highlight. It is 1 where side is 0.5 and falls to 0 at side 0 or 1, and
            // cubing narrows it. Side 0.4 gives 0.8³ = 0.512.
            float knife = (float) Math.pow(1f - Math.abs(side - 0.5f) * 2f, 3);
            // side weights the deep/low2/high set (low red, high blue) against the ceil set (high
            // red, little blue). This is the same ordering as sideColour's red-to-blue mix. split
            // then blends from the plain gradient to this two-tone sky.
            r = Ease.mix(r, Ease.mix(ceil, deep, side) + 0.50f * knife, split);
            g = Ease.mix(g, Ease.mix(ceilG, low2, side) + 0.25f * knife, split);
            b = Ease.mix(b, Ease.mix(ceilB, high, side) + 0.60f * knife, split);
        }
        // The flare brightens the horizon fully but the zenith only by half, since v = 1 there
        // halves it.
        float flare = 0.7f * VoidCore.skyFlare(seg) * (1f - 0.5f * v);
        // Sky alpha is 0.94 × k, so even a fully dark dome lets a little of the world behind show
        // through.
        return ShowEffects.color(0.94f * k, Ease.mix(r, 0.8f, flare),
                Ease.mix(g, 0.45f, flare), Ease.mix(b, 1f, flare));
    }

    /** Blue-side share for a stage-local direction (right/height/ahead), in [0, 1]. */
    private static float blueness(float right, float height, float ahead, float seg) {
        // Height becomes relative to the eye. The direction is normalised before the same atan2
        // used in skyColour, so a ground effect takes the colour of the sky half behind it.
        height -= 1.62f;
        float length = (float) Math.sqrt(right * right + height * height + ahead * ahead);
        return VoidCore.blueSide((float) Math.atan2(height / length - MID_UP, right / length), seg);
    }

    /** Blends from red to blue by side, at the given alpha. */
    private static int sideColour(float side, float alpha) {
        return WorldQuads.mix(RED_LIGHT, BLUE_LIGHT, side, alpha);
    }

    /** Target of a strike, in stage-local (right, ahead) metres: even strikes on the blue side, odd on the red. */
    private static float[] strikePlace(int k) {
        // The seed depends only on k, so a strike lands in the same place on every frame of its
        // life.
        Random r = new Random(k * 7919L + 3);
        boolean blue = k % 2 == 0;
        // Blue strikes aim along the blue angle at their trigger time k × 0.7, and red strikes aim
        // at the opposite angle. Both get up to ±0.55 rad of jitter.
        double ang = VoidCore.blueAngle(k * 0.7f)
                + (blue ? 0 : Math.PI) + (r.nextFloat() - 0.5f) * 1.1f;
        float rr = 16f + r.nextFloat() * 16f;
        float yMin = 12f;
        // The ahead distance swings ±12 m around 4 m short of the cores, plus up to 6 m, and is
        // never less than 12. The lateral offset uses a 16 to 32 m radius stretched by 1.3.
        float y = Math.max(yMin, VoidCore.CORES[2] - 4f + (float) Math.sin(ang) * 12f + r.nextFloat() * 6f);
        return new float[]{VoidCore.CORES[0] + (float) Math.cos(ang) * rr * 1.3f, y};
    }

    /** Lights of the split sky: glows on both halves, coloured beams, ground pools and the strikes. */
    private void splitLights(ArsenalStage s, float seg) {
        float split = VoidCore.split(seg);
        if (split <= 0.01f) return;
        float blueAngle = VoidCore.blueAngle(seg);

        // glows on the blue and the red half of the sky
        for (int side = 0; side < 2; side++) {
            // Each half gets three glows: one at its angle 30 m from the cores, and two 0.55 rad
            // either side at 36 m. Vertical offsets are squashed by 0.8, and all sit 10 m beyond
            // the cores.
            double angle = blueAngle + (side == 0 ? 0 : Math.PI);
            int solid = side == 0 ? BLUE_LIGHT : RED_LIGHT;
            for (int spread = -1; spread <= 1; spread++) {
                double a = angle + spread * 0.55;
                float rr = 30 + 6 * Math.abs(spread);
                float[] o = at(s, VoidCore.CORES[0] + (float) Math.cos(a) * rr,
                        VoidCore.CORES[1] + (float) Math.sin(a) * rr * 0.8f, VoidCore.CORES[2] + 10f);
                s.skyGlow(ShowEffects.SOFT, o[0], o[1], o[2], spread == 0 ? 34f : 24f, 0f,
                        alpha(solid, (spread == 0 ? 0.32f : 0.22f) * split), dome);
            }
        }

        // light beams rising from the ground, coloured by their side
        ViewQuads lit = s.glowing(ShowEffects.SOFT);
        // A fixed seed keeps the 18 beam sites still across frames.
        Random deeps = new Random(29);
        for (int i = 0; i < 18; i++) {
            float right = (deeps.nextFloat() * 2f - 1f) * 46f;
            float ahead = 18f + deeps.nextFloat() * 44f;
            float height = 26f + deeps.nextFloat() * 22f;
            float width = 1.2f + deeps.nextFloat() * 1.6f;
            float phase = deeps.nextFloat() * 7f;
            // The skip comes after all five random draws, so dropping a beam does not shift the
            // values of the beams after it.
            if (Math.abs(right) < 9f && ahead < 44f) continue; // keep the area straight ahead clear
            float gy = ground(s, right, ahead);
            float[] low = at(s, right, 0f, ahead);
            // The base is moved onto the terrain height instead of the feet level at() assumes.
            low[1] = gy;
            float[] peak = {low[0], gy + height, low[2]};
            // A beam's colour is taken at half its height, so tall beams match the sky behind
            // their middle.
            float side = blueness(right, height * 0.5f, ahead, seg);
            float fade = 0.6f + 0.4f * Ease.sin(seg * 2.2f + phase);
            s.beam(low, peak, width * 2.2f, sideColour(side, 0.35f * split * fade));
            s.beam(low, peak, width * 0.5f, alpha(0xFFF4ECFF, 0.3f * split * fade));
            WorldQuads.ground(lit, low[0], gy + 0.05f, low[2], width * 2.5f,
                    sideColour(side, 0.5f * split * fade));
        }

        // wide coloured pools on either side
        for (int side = -1; side <= 1; side += 2) {
            float right = side * 16f;
            float[] o = at(s, right, 0f, 18f);
            WorldQuads.ground(lit, o[0], ground(s, right, 18f) + 0.04f, o[2], 18f,
                    sideColour(blueness(right, 0f, 18f, seg), 0.28f * split));
        }

        // the current strike
        float[] s0 = VoidCore.strike(seg);
        // Nothing more is drawn between strikes.
        if (s0 == null) return;
        int k = (int) s0[0];
        float p = s0[1];
        float[] at = strikePlace(k);
        float gy = ground(s, at[0], at[1]);
        float[] strikeAt = at(s, at[0], 0f, at[1]);
        strikeAt[1] = gy;
        if (k % 2 == 0) {
            // blue: lightning from above
            if (p < 0.2f) {
                float k2 = 1f - p / 0.2f;
                // The bolt starts 46 m up and slightly farther out and beyond the strike point.
                float[] cloud = at(s, at[0] * 1.15f, 46f, at[1] + 8f);
                for (int bolt = 0; bolt < 2; bolt++) {
                    // Adding (long)(p × 30) to the seed reshapes the bolt at fixed progress steps
                    // instead of on every frame.
                    s.lightning(cloud, strikeAt, k * 31L + bolt + (long) (p * 30), 0.35f,
                            alpha(WHITE, k2), alpha(BLUE_LIGHT, 0.8f * k2));
                }
                s.glow(ShowEffects.SOFT, strikeAt[0], gy + 1f, strikeAt[2], 9f * k2, 0f,
                        alpha(BLUE_LIGHT, 0.7f * k2));
            }
        } else {
            // red: a column of fire rising from the ground
            float rise = Ease.outCubic(Math.min(1f, p / 0.25f));
            float k2 = 1f - Ease.seg(p, 0.15f, 0.45f);
            float top = 30f * rise;
            float[] apex = {strikeAt[0], gy + top, strikeAt[2]};
            s.beam(strikeAt, apex, 4.5f, alpha(RED_LIGHT, 0.55f * k2));
            s.beam(strikeAt, apex, 1.4f, alpha(0xFFFFD8A0, 0.8f * k2));
            s.glow(ShowEffects.SOFT, strikeAt[0], gy + 1.5f, strikeAt[2], 10f * k2, 0f,
                    alpha(RED_LIGHT, 0.7f * k2));
            s.glow(ShowEffects.SOFT, apex[0], apex[1], apex[2], 6f * k2, 0f,
                    alpha(0xFFFF8040, 0.6f * k2));
        }
    }

    // ------------------------------------------------------------------ the cores and the singularity

    /** Both cores: glow stacks, corona, ground pools, orbiting arcs and the lightning between them. */
    private void cores(ArsenalStage s, float seg) {
        // Core fade. Nothing is drawn at 0.01 or less.
        float live = VoidCore.cores(seg);
        if (live <= 0.01f) return;
        for (int core = 0; core < 2; core++) {
            float[] o = at(s, VoidCore.core(core, seg));
            int colour = core == 0 ? BLUE : RED;
            // pulsing glow stack
            float head = 4f * live * (0.9f + 0.1f * Ease.sin(seg * (core == 0 ? 7 : 11)));
            s.skyGlow(ShowEffects.SOFT, o[0], o[1], o[2], head * 4.5f, 0f, alpha(colour, 0.6f * live), dome);
            s.glow(ShowEffects.SOFT, o[0], o[1], o[2], head * 2.4f, 0f, alpha(colour, 1f * live));
            s.glow(ShowEffects.SOFT, o[0], o[1], o[2], head * 1.6f, 0f, alpha(colour, 1f * live));
            s.glow(ShowEffects.SOFT, o[0], o[1], o[2], head * 1.0f, 0f, alpha(WHITE, 1f * live));
            s.glow(ShowEffects.SOFT, o[0], o[1], o[2], head * 0.55f, 0f, alpha(WHITE, 1f * live));
            // the corona, the ground pool and five short orbiting arcs
            s.glow(ShowEffects.CIRCLE, o[0], o[1], o[2], head * 1.9f, seg * (core == 0 ? 3f : -3f),
                    alpha(colour, 0.8f * live));
            float[] c = VoidCore.core(core, seg);
            // The pool is placed using the core's own right and ahead offsets, so it lies on the
            // ground directly under the core.
            WorldQuads.ground(s.glowing(ShowEffects.SOFT), o[0], ground(s, c[0], c[2]) + 0.05f, o[2],
                    head * 3.5f, alpha(colour, 0.45f * live));
            for (int spike = 0; spike < 5; spike++) {
                // Five short arcs, 72° apart, orbit at 4 rad per unit for the first core and −3
                // for the second.
                double a = seg * (core == 0 ? 4f : -3f) + spike * Math.PI * 2 / 5;
                // A sawtooth from % 1 drives the reach. The first core's arcs snap out to 2.6 ×
                // head and shrink towards 1.8, while the second's start at 1.4 and grow towards
                // 2.6.
                float reach = head * (core == 0 ? 2.6f - 0.8f * ((seg * 2f + spike * 0.3f) % 1f)
                        : 1.4f + 1.2f * ((seg * 2f + spike * 0.3f) % 1f));
                float[] tip = {o[0] + (float) (s.right.x * Math.cos(a) + s.up.x * Math.sin(a)) * reach,
                        o[1] + (float) Math.sin(a) * reach,
                        o[2] + (float) (s.right.z * Math.cos(a)) * reach};
                double a2 = a + 0.9;
                float[] tip2 = {o[0] + (float) (s.right.x * Math.cos(a2)) * reach,
                        o[1] + (float) Math.sin(a2) * reach,
                        o[2] + (float) (s.right.z * Math.cos(a2)) * reach};
                // Each arc is a beam between two points 0.9 rad apart around the core.
                s.beam(tip, tip2, 0.12f, alpha(core == 0 ? 0xFFD0F0FF : 0xFFFFD8B0, 0.8f * live));
            }
        }
        // lightning between the cores while they are close together
        if (VoidCore.apart(seg) < 5f) {
            float[] a = at(s, VoidCore.core(0, seg));
            float[] b = at(s, VoidCore.core(1, seg));
            // The seed changes 18 times per unit of seg, so the bolts flicker at that rate instead
            // of on every frame.
            long stamp = (long) (seg * 18);
            for (int bolt = 0; bolt < 3; bolt++) {
                s.lightning(a, b, stamp * 7L + bolt, 0.08f, alpha(WHITE, live), alpha(VIOLET, 0.5f * live));
            }
        }
    }

    /** The singularity: glow stack, orbiting arcs, spiral arms, shell sparks, lightning and its trail. */
    private void singularity(ArsenalStage s, float seg) {
        // VoidCore.singular decides whether the sphere exists at all.
        if (!VoidCore.singular(seg)) return;
        float[] o = at(s, VoidCore.sphere(seg));
        float open = VoidCore.size(seg);
        // After 19.8 the size shrinks to nothing over 0.15, which is the collapse as the circle
        // closes.
        if (seg > 19.8f) open *= 1f - Ease.seg(seg, 19.8f, 19.949999f);
        // A slight 8% flutter applied to the outer violet glow and the hot inner core.
        float thrum = 0.92f + 0.08f * Ease.sin(seg * 13f);
        s.skyGlow(ShowEffects.SOFT, o[0], o[1], o[2], open * 4.2f, 0f, alpha(MAGENTA, 0.5f), dome);
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], open * 2.6f * thrum, 0f, alpha(VIOLET, 1f));
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], open * 2.0f, 0f, alpha(MAGENTA, 0.8f));
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], open * 1.7f, 0f, alpha(0xFFC060FF, 1f));
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], open * 1.0f * thrum, 0f, alpha(0xFFFFE8FF, 1f));
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], open * 0.6f, 0f, alpha(WHITE, 1f));
        s.glow(ShowEffects.VORTEX, o[0], o[1], o[2], open * 1.9f, -seg * 5f, alpha(0xFF6020C0, 0.8f));
        s.glow(ShowEffects.CIRCLE, o[0], o[1], o[2], open * 1.08f, seg * 2f, alpha(0xFFF0C8FF, 1f));
        s.glow(ShowEffects.CIRCLE, o[0], o[1], o[2], open * 1.25f, -seg * 3f, alpha(MAGENTA, 0.8f));

        // nine tilted arcs orbiting the sphere
        for (int arc = 0; arc < 9; arc++) {
            double tilt = arc * 0.7;
            double drift = seg * (3.0 + arc * 0.4) + arc;
            // Reach alternates between 1.25, 1.33 and 1.41 times the sphere size, following arc %
            // 3.
            float reach = open * (1.25f + 0.08f * (arc % 3));
            float[] prev = null;
            for (int step = 0; step <= 6; step++) {
                double a = drift + step * 0.22;
                float across = (float) Math.cos(a) * reach;
                float along = (float) Math.sin(a) * reach;
                float depth = (float) Math.sin(tilt) * along;
                float lift = along * (float) Math.cos(tilt);
                float[] pt = {o[0] + s.right.x * across + s.up.x * lift + (float) s.aheadX * depth,
                        o[1] + s.up.y * lift,
                        o[2] + s.right.z * across + s.up.z * lift + (float) s.aheadZ * depth};
                if (prev != null) {
                    // Segment width tapers from about 0.15 down to 0.03 along the arc.
                    s.beam(prev, pt, 0.18f * (1f - step / 7f), alpha(arc % 2 == 0 ? MAGENTA : 0xFFE8D0FF, 0.85f));
                }
                prev = pt;
            }
        }

        // spiral arms, three blue ones and three red ones turning the other way
        for (int side = 0; side < 2; side++) {
            int colour = side == 0 ? BLUE : RED;
            for (int arm = 0; arm < 3; arm++) {
                float[] prev = null;
                for (int joint = 0; joint <= 8; joint++) {
                    double a = seg * (side == 0 ? 5f : -5f)
                            + arm * Math.PI * 2 / 3 + joint * 0.45;
                    // Each joint advances 0.45 rad and moves out from 0.15 to 0.9 of the size,
                    // which is what makes the arm a spiral.
                    float reach = open * (0.15f + 0.75f * joint / 8f);
                    float[] pt = {o[0] + s.right.x * (float) Math.cos(a) * reach
                            + s.up.x * (float) Math.sin(a) * reach,
                            o[1] + s.up.y * (float) Math.sin(a) * reach,
                            o[2] + s.right.z * (float) Math.cos(a) * reach
                                    + s.up.z * (float) Math.sin(a) * reach};
                    if (prev != null) {
                        s.beam(prev, pt, 0.22f * open * (1f - joint / 10f), alpha(colour, 0.75f));
                    }
                    prev = pt;
                }
            }
        }

        // sparks orbiting the shell itself
        for (int ring = 0; ring < 14; ring++) {
            double a = ring * Math.PI * 2 / 14 + seg * 1.5f;
            float flick = 0.75f + 0.25f * Ease.sin(seg * 17f + ring * 2.3f);
            float reach = open * 1.18f;
            float[] pt = {o[0] + s.right.x * (float) Math.cos(a) * reach,
                    o[1] + (float) Math.sin(a) * reach,
                    o[2] + s.right.z * (float) Math.cos(a) * reach};
            s.glow(ShowEffects.SOFT, pt[0], pt[1], pt[2], open * 0.9f * flick, 0f,
                    alpha(ring % 2 == 0 ? MAGENTA : VIOLET, 0.45f));
        }

        // forks of lightning arcing from the shell
        long stamp = (long) (seg * 16);
        Random forks = new Random(stamp);
        for (int fork = 0; fork < 7; fork++) {
            double a = forks.nextDouble() * Math.PI * 2;
            double b = a + 0.6 + forks.nextDouble() * 1.4;
            float stretch = fork < 3 ? 1f : 1.3f + 0.7f * forks.nextFloat();
            float[] pa = {o[0] + s.right.x * (float) Math.cos(a) * open,
                    o[1] + (float) Math.sin(a) * open,
                    o[2] + s.right.z * (float) Math.cos(a) * open};
            float[] pb = {o[0] + s.right.x * (float) Math.cos(b) * open * stretch,
                    o[1] + (float) Math.sin(b) * open * stretch,
                    o[2] + s.right.z * (float) Math.cos(b) * open * stretch};
            s.lightning(pa, pb, stamp * 13L + fork, 0.06f, alpha(WHITE, 0.9f),
                    alpha(fork % 2 == 0 ? VIOLET : MAGENTA, 0.55f));
        }

        // the trail behind the moving sphere, wound with a blue and a red helix
        if (seg > 13.8f && seg < 16.9f) {
            // The trail's tail is 0.35 back in time, but never earlier than 13.8, so it cannot
            // sample the sphere before its run began.
            float[] start = at(s, VoidCore.sphere(Math.max(13.8f, seg - 0.35f)));
            s.beam(start, o, open * 2f, alpha(VIOLET, 0.4f));
            s.beam(start, o, open * 0.6f, alpha(0xFFF0D8FF, 0.6f));
            for (int side = 0; side < 2; side++) {
                float[] prev = null;
                // Thirteen samples spaced 0.04 back in time follow the sphere's real path. The
                // helix radius shrinks from 0.9 × size to 0.225 × size at the tail, and the two
                // colours are offset by π.
                for (int back = 0; back <= 12; back++) {
                    float[] pt = at(s, VoidCore.sphere(Math.max(13.8f, seg - back * 0.04f)));
                    double a = seg * 14f - back * 0.9 + side * Math.PI;
                    float r2 = open * 0.9f * (1f - back / 16f);
                    pt[0] += (s.right.x * (float) Math.cos(a) + s.up.x * (float) Math.sin(a)) * r2;
                    pt[1] += s.up.y * (float) Math.sin(a) * r2;
                    pt[2] += (s.right.z * (float) Math.cos(a) + s.up.z * (float) Math.sin(a)) * r2;
                    if (prev != null) {
                        s.beam(prev, pt, open * 0.28f * (1f - back / 14f), alpha(side == 0 ? BLUE : RED, 0.8f));
                    }
                    prev = pt;
                }
            }
        }
    }

    // ------------------------------------------------------------------ the furrows

    /** The furrow: scorched bed, glowing seam, vents, edge lines with cracks and the slabs along its sides. */
    private void furrow(ArsenalStage s, float seg) {
        // Nothing is drawn before touchdown.
        if (seg < VoidCore.touch()) return;
        float ahead = VoidCore.furrow(seg);
        float start = VoidCore.furrowFrom();
        // rip fades the glowing parts from 18.6 to 28.3. die fades everything from 27.3 to 30.3.
        // balk is the furrow half-width.
        float rip = 1f - Ease.seg(seg, 18.6f, 28.3f);
        float die = 1f - Ease.seg(seg, 27.3f, 30.3f);
        float balk = 3f;

        // dark scorch over the furrow bed
        ViewQuads dark = s.shaded(ShowEffects.SOFT);
        // The scorch is laid every 1 m from the crater down to the head, in five rows 1.2 m apart.
        // Each row's height is staggered by 5 mm so overlapping quads do not share a plane.
        for (float z = start; z > ahead; z -= 1f) {
            for (int row = -2; row <= 2; row++) {
                float right = row * balk * 0.4f;
                float gy = ground(s, right, z);
                float[] o = at(s, right, 0f, z);
                WorldQuads.ground(dark, o[0], gy + 0.03f + 0.005f * row, o[2], 2.6f,
                        alpha(0xFF08030E, 0.8f * die));
            }
        }

        // the glowing seam down the middle, hottest near its head
        float[] wallPrev = null;
        // Runs one step past the head, and seen clamps the last point onto the head itself. With
        // start 30 and ahead 25.4, z runs 30 to 25 and that last point lands at 25.4.
        for (float z = start; z > ahead - 1f; z -= 1f) {
            float seen = Math.max(z, ahead);
            float right = 0.3f * Ease.sin(seen * 0.9f);
            float[] o = at(s, right, 0f, seen);
            o[1] = ground(s, right, seen) + 0.07f;
            if (wallPrev != null) {
                // warm is 1 at the head and 0 at 9 m behind it. After 17.1 it fades to nothing by
                // 19.6, once the head has stopped.
                float warm = Ease.clamp(1f - (seen - ahead) / 9f, 0f, 1f)
                        * (seg < 17.1f ? 1f : 1f - Ease.seg(seg, 17.1f, 19.6f));
                s.groundBeam(wallPrev, o, 1.3f, alpha(MAGENTA, (0.35f + 0.4f * warm) * rip * die));
                // The thin core switches to its hotter colour when warm passes 0.3. Its rip factor
                // is floored at 0.3, so it stays visible after the other glow fades.
                s.groundBeam(wallPrev, o, 0.4f + 0.2f * warm,
                        alpha(warm > 0.3f ? 0xFFFFF0FF : 0xFFE0B0FF, (0.6f + 0.4f * warm) * Math.max(rip, 0.3f) * die));
            }
            wallPrev = o;
        }
        // glow pools along the seam
        for (float z = start - 1f; z > ahead; z -= 2f) {
            // Pools every 2 m are hottest within 14 m of the head, and warm never drops below
            // 0.25.
            float warm = Ease.clamp(1f - (z - ahead) / 14f, 0.25f, 1f);
            float[] o = at(s, 0f, 0f, z);
            float gy = ground(s, 0f, z);
            float bright = 0.85f + 0.15f * Ease.sin(seg * 9f + z);
            s.glow(ShowEffects.SOFT, o[0], gy + 0.5f, o[2], 3.8f * bright, 0f,
                    alpha(VIOLET, 0.5f * warm * rip * die));
        }
        // glowing vents along the seam
        for (float z = start - 1f; z > ahead + 0.5f; z -= 1.6f) {
            float right = 0.3f * Ease.sin(z * 0.9f);
            float[] o = at(s, right, 0f, z);
            float gy = ground(s, right, z);
            // z % 5 gives each vent its own flicker rate.
            float fume = 0.55f + 0.45f * Ease.sin(seg * (8f + z % 5f) + z * 1.7f);
            // Vents fade in over the 2 m behind the head, so none sprout exactly at the moving
            // head. Their glow never drops below 35% until die.
            float k = Math.max(rip, 0.35f) * die * Ease.clamp((z - ahead) / 2f, 0f, 1f);
            for (int plume = 0; plume < 3; plume++) {
                s.glow(ShowEffects.SOFT, o[0], gy + 0.7f + plume * 1.1f * fume, o[2],
                        (1.9f - 0.45f * plume) * fume, 0f,
                        alpha(plume == 0 ? MAGENTA : VIOLET, 0.5f * k));
            }
        }
        // the two edge lines and the cracks branching off them
        for (int side = -1; side <= 1; side += 2) {
            float[] prev = null;
            for (float z = start; z > ahead - 1f; z -= 1f) {
                float seen = Math.max(z, ahead);
                // Each edge wobbles up to 0.2 m around the half-width. Adding side to the phase
                // keeps the two edges from mirroring each other.
                float right = side * (balk + 0.2f * Ease.sin(seen * 1.3f + side));
                float[] o = at(s, right, 0f, seen);
                o[1] = ground(s, right, seen) + 0.06f;
                if (prev != null) {
                    s.groundBeam(prev, o, 0.5f, alpha(VIOLET, 0.6f * rip * die));
                    s.groundBeam(prev, o, 0.14f, alpha(0xFFF0D8FF, 0.85f * rip * die));
                }
                prev = o;
            }
            // Each side has its own fixed seed, so cracks keep their shapes on every frame.
            Random feed = new Random(side > 0 ? 515 : 616);
            // Crack roots are fixed every 1.7 m between the crater and 8 m ahead. A root the head
            // has not yet reached has warm 0 and draws nothing.
            for (float z = start - 1.5f; z > 8f; z -= 1.7f) {
                float warm = Ease.clamp((z - ahead) / 3f, 0f, 1f);
                double drift = side * (0.5 + feed.nextFloat() * 0.9);
                float want = 3f + 4f * feed.nextFloat();
                float right = side * balk;
                float z0 = z;
                float[] o = at(s, right, 0f, z0);
                o[1] = ground(s, right, z0) + 0.05f;
                for (int piece = 1; piece <= 4; piece++) {
                    // drift is advanced before the warm check, so the random sequence, and thus
                    // the crack shapes, stay the same no matter which cracks are showing.
                    drift += feed.nextFloat() * 0.8f - 0.4f;
                    if (warm <= 0.01f) continue;
                    // Cracks lengthen over the 3 m behind the head. At full warmth the four pieces
                    // add up to 3 to 7 m.
                    float step = want / 4f * warm;
                    // Taking sin of the absolute drift and multiplying by side always pushes a
                    // crack outward from the furrow. cos(drift) bends it along the furrow.
                    right += (float) Math.sin(Math.abs(drift)) * step * side;
                    z0 += (float) Math.cos(drift) * step * 0.6f;
                    float[] on = at(s, right, 0f, z0);
                    on[1] = ground(s, right, z0) + 0.05f;
                    s.groundBeam(o, on, 0.07f * (1.2f - piece * 0.2f), alpha(0xFFE8C8FF, 0.8f * rip * die));
                    s.groundBeam(o, on, 0.22f, alpha(VIOLET, 0.35f * rip * die));
                    o = on;
                }
            }
        }

        // slabs of ground tilting up along both sides as the furrow passes, sinking again at the end
        float vat = Ease.inCubic(Ease.seg(seg, 26.3f, 29.8f));
        for (int side = -1; side <= 1; side += 2) {
            Random vats = new Random(side > 0 ? 919 : 818);
            // A slab site every 0.85 m. All three random values are drawn before the skip, so each
            // site keeps its looks regardless of the head position.
            for (float z = start - 0.5f; z > 7.4f; z -= 0.85f) {
                float slant = vats.nextFloat();
                float giant = vats.nextFloat();
                float turn = vats.nextFloat();
                // climb goes from 0 at the head to 1 at 2.2 m behind it, passed through
                // Ease.outBack with 2.2. Sites ahead of the head are skipped.
                float climb = Ease.outBack(Ease.clamp((z - ahead) / 2.2f, 0f, 1f), 2.2f);
                if (climb <= 0.01f) continue;
                for (int link = 0; link < 3; link++) {
                    // Three slabs per site step outward, at balk + 1.2, + 3.1 and + 5.0 m, plus up
                    // to 0.35 m.
                    float right = side * (balk + 1.2f + link * 1.9f + 0.35f * slant);
                    float size = WALL_SCALE[link] * (0.8f + 0.4f * giant);
                    float gy = ground(s, right, z);
                    float[] o = at(s, right, 0f, z + link * 0.4f);
                    // Lift minus 45% of the slab size leaves it half buried. With link 0, giant
                    // 0.5, climb 1 and vat 0: size 2.6, rise = 2.2 × 1.0 − 1.17 = 1.03.
                    float rise = WALL_LIFT[link] * (0.6f + 0.8f * giant) * climb - size * 0.45f - 2.6f * vat;
                    // The roll is −side times the turn, so the two sides lean opposite ways.
                    // Farther links roll 25% less per step outward.
                    s.block(s.ground, o[0], gy + rise, o[2], size * Math.min(1f, climb + 0.3f),
                            s.facing() + 30f * (turn - 0.5f), 12f * (giant - 0.5f),
                            -side * (22f + 34f * turn) * climb * (1f - 0.25f * link),
                            light);
                }
            }
        }
    }

    /** The crater at the start of the furrow: dark floor, glowing pools, light column, vents, rim and cracks. */
    private void crater(ArsenalStage s, float seg) {
        // Crater growth from VoidCore. Nothing is drawn at 0.01 or less.
        float grow = VoidCore.crater(seg);
        if (grow <= 0.01f) return;
        float z0 = VoidCore.furrowFrom();
        float rip = 1f - Ease.seg(seg, 18.6f, 28.3f);
        float die = 1f - Ease.seg(seg, 27.3f, 30.3f);
        float vat = Ease.inCubic(Ease.seg(seg, 26.3f, 29.8f)); // the rim sinking back at the end
        // hole is the crater radius in metres. Every ring, vent and crack below is laid out from
        // it.
        float hole = 6.5f;

        // the crater floor: dark edge, pulsing glow inside, bright centre
        float[] top = at(s, 0f, 0f, z0);
        float gy = ground(s, 0f, z0);
        // A dark disc 1.5 × hole wide sits under a pulsing glow of 1.1 × hole and a bright centre
        // of 0.55 × hole. Rising height offsets keep the layers apart.
        WorldQuads.ground(s.shaded(ShowEffects.SOFT), top[0], gy + 0.04f, top[2], hole * 1.5f,
                alpha(0xFF08030E, 0.9f * die));
        ViewQuads lit = s.glowing(ShowEffects.SOFT);
        float seethe = 0.85f + 0.15f * Ease.sin(seg * 11f);
        WorldQuads.ground(lit, top[0], gy + 0.06f, top[2], hole * 1.1f * seethe,
                alpha(MAGENTA, 0.7f * rip * die));
        WorldQuads.ground(lit, top[0], gy + 0.07f, top[2], hole * 0.55f,
                alpha(0xFFFFE8FF, 0.8f * rip * die));

        // The 22 m light column rises at touchdown within 0.3 and fades out between 16.6 and 19.6.
        float flash = Ease.window(seg, VoidCore.touch(), VoidCore.touch() + 0.3f, 16.6f, 19.6f) * die;
        if (flash > 0.01f) {
            float[] a = {top[0], gy + 22f, top[2]};
            float[] b = {top[0], gy, top[2]};
            s.beam(b, a, 6.5f, alpha(VIOLET, 0.35f * flash));
            s.beam(b, a, 2.2f, alpha(0xFFF4E0FF, 0.6f * flash));
        }

        // vents inside the crater: stacks of glow
        Random vent = new Random(5);
        for (int m = 0; m < 16; m++) {
            double angle = vent.nextDouble() * Math.PI * 2;
            float reach = vent.nextFloat() * hole * 0.8f;
            float r0 = (float) Math.cos(angle) * reach;
            float z1 = z0 + (float) Math.sin(angle) * reach;
            float[] o = at(s, r0, 0f, z1);
            float gy2 = ground(s, r0, z1);
            float bright = 0.6f + 0.4f * Ease.sin(seg * (9f + m) + m);
            float k = Math.max(rip, 0.35f) * die;
            for (int plume = 0; plume < 4; plume++) {
                s.glow(ShowEffects.SOFT, o[0], gy2 + 0.8f + plume * 1.2f * bright, o[2],
                        (2.3f - 0.45f * plume) * bright, 0f,
                        alpha(plume == 0 ? MAGENTA : VIOLET, 0.5f * k));
            }
        }

        // the rim: rings of tilted ground blocks pushed outward
        Random kerb = new Random(4242);
        for (int ring = 0; ring < RIM_COUNT.length; ring++) {
            int count = RIM_COUNT[ring];
            for (int i = 0; i < count; i++) {
                // Each block takes an angular slot of its ring, jittered by up to 0.6 of a slot.
                // The rings lie at hole, hole + 2.3 and hole + 4.6, plus up to 0.8 m.
                double angle = (i + kerb.nextFloat() * 0.6) * Math.PI * 2 / count;
                float reach = hole + ring * 2.3f + kerb.nextFloat() * 0.8f;
                float slab = kerb.nextFloat();
                float r0 = (float) Math.cos(angle) * reach;
                float z1 = z0 + (float) Math.sin(angle) * reach;
                // All three random values are drawn before this skip, so leaving the mouth open
                // does not move the remaining blocks.
                if (Math.abs(r0) < 3f && z1 < z0) continue; // leave the furrow's mouth open
                float gy2 = ground(s, r0, z1);
                float[] o = at(s, r0, 0f, z1);
                float scale = RIM_SCALE[ring] * (0.8f + 0.4f * slab);
                // The rim rises with grow and is half buried by its own size. vat sinks it by up
                // to 3.2 m at the end.
                float rise = RIM_LIFT[ring] * (0.6f + 0.8f * slab) * grow
                        - scale * 0.45f - 3.2f * vat;
                // Yaw in degrees of the outward direction from the crater centre in world XZ, so
                // each block faces away from the crater.
                float seize = (float) Math.toDegrees(Math.atan2(
                        (float) (s.rightX * Math.cos(angle) + s.aheadX * Math.sin(angle)),
                        (float) (s.rightZ * Math.cos(angle) + s.aheadZ * Math.sin(angle))));
                // Tilt is 12 to 65° depending on ring and slab, ramping in with grow up to 1.
                float tilt = (RIM_TILT[ring] + 25f * slab) * Math.min(1f, grow);
                s.block(s.ground, o[0], gy2 + rise, o[2], scale * Math.min(1f, grow + 0.3f),
                        seize, tilt, 10f * (slab - 0.5f), light);
            }
        }

        // glowing cracks running out from the rim
        Random parquet = new Random(707);
        // Twelve cracks start 1 m outside the crater. Their five steps together reach 7 to 15 m as
        // open goes to 1.
        float open = Math.min(1f, grow);
        for (int l = 0; l < 12; l++) {
            double angle = l * Math.PI * 2 / 12 + parquet.nextFloat() * 0.4;
            float want = 7f + 8f * parquet.nextFloat();
            float reach = hole + 1f;
            float r0 = (float) Math.cos(angle) * reach;
            float z1 = z0 + (float) Math.sin(angle) * reach;
            float[] prev = at(s, r0, 0f, z1);
            prev[1] = ground(s, r0, z1) + 0.05f;
            for (int step = 1; step <= 5; step++) {
                // Each step turns the crack by up to ±0.3 rad.
                angle += parquet.nextFloat() * 0.6f - 0.3f;
                reach += want / 5f * open;
                float nx = (float) Math.cos(angle) * reach;
                float nz = z0 + (float) Math.sin(angle) * reach;
                float[] on = at(s, nx, 0f, nz);
                on[1] = ground(s, nx, nz) + 0.05f;
                s.groundBeam(prev, on, 0.1f * (1.3f - step * 0.2f), alpha(0xFFF0D0FF, 0.85f * rip * die));
                s.groundBeam(prev, on, 0.34f, alpha(VIOLET, 0.4f * rip * die));
                prev = on;
            }
        }
    }

    /**
     * Heaving ground blocks: a swell around the crater when the sphere touches down, a wave along the
     * furrow as it passes, and a ring where the circle's shock lands.
     */
    private void heave(ArsenalStage s, float seg) {
        float touch = VoidCore.touch();
        float gone = 18f;
        // Heaving runs only from touchdown until 18.
        if (seg < touch || seg > gone) return;
        float ahead = VoidCore.furrowFrom();
        // Centre of the rolling ring where the circle's shock lands. It is also the lower ahead
        // limit of the wave along the furrow.
        float crest = 7.8900003f;
        float wall = 3.5f;
        float side = 8f;
        int brightest = class_765.method_23687(11, 15);
        // The callback receives each scanned cell's position relative to the camera. The dot
        // products with the axes convert it to stage right and ahead.
        s.cells(46f, (sx, sz, gx, fy, gz, solid) -> {
            double dx = gx + s.camX - s.eyeX;
            double dz = gz + s.camZ - s.eyeZ;
            float right = (float) (dx * s.rightX + dz * s.rightZ);
            float fz = (float) (dx * s.aheadX + dz * s.aheadZ);
            // Swell around the crater, 8 wide, timed from touchdown.
            float o = VoidCore.heave((float) Math.hypot(right, fz - ahead), side, seg - touch);
            // Between the crater and the ring's centre, a narrower swell follows the head, timed
            // by when VoidCore.passes says the head reached this distance.
            if (fz < ahead && fz > crest) {
                o = Math.max(o, VoidCore.heave(Math.abs(right), wall,
                        seg - VoidCore.passes(fz)));
            }
            float radius = (float) Math.hypot(right, fz);
            // The shock ring starts at 16.6. It is damped near the viewer, scaled by (radius −
            // 1.5)/4 clamped to [0.15, 1], so a cell 3.5 m away moves half as much.
            float roll = VoidCore.heave((float) Math.hypot(right, fz - crest), 2f, seg - 16.6f)
                    * Ease.clamp((radius - 1.5f) / 4f, 0.15f, 1f);
            // The strongest of the three swells wins.
            o = Math.max(o, roll);
            // Lifts under 0.12 are not drawn, so still ground is left alone.
            if (o < 0.12f) return;
            // The block takes the cell's own state and the brighter packed light. fy − 0.5 + o
            // raises it by the swell amount.
            s.block(s.cellStateAt(gx + s.camX, gz + s.camZ), gx, fy - 0.5f + o, gz, 1f,
                    0f, 0f, 0f, brightest);
        });
    }

    // ------------------------------------------------------------------ the circle

    /** The arcane circle: its rings, lightning, glitter, cracks and the flare at its centre. */
    private void circle(ArsenalStage s, float seg) {
        // The circle starts forming at 15.4.
        if (seg < 15.4f) return;
        float[] o = circleAt(s);
        float[][] frame = circleAxes(s);
        float radius = 3.6f;
        float power = VoidCore.power(seg);

        // the rings, each drawn twice in two colours
        for (int i = 0; i < VoidCore.RINGS.size(); i++) {
            var ring = VoidCore.RINGS.get(i);
            float held = VoidCore.ring(i, seg);
            if (held <= 0.01f) continue;
            // a brief shake in depth when the circle is struck
            float wobble = Ease.impulse(seg, 16.6f, 0.25f, 0.5f) * Ease.sin(seg * 40f + i) * (0.3f + (float) Math.hypot(ring.x(), ring.y()));
            // Ring x runs along right and y along up, both in units of the 3.6 m radius. depth
            // shifts the ring along ahead.
            float[] at = {o[0] + frame[0][0] * ring.x() * radius + frame[2][0] * (ring.depth() + wobble),
                    o[1] + ring.y() * radius,
                    o[2] + frame[0][2] * ring.x() * radius + frame[2][2] * (ring.depth() + wobble)};
            float size = ring.size() * radius * held;
            float angle = (float) (ring.spin() * seg * Math.PI * 2 + i);
            class_2960 tex = ring.kind() == 0 ? BigTextures.ARCANE
                    : ring.kind() == 1 ? BigTextures.ARCANE_STAR : BigTextures.ARCANE_RING;
            // Every third ring, starting at i = 1, swaps cyan and magenta. The first copy is drawn
            // 3.5% larger as a halo.
            int fx = i % 3 == 1 ? CYAN : MAGENTA;
            int other = i % 3 == 1 ? MAGENTA : CYAN;
            // Math.min caps alpha at 1 once power passes about 1.05 for the inner copy and 1.8 for
            // the halo.
            disc(s.glowing(tex), at, frame, size * 1.035f, angle, alpha(fx, Math.min(1f, 0.55f * power)));
            disc(s.glowing(tex), at, frame, size, angle, alpha(other, Math.min(1f, 0.95f * power)));
        }

        // lightning across the circle, more of it with more power
        float ring0 = VoidCore.ring(0, seg);
        // This return also skips the glitter, the cracks and the centre flare, so all of them
        // depend on the first ring being formed.
        if (ring0 <= 0.05f) return;
        long stamp = (long) (seg * 14f);
        Random fork = new Random(stamp);
        // Three to eight jolts, the count growing with power up to 1.
        int jolts = 3 + (int) (5f * Math.min(1f, power));
        for (int m = 0; m < jolts; m++) {
            double a = fork.nextDouble() * Math.PI * 2;
            double b = a + 0.3 + fork.nextDouble() * 0.6;
            // Each jolt runs either along the rim at 97% or along an inner ring at 62%, spanning
            // 0.3 to 0.9 rad.
            float r = radius * ring0 * (fork.nextBoolean() ? 0.97f : 0.62f);
            float[] pa = onCircle(o, frame, r, a);
            float[] pb = onCircle(o, frame, r, b);
            s.lightning(pa, pb, stamp * 17L + m, 0.04f, alpha(WHITE, 0.9f * ring0), alpha(CYAN, 0.5f * ring0));
        }

        // twinkling glitter on the circle plane
        Random mote = new Random(404);
        for (int m = 0; m < 40; m++) {
            double a = mote.nextDouble() * Math.PI * 2;
            float r = radius * (0.4f + 1.2f * mote.nextFloat()) * ring0;
            float[] p = onCircle(o, frame, r, a);
            float flick = Math.max(0f, Ease.sin(seg * (3f + mote.nextFloat() * 4f) + m));
            s.glow(ShowEffects.GLITTER[m % ShowEffects.GLITTER.length], p[0], p[1], p[2],
                    0.12f + 0.1f * mote.nextFloat(), 0f, alpha(WHITE, flick * ring0));
        }

        // glowing cracks running out from the centre
        float rift = VoidCore.cracks(seg);
        if (rift > 0.01f) {
            Random crack = new Random(77);
            // Nine cracks of four segments each, starting at the centre and reaching 50 to 95% of
            // the radius times rift.
            for (int l = 0; l < 9; l++) {
                double a = l * Math.PI * 2 / 9 + crack.nextFloat() * 0.4;
                float reach = radius * (0.5f + 0.45f * crack.nextFloat()) * rift;
                float[] prev = o;
                for (int j = 1; j <= 4; j++) {
                    a += crack.nextFloat() * 0.5 - 0.25;
                    float[] next = onCircle(o, frame, reach * j / 4f, a);
                    s.beam(prev, next, 0.09f, alpha(0xFFFFF0FF, rift)); // bright core of the crack
                    s.beam(prev, next, 0.26f, alpha(MAGENTA, 0.5f * rift)); // its glow
                    prev = next;
                }
            }
        }

        // the flare at the centre while the circle is open
        float flare = Ease.window(seg, 16.6f, 16.65f, 19.8f, 20.099998f);
        // The flare shows while Ease.window over 16.6–20.1 is above 0.01, and it stirs quickly at
        // 30 rad per unit.
        if (flare > 0.01f) {
            float stir = 0.8f + 0.2f * Ease.sin(seg * 30f);
            s.glow(ShowEffects.SOFT, o[0], o[1], o[2], 2.6f * stir, 0f,
                    alpha(0xFFFFE8FF, 0.8f * flare));
            s.glow(ShowEffects.SOFT, o[0], o[1], o[2], 5.5f * stir, 0f,
                    alpha(MAGENTA, 0.4f * flare));
        }
    }

    /** A point on the circle plane at a radius and angle from its centre. */
    private static float[] onCircle(float[] o, float[][] frame, float r, double a) {
        // Since the circle's up axis is world Y, the sine part is added straight to height.
        float right = (float) Math.cos(a) * r;
        float fz = (float) Math.sin(a) * r;
        return new float[]{o[0] + frame[0][0] * right, o[1] + fz, o[2] + frame[0][2] * right};
    }

    /** A textured disc in the circle plane, drawn from both sides. */
    private static void disc(ViewQuads quad, float[] o, float[][] frame, float r, float angle, int argb) {
        // ax is the rotated first edge in the circle plane. b2 is ax turned 90° within the same
        // plane, which gives right × (−sin) + up × cos.
        float right = (float) Math.cos(angle) * r;
        float fz = (float) Math.sin(angle) * r;
        float[] ax = {frame[0][0] * right, fz, frame[0][2] * right};
        float[] b2 = {-frame[0][0] * fz, right, -frame[0][2] * fz};
        // Drawing with b2 and then −b2 reverses the winding, so the disc shows from both faces.
        for (int sx = -1; sx <= 1; sx += 2) {
            quad.plane(o[0], o[1], o[2],
                    ax[0], ax[1], ax[2], b2[0] * sx, b2[1] * sx, b2[2] * sx, argb, 15728880);
        }
    }

    // ------------------------------------------------------------------ the streams and the heart

    /** Streams curving from the sphere's last place out past the circle, growing in over time. */
    private void streams(ArsenalStage s, float seg) {
        float pour = VoidCore.streams(seg);
        // Streams are drawn only while pour is strictly between 0 and 1.
        if (pour <= 0f || pour >= 1f) return;
        float[] o = circleAt(s);
        float[][] frame = circleAxes(s);
        // Every stream starts where the sphere was at 19.8, the moment it collapses.
        float[] gate = at(s, VoidCore.sphere(19.8f));
        // Streams fade as 1 − pour², so they stay bright early and vanish quickly near the end.
        float k = 1f - pour * pour;
        for (var stream : VoidCore.STREAMS) {
            float[] from = onCircle(o, frame, 3.6f * stream.out(), stream.angle());
            // end point beyond the circle, pushed back and outward
            float[] over = {from[0] - frame[2][0] * 9f + (from[0] - o[0]) * 0.6f,
                    from[1] + stream.lift() * 3f + (from[1] - o[1]) * 0.6f,
                    from[2] - frame[2][2] * 9f + (from[2] - o[2]) * 0.6f};
            // quadratic curve through the circle point, revealed from the sphere outward
            float[] prev = gate;
            int total = 10;
            // Segments are revealed at 1.6 × 10 × pour. Pour 0.3 shows 4 of 10, and from pour
            // 0.625 all 10 show.
            int reached = (int) (pour * total * 1.6f);
            for (int j = 1; j <= Math.min(total, reached); j++) {
                float t = j / (float) total;
                float m = 1f - t;
                // A quadratic Bézier with gate and over as its ends and the circle point as its
                // control point. At t = 0.5 it is 0.25 gate + 0.5 from + 0.25 over.
                float[] pt = {m * m * gate[0] + 2 * m * t * from[0] + t * t * over[0],
                        m * m * gate[1] + 2 * m * t * from[1] + t * t * over[1],
                        m * m * gate[2] + 2 * m * t * from[2] + t * t * over[2]};
                s.beam(prev, pt, stream.width() * 2.2f, alpha(VIOLET, 0.4f * k));
                s.beam(prev, pt, stream.width() * 0.6f, alpha(0xFFF4E0FF, 0.9f * k));
                prev = pt;
            }
        }
    }

    /** The glowing heart at the circle's centre and the tool rising out of it. */
    private void heart(ArsenalStage s, float seg) {
        // Heart fade from VoidCore. Nothing is drawn at 0.01 or less.
        float heart = VoidCore.heart(seg);
        if (heart <= 0.01f) return;
        float[] o = circleAt(s);
        float stir = 0.85f + 0.15f * Ease.sin(seg * 12f);
        // Between 20.6 and 22 the glows shrink, the inner one from 1.6 to 0.8 and the outer one
        // from 3.6 to 2.0.
        float open = Ease.seg(seg, 20.6f, 22f);
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], (1.6f - 0.8f * open) * stir, 0f,
                alpha(0xFFFFE8FF, heart));
        s.glow(ShowEffects.SOFT, o[0], o[1], o[2], (3.6f - 1.6f * open) * stir, 0f,
                alpha(VIOLET, 0.6f * heart));
        // the tool grows in and spins above the circle's centre
        float lift = Ease.outBack(Ease.seg(seg, 21.5f, 22.2f), 1.5f);
        // The tool is drawn until 23.1 at 1.3 × its growth, turning 25° per unit of seg on top of
        // the viewer's facing.
        if (lift > 0.01f && seg < 23.1f) {
            s.item(34, s.tool, o[0], o[1], o[2], 1.3f * lift, s.facing() + 25f * seg, 0f,
                    -45f, HeatOverlay.charge(0.5f + 0.3f * stir));
        }
    }
}
