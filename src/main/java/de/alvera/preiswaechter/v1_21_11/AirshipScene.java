package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Airship;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2465;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_765;

/**
 * Stage for the airship show: an overcast dome and drifting clouds, a striped
 * balloon with its gondola and propellers, and a crane that lowers a crate
 * which opens to reveal the tool.
 */
final class AirshipScene implements Summoning {

    /** The cloud puff sprite, painted once in {@link #paint()}. */
    private static final class_2960 CLOUD = class_2960.method_60655("preiswaechter", "airship/cloud");

    // Hull and balloon colours, in 0xAARRGGBB.
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CANVAS = 0xFFE2CFA0;      // cream stripes
    private static final int CANVAS_DARK = 0xFFCDB585; // alternate stripes
    private static final int BRASS = 0xFFD0A04A;       // end caps and bands
    private static final int FIN = 0xFFA8422E;         // tail fins
    private static final int WOOD = 0xFF7A5230;        // propeller blades
    private static final int ROPE = 0xFF3A2C1E;        // rigging
    private static final int GOLD = 0xFFFFD070;        // crate glow

    // Block states for the crate, its lid and lock, the crane arm, its chain and the lanterns.
    private static final class_2680 CRATE = class_2246.field_9975.method_9564();
    private static final class_2680 LID = class_2246.field_10075.method_9564();
    private static final class_2680 LOCK = class_2246.field_27124.method_9564();
    private static final class_2680 ARM = class_2246.field_10244.method_9564();
    private static final class_2680 CHAIN = class_2246.field_23985.method_9564();
    private static final class_2680 LANTERN = class_2246.field_16541.method_9564();

    // The balloon hull is a spheroid in 18 rings along its length and 16
    // segments around; HOOPS are the brass bands along its length.
    private static final int RINGS = 18;
    private static final int AROUND = 16;
    private static final float[] HOOPS = { -6f, -3f, 0f, 3f, 6f };

    private static boolean painted;

    private float dome = 170f;

    @Override
    public float ahead() {
        return 1f;
    }

    @Override
    public float headroom() {
        return 4.0f;
    }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        paint();
        // The overcast dome sits just inside the view distance.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // Ground cells are sampled before the show so ground() can read heights during every
        // frame.
        stage.scanCells(20);
    }

    /** Fades one argb colour by a 0..1 factor. */
    private static int alpha(int colour, float factor) {
        // Mixing a colour with itself leaves its RGB, so only the alpha is scaled by the clamped
        // factor.
        return WorldQuads.mix(colour, colour, 0f, Ease.clamp(factor, 0f, 1f));
    }

    /** Scale one argb colour's RGB by a 0..1 factor for a flat directional shade, alpha kept. */
    private static int shade(int colour, float f) {
        return ShowEffects.color(WorldQuads.channel(colour, 24),
                WorldQuads.channel(colour, 16) * f, WorldQuads.channel(colour, 8) * f,
                WorldQuads.channel(colour, 0) * f);
    }

    // --- stage coordinates ---

    /** A stage point (right, height above the feet, ahead) in camera-relative world space. */
    private static float[] at(ArsenalStage stage, float s, float height, float f) {
        return new float[] {
            (float) (stage.eyeX - stage.camX + stage.rightX * s + stage.aheadX * f),
            (float) (stage.eyeY - stage.camY + height - 1.62),
            (float) (stage.eyeZ - stage.camZ + stage.rightZ * s + stage.aheadZ * f) };
    }

    /** A camera-relative world point carried back into stage axes. */
    private static float[] stageOf(ArsenalStage stage, float[] w) {
        float dx = (float) (w[0] - (stage.eyeX - stage.camX));
        float dz = (float) (w[2] - (stage.eyeZ - stage.camZ));
        // This is the inverse of at(): the horizontal offset is projected back onto right and
        // ahead, and the 1.62 eye height is added back, so stageOf(at(s, h, f)) returns (s, h, f)
        // when right and ahead are unit and square.
        return new float[] { (float) (dx * stage.rightX + dz * stage.rightZ),
                (float) (w[1] - (stage.eyeY - stage.camY) + 1.62), (float) (dx * stage.aheadX + dz * stage.aheadZ) };
    }

    /** Ground height at a stage point, relative to the feet. */
    private static float ground(ArsenalStage stage, float s, float f) {
        return (float) (stage.cellAt(
                stage.eyeX + stage.rightX * s + stage.aheadX * f,
                stage.eyeZ + stage.rightZ * s + stage.aheadZ * f) - (stage.eyeY - 1.62));
    }

    /** A point on the overcast dome: yaw round the horizon, pitch toward the zenith. */
    private static float[] sky(ArsenalStage stage, float yaw, float pitch, float radius) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        float s = (float) (Math.sin(yawRad) * Math.cos(pitchRad)) * radius;
        float f = (float) (Math.cos(yawRad) * Math.cos(pitchRad)) * radius;
        // 1.62 is added so the dome is centred on the eye rather than the feet; pitch 0 lies on
        // the eye's horizon and 90 at the zenith.
        return at(stage, s, 1.62f + (float) Math.sin(pitchRad) * radius, f);
    }

    // --- 3-space helpers for the frame-local airship draw ---

    private static float[] add(float[] a, float[] b, float k) {
        return new float[] { a[0] + b[0] * k, a[1] + b[1] * k, a[2] + b[2] * k };
    }

    private static float[] times(float[] v, float k) {
        return new float[] { v[0] * k, v[1] * k, v[2] * k };
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    private static float[] unit(float[] v) {
        float l = (float) Math.sqrt(dot(v, v));
        // A zero-length vector falls back to straight up rather than dividing by near zero, so a
        // degenerate normal or cross product still gives a usable direction.
        return l < 1e-6f ? new float[] { 0, 1, 0 } : times(v, 1f / l);
    }

    /** The show's one light direction. */
    private static float[] sun(ArsenalStage stage) {
        return unit(new float[] {
            (float) (-0.35 * stage.rightX - 0.45 * stage.aheadX), 0.8f,
            (float) (-0.35 * stage.rightZ - 0.45 * stage.aheadZ) });
    }

    /**
     * The airship's own axes for one frame: {@code [origin, right, up, ahead]}
     * in camera-relative world space, rolled by {@code ship[3]} and pitched by
     * {@code ship[4]} degrees.
     */
    private static float[][] frame(ArsenalStage stage, float[] ship) {
        float[] origin = at(stage, ship[0], ship[1], ship[2]);
        double roll = Math.toRadians(ship[3]);
        double pitch = Math.toRadians(ship[4]);
        float[] R = { (float) stage.rightX, 0, (float) stage.rightZ };
        float[] U = { 0, 1, 0 };
        float[] A = { (float) stage.aheadX, 0, (float) stage.aheadZ };
        float[] right = add(times(R, (float) Math.cos(roll)), U, (float) Math.sin(roll));
        // Roll turns right and up about the ahead axis; for a roll of 90 degrees right becomes
        // world up and up becomes minus right.
        float[] U2 = add(times(R, (float) -Math.sin(roll)), U, (float) Math.cos(roll));
        // Pitch tips up and ahead together.
        float[] up = add(times(U2, (float) Math.cos(pitch)), A, (float) -Math.sin(pitch));
        float[] ahead = add(times(A, (float) Math.cos(pitch)), U2, (float) Math.sin(pitch));
        return new float[][] { origin, right, up, ahead };
    }

    private static float[] point(float[][] f, float right, float up, float ahead) {
        return new float[] { f[0][0] + f[1][0] * right + f[2][0] * up + f[3][0] * ahead,
                f[0][1] + f[1][1] * right + f[2][1] * up + f[3][1] * ahead,
                f[0][2] + f[1][2] * right + f[2][2] * up + f[3][2] * ahead };
    }

    /** A direction through the frame basis (no origin). */
    private static float[] way(float[][] f, float right, float up, float ahead) {
        return new float[] { f[1][0] * right + f[2][0] * up + f[3][0] * ahead,
                f[1][1] * right + f[2][1] * up + f[3][1] * ahead,
                f[1][2] * right + f[2][2] * up + f[3][2] * ahead };
    }

    /**
     * One cube of side {@code edge} centred on the frame point (right, up,
     * ahead), drawing only the faces set in {@code faces}.
     */
    private static void block(ArsenalStage stage, float[][] f, class_2680 state, float right, float up,
                              float ahead, float edge, int faces, float alpha, int packedLight) {
        float half = edge / 2f;
        // The corner is taken at the near end of ahead because the third edge runs along minus
        // ahead, so the cube still spans the centre plus and minus half an edge on every axis.
        float[] o = point(f, right - half, up - half, ahead + half);
        BlockMesh.lay(stage.blocks(), stage.clearBlocks(), BlockMesh.of(state), faces, o[0], o[1], o[2],
                times(f[1], edge), times(f[2], edge), times(f[3], -edge), 0xFFFFFF, alpha, packedLight);
    }

    /** A box laid from a world origin along unit edge axes scaled by its sizes. */
    private static void box(ArsenalStage stage, class_2680 state, float[] origin,
                            float[] ux, float[] uy, float[] uz, float sx, float sy, float sz, float alpha,
                            int packedLight) {
        BlockMesh.lay(stage.blocks(), stage.clearBlocks(), BlockMesh.of(state), 63, origin[0], origin[1], origin[2],
                times(ux, sx), times(uy, sy), times(uz, sz), 0xFFFFFF, alpha, packedLight);
    }

    @Override
    public float[] tool(ArsenalStage stage, float t) {
        float[] ship = Airship.tool(t);
        float[] p = at(stage, ship[0], ground(stage, ship[0], ship[2]) + ship[1], ship[2]);
        return new float[] { p[0], p[1], p[2], ship[3] };
    }

    /** The crane tip in camera-relative world space. */
    private static float[] tip(float[][] f, float t) {
        float[] tip = Airship.craneTip(Airship.swing(t));
        return point(f, tip[0], tip[1], tip[2]);
    }

    /** The crate's stage place and sway: below the hook while hanging, at its rest spot otherwise. */
    private static float[] crateAt(ArsenalStage stage, float[][] f, float t) {
        float rest = 0.6f; // half the crate: its centre above the ground
        if (Airship.hanging(t)) {
            float[] hook = stageOf(stage, tip(f, t));
            // Never below the ground under the hook.
            float y = Math.max(ground(stage, hook[0], hook[2]) + rest, hook[1] - Airship.rope(t) - rest);
            return new float[] { hook[0], y, hook[2], Airship.sway(t) };
        }
        float ground = ground(stage, Airship.CRATE_S, Airship.CRATE_F);
        return new float[] { Airship.CRATE_S, ground + rest, Airship.CRATE_F, 0f };
    }

    @Override
    public void events(ArsenalStage stage, float t, float dt) {
        float q = ArsenalStage.quality();
        float[] ship = Airship.ship(t);
        float[][] f = frame(stage, ship);
        // Smoke from the funnel while the ship is mostly visible.
        float[] funnel = point(f, FUNNEL[0], FUNNEL[1], FUNNEL[2]);
        double fx = funnel[0] + stage.camX;
        double fy = funnel[1] + stage.camY;
        double fz = funnel[2] + stage.camZ;
        // The chance per frame scales with dt and quality, giving about 2.5 puffs a second at
        // quality 1 whatever the frame rate.
        if (ship[5] > 0.5f && stage.random.nextFloat() < dt * 2.5f * q) {
            stage.dust(fx, fy, fz, 1, 0.3f, 0xC8F4F4F4, 0x00E8ECF0);
        }
        // At each beat, a puff from the funnel and from both sides of the gondola.
        for (float beat : new float[] { 9.3f, 10.0f, 22.0f, 22.8f }) {
            if (Summoning.passed(stage, t, beat)) {
                stage.dust(fx, fy, fz, 5, 0.6f, 0xD8F8F8F8, 0x00E8ECF0);
                for (int side = -1; side <= 1; side += 2) {
                    float[] gun = point(f, -4.6f, -5.6f, 1.6f * side);
                    stage.dust(gun[0] + stage.camX, gun[1] + stage.camY, gun[2] + stage.camZ, 3, 0.4f,
                            0xC8F4F4F4, 0x00E8ECF0);
                }
            }
        }
        // Effects around the crate: a puff at 16.0, sparks and a flash at 16.7,
        // rising motes while it glows.
        float[] crate = crateAt(stage, f, t);
        float[] cs = at(stage, crate[0], crate[1], crate[2]);
        double cx = cs[0] + stage.camX;
        double cy = cs[1] + stage.camY;
        double cz = cs[2] + stage.camZ;
        float lift = 0.6f;
        if (Summoning.passed(stage, t, 16.0f)) {
            stage.dust(cx, cy - lift, cz, 4, 0.8f, 0x90B0A890, 0x00807868);
        }
        if (Summoning.passed(stage, t, 16.7f)) {
            stage.sparks(cx, cy + lift, cz, 34, 3.2f, WHITE, GOLD, 0.12f, 1.3f);
            stage.add(4, cx, cy + lift, cz).look(0.6f, 1.2f, 4.0f, 0xF0FFF0C0, 0x00FFC060);
        }
        // About 30 motes a second at quality 1 while the glow is above 0.2.
        if (Airship.glow(t) > 0.2f && stage.random.nextFloat() < dt * 30f * q) {
            ArsenalStage.Bit m = stage.add(9, cx + stage.spread(0.4f), cy + lift, cz + stage.spread(0.4f));
            m.vy = 1.5f + stage.random.nextFloat();
            m.look(1.1f, 0.3f, 0.08f, WHITE, 0x00FFD060);
        }
        // A dust puff and sparks at 24.1.
        if (Summoning.passed(stage, t, 24.1f)) {
            stage.dust(cx, cy - lift, cz, 4, 0.6f, 0xB0E8E4D8, 0x00C8C0B0);
            stage.sparks(cx, cy, cz, 16, 2.5f, WHITE, GOLD, 0.1f, 0.6f);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float t) {
        overcast(stage, t);
        clouds(stage, t);
        float[] ship = Airship.ship(t);
        if (ship[5] > 0.01f) {
            float[][] f = frame(stage, ship);
            balloon(stage, f, ship[5]);
            gondola(stage, f, ship[5], t);
            propellers(stage, f, ship);
            crane(stage, f, t, ship[5]);
        }
        toolUp(stage, t);
    }

    // ---------- the overcast ----------

    /** The grey dome, banded by height and faded in with the overcast. */
    private void overcast(ArsenalStage stage, float t) {
        float a = Airship.overcast(t);
        if (a <= 0.01f) return;
        ViewQuads vq = stage.backdrop(ShowEffects.FLAT);
        int segs = 24;
        int rows = 6;
        float radius = dome;
        for (int r = 0; r < rows; r++) {
            // Six rows span pitch -8 to 90, each 98 / 6 = 16.3 degrees; the first row dips just
            // below the horizon so the dome has no gap at its rim.
            float p0 = -8f + 98f * r / rows;
            float p1 = -8f + 98f * (r + 1) / rows;
            int c0 = greyColour(p0, a);
            int c1 = greyColour(p1, a);
            for (int c = 0; c < segs; c++) {
                float[] q0 = sky(stage, 360f * c / segs, p0, radius);
                float[] q1 = sky(stage, 360f * (c + 1) / segs, p0, radius);
                float[] q2 = sky(stage, 360f * (c + 1) / segs, p1, radius);
                float[] q3 = sky(stage, 360f * c / segs, p1, radius);
                vq.corners(q0[0], q0[1], q0[2], q1[0], q1[1], q1[2], q2[0], q2[1], q2[2],
                        q3[0], q3[1], q3[2], c0, c0, c1, c1, 15728880);
            }
        }
    }

    /** The overcast grey by height, thin and bright at the rim. */
    private static int greyColour(float p, float a) {
        // k runs 0 at the horizon to 1 at pitch 70 and above; the alpha rises from 0.35 to 0.60 of
        // the fade and the grey darkens toward the top.
        float k = Ease.clamp(p / 70f, 0f, 1f);
        return ShowEffects.color(a * Ease.mix(0.35f, 0.60f, k), Ease.mix(0.66f, 0.52f, k),
                Ease.mix(0.70f, 0.57f, k), Ease.mix(0.76f, 0.66f, k));
    }

    // ---------- the puffy clouds ----------

    /** Three overlapping billboard discs per cloud, the top one brighter. */
    private void clouds(ArsenalStage stage, float t) {
        ViewQuads vq = stage.shaded(CLOUD);
        // Disc layout per puff: x/y offsets and size factor relative to the radius.
        float[][] discs = { { -0.45f, -0.08f, 0.72f }, { 0.42f, -0.02f, 0.68f }, { 0, 0.20f, 0.85f } };
        for (int i = 0; i < Airship.CLOUDS.length; i++) {
            float[] c = Airship.cloud(i, t);
            // Clouds that have faded out are skipped entirely.
            if (c[4] <= 0.01f) continue;
            for (int d = 0; d < discs.length; d++) {
                float[] disc = discs[d];
                float[] centre = at(stage, c[0] + disc[0] * c[3], c[1] + disc[1] * c[3], c[2]);
                int tint = d == 2 ? 0xFFF4F6FA : 0xFFD6DCE4; // the top disc catches the sun
                WorldQuads.billboard(vq, centre[0], centre[1], centre[2], disc[2] * c[3],
                        0.3f * d + i, stage.right, stage.up, alpha(tint, 0.92f * c[4]));
            }
        }
    }

    // ---------- the balloon ----------

    /** The striped hull along the frame's right axis, lit by the show sun. */
    private void balloon(ArsenalStage stage, float[][] f, float a) {
        ViewQuads vq = stage.shaded(ShowEffects.FLAT);
        float[] sun = sun(stage);
        float len = 8.5f;
        float rad = 3.4f;

        float[][][] pos = new float[RINGS + 1][AROUND + 1][];
        float[][] lit = new float[RINGS + 1][AROUND + 1];
        for (int i = 0; i <= RINGS; i++) {
            // Theta runs 0..pi along the length, so the ends sit at plus and minus len with a zero
            // ring radius and the widest ring, rad, at the middle.
            double theta = Math.PI * i / RINGS;
            float x = len * (float) Math.cos(theta);
            float ring = rad * (float) Math.sin(theta);
            for (int j = 0; j <= AROUND; j++) {
                double phi = 2 * Math.PI * j / AROUND;
                float y = ring * (float) Math.cos(phi);
                float z = ring * (float) Math.sin(phi);
                pos[i][j] = point(f, x, y, z);
                // Ellipsoid normal against the sun.
                float[] n = unit(way(f, (float) Math.cos(theta) / len, (float) (Math.sin(theta) * Math.cos(phi)) / rad,
                        (float) (Math.sin(theta) * Math.sin(phi)) / rad));
                // Faces turned away from the sun still keep 0.42 brightness, so the shadow side
                // never goes black.
                lit[i][j] = 0.42f + 0.58f * Math.max(0, dot(n, sun));
            }
        }

        // Alternating stripes across the belly, brass caps at the ends.
        for (int i = 0; i < RINGS; i++) {
            for (int j = 0; j < AROUND; j++) {
                float[] a0 = pos[i][j];
                float[] a1 = pos[i + 1][j];
                float[] b0 = pos[i + 1][j + 1];
                float[] b1 = pos[i][j + 1];
                // The first two and last two rings are brass caps; between them the stripes
                // alternate by segment.
                int base = i < 2 || i > RINGS - 3 ? BRASS : (j % 2 == 0 ? CANVAS : CANVAS_DARK);
                vq.corners(a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], b0[0], b0[1], b0[2], b1[0], b1[1], b1[2],
                        alpha(shade(base, lit[i][j]), a), alpha(shade(base, lit[i + 1][j]), a),
                        alpha(shade(base, lit[i + 1][j + 1]), a), alpha(shade(base, lit[i][j + 1]), a), 15728880);
            }
        }

        // Brass bands around the hull.
        for (float band : HOOPS) {
            // The band radius follows the hull's profile at that length; 1.03 lifts it slightly
            // off the canvas so it does not fight with the hull surface. All HOOPS values must
            // stay within plus and minus len.
            float y = rad * (float) Math.sqrt(1 - band * band / (len * len)) * 1.03f;
            for (int j = 0; j < AROUND; j++) {
                double p0 = 2 * Math.PI * j / AROUND;
                double p1 = 2 * Math.PI * (j + 1) / AROUND;
                float hue = 0.45f + 0.60f * Math.max(0, dot(unit(way(f, 0, (float) Math.cos((p0 + p1) / 2), (float) Math.sin((p0 + p1) / 2))), sun));
                int colour = alpha(shade(BRASS, hue), a);
                float[] q0 = point(f, band - 0.18f, y * (float) Math.cos(p0), y * (float) Math.sin(p0));
                float[] q1 = point(f, band + 0.18f, y * (float) Math.cos(p0), y * (float) Math.sin(p0));
                float[] q2 = point(f, band + 0.18f, y * (float) Math.cos(p1), y * (float) Math.sin(p1));
                float[] q3 = point(f, band - 0.18f, y * (float) Math.cos(p1), y * (float) Math.sin(p1));
                vq.corners(q0[0], q0[1], q0[2], q1[0], q1[1], q1[2], q2[0], q2[1], q2[2], q3[0], q3[1], q3[2],
                        colour, colour, colour, colour, 15728880);
            }
        }

        // A bright brass strip along the top of the hull.
        int gold = alpha(shade(BRASS, 0.95f), a);
        // The first and last rings are left out because the hull narrows to a point there.
        for (int i = 1; i < RINGS - 1; i++) {
            double t0 = Math.PI * i / RINGS;
            double t1 = Math.PI * (i + 1) / RINGS;
            float x0 = len * (float) Math.cos(t0);
            float x1 = len * (float) Math.cos(t1);
            float r0 = rad * (float) Math.sin(t0) * 1.03f;
            float r1 = rad * (float) Math.sin(t1) * 1.03f;
            float[] q0 = point(f, x0, r0, -0.2f);
            float[] q1 = point(f, x1, r1, -0.2f);
            float[] q2 = point(f, x1, r1, 0.2f);
            float[] q3 = point(f, x0, r0, 0.2f);
            vq.corners(q0[0], q0[1], q0[2], q1[0], q1[1], q1[2], q2[0], q2[1], q2[2], q3[0], q3[1], q3[2],
                    gold, gold, gold, gold, 15728880);
        }

        // Rear stabilisers: four fins in a cross at the tail.
        for (int k = 0; k < 4; k++) {
            double p = Math.PI / 2 * k;
            float yc = (float) Math.cos(p);
            float ys = (float) Math.sin(p);
            // These constants are squared radius fractions, so root and tip sit on the hull
            // surface at about 0.73 rad and 0.24 rad.
            float root = rad * (float) Math.sqrt(0.5375999808311462);
            float tip = rad * (float) Math.sqrt(0.05909997224807739);
            float[] q0 = point(f, -0.68f * len, root * yc, root * ys);
            float[] q1 = point(f, -0.97f * len, tip * yc, tip * ys);
            float[] q2 = point(f, -1.06f * len, 4f * yc, 4f * ys);
            float[] q3 = point(f, -0.78f * len, 4.4f * yc, 4.4f * ys);
            // Fins are two-sided, so the absolute dot product lights both faces the same.
            float hue = 0.55f + 0.45f * Math.abs(dot(unit(cross(way(f, 1, 0, 0), way(f, 0, yc, ys))), sun));
            int colour = alpha(shade(FIN, hue), a);
            vq.corners(q0[0], q0[1], q0[2], q1[0], q1[1], q1[2], q2[0], q2[1], q2[2], q3[0], q3[1], q3[2],
                    colour, colour, colour, colour, 15728880);
        }
    }

    // ---------- the gondola ----------

    /**
     * The gondola's blocks, built once in the static block below, each as
     * {along -4..4, up -1..2, across -1..1, kind, mask of exposed faces}.
     */
    private static final List<int[]> GONDOLA = new ArrayList<>();
    /** Block states by the kind index used in {@link #GONDOLA}. */
    private static final class_2680[] KINDS = {
        /* 0 */ class_2246.field_10075.method_9564(),
        /* 1 */ class_2246.field_9975.method_9564(),
        /* 2 */ class_2246.field_27124.method_9564(),
        /* 3 */ class_2246.field_10244.method_9564().method_11657(class_2465.field_11459, class_2350.class_2351.field_11048),
        /* 4 */ class_2246.field_47057.method_9564(),
        /* 5 */ class_2246.field_47064.method_9564(),
        /* 6 */ class_2246.field_10244.method_9564() };
    private static final int[][] LANTERNS = { { -4, 2, -1 }, { 4, 2, -1 }, { -4, 2, 1 }, { 4, 2, 1 } };
    /** The funnel's mouth in the ship's frame, where the smoke rises. */
    private static final float[] FUNNEL = { -3f, -4.1f, 0f };

    /** Fills the gondola grid and keeps, per block, only the faces not covered by a neighbour. */
    static {
        // The grid spans along -4..4, up -1..2 and across -1..1, stored at index+4, +1 and +1; -1
        // marks an empty cell, any other value is a kind index into KINDS.
        int[][][] g = new int[9][4][3];
        for (int[][] layer : g)
            for (int[] row : layer)
                java.util.Arrays.fill(row, -1);
        for (int s = -3; s <= 3; s++)
            g[s + 4][0][1] = 3; // the keel
        for (int s = -4; s <= 4; s++)
            for (int z = -1; z <= 1; z++) {
                g[s + 4][1][z + 1] = 0; // the deck
                if (Math.abs(s) == 4 || Math.abs(z) == 1)
                    g[s + 4][2][z + 1] = Math.abs(s) == 4 && Math.abs(z) == 1 ? 2 : 1; // cabin walls
            }
        g[1][2][1] = 4;
        g[1][3][1] = 5;
        g[5][3][0] = 6;
        for (int s = 0; s < 9; s++)
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 3; z++) {
                    if (g[s][y][z] < 0)
                        continue;
                    int faces = 0;
                    // The order of these six neighbour offsets fixes the face bit order of the
                    // mask: bit 0 below, 1 above, 2 across+, 3 across-, 4 along-, 5 along+. A
                    // value of 63 sets all six faces.
                    int[][] d = { { 0, -1, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }, { -1, 0, 0 }, { 1, 0, 0 } };
                    for (int i = 0; i < 6; i++) {
                        int ns = s + d[i][0];
                        int ny = y + d[i][1];
                        int nz = z + d[i][2];
                        // A face counts as exposed when its neighbour lies outside the grid or is
                        // empty, so outer faces of the grid are always drawn and faces shared by
                        // two blocks never are.
                        if (!(ns >= 0 && ny >= 0 && nz >= 0 && ns < 9 && ny < 4 && nz < 3 && g[ns][ny][nz] >= 0))
                            faces |= 1 << i;
                    }
                    // Each entry is moved back from grid indices to signed frame offsets, so the
                    // deck centre at index (4, 1, 1) becomes (0, 0, 0).
                    GONDOLA.add(new int[] { s - 4, y - 1, z - 1, g[s][y][z], faces });
                }
    }

    /** The gondola blocks, its lanterns and its rigging below the hull. */
    private void gondola(ArsenalStage stage, float[][] f, float a, float t) {
        // Packed block and sky light, 12 and 15, for the gondola blocks.
        int light = class_765.method_23687(12, 15);
        // X0 drops the gondola below the hull along the frame's up axis.
        float X0 = -6.6f;
        for (int[] c : GONDOLA)
            block(stage, f, KINDS[c[3]], c[0], X0 + c[1], c[2], 1f, c[4], a, light);

        // Lanterns at the top corners, throwing flickering yellow pools.
        for (int[] l : LANTERNS) {
            block(stage, f, LANTERN, l[0], X0 + l[1], l[2], 1f, 63, a, class_765.method_23687(15, 15));
            float[] lp = point(f, l[0], X0 + l[1] - 0.15f, l[2]);
            float flick = 0.85f + 0.15f * Ease.sin(t * 9f + l[0] + l[2]);
            stage.light(lp[0], lp[1], lp[2], 1.1f, alpha(0xFFFFC870, 0.55f * a * flick));
        }

        ViewQuads vq = stage.shaded(ShowEffects.FLAT);
        float len = 8.5f;
        float rad = 3.4f;
        // Rigging ropes from the gondola up to the underside of the balloon.
        for (float rx : new float[] { -3.5f, 0f, 3.5f }) {
            for (int side = -1; side <= 1; side += 2) {
                float x = rx * 1.15f;
                // The rope's upper end is placed at the hull radius at that length; rx is pushed
                // out by 1.15 so ropes splay outward.
                float y = rad * (float) Math.sqrt(Math.max(0, 1 - x * x / (len * len)));
                // Solving y² = z² + 1.5² finds the underside height where the ropes at across ±1.5
                // meet the hull; max(0, ...) keeps the root real where the hull is narrower than
                // 1.5.
                float z = -(float) Math.sqrt(Math.max(0, y * y - 2.25f));
                float[] a0 = point(f, rx, X0 + 1.5f, 1.5f * side);
                float[] a1 = point(f, x, z, 1.5f * side);
                WorldQuads.ribbon(vq, a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], 0.045f, alpha(ROPE, a));
            }
        }

        // Struts out to the side propellers.
        for (int side = -1; side <= 1; side += 2) {
            float[] a0 = point(f, -2.5f, X0 + 0.6f, 1.5f * side);
            float[] a1 = point(f, -2.5f, X0 + 0.9f, 3f * side);
            WorldQuads.ribbon(vq, a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], 0.09f, alpha(0xFF5A4030, a));
        }

    }

    // ---------- the props ----------

    /** The tail propeller and the two side propellers, the side ones counter-rotating faster. */
    private void propellers(ArsenalStage stage, float[][] f, float[] ship) {
        float spin = ship[6];
        float X0 = -6.6f;
        propeller(stage, f, -9.4f, 0, 0, 2.0f, spin, ship[5]);
        // The two side props turn opposite ways from each other at 1.3 times the tail prop's rate.
        propeller(stage, f, -2.5f, X0 + 0.9f, 3.0f, 1.0f, -spin * 1.3f, ship[5]);
        propeller(stage, f, -2.5f, X0 + 0.9f, -3.0f, 1.0f, spin * 1.3f, ship[5]);
    }

    /** One prop at a shaft point (right, up, ahead) of length r: four tapered blades turned by ang degrees. */
    private void propeller(ArsenalStage stage, float[][] f, float sh, float su, float sa, float r, float ang, float a) {
        ViewQuads vq = stage.shaded(ShowEffects.FLAT);
        float[] sun = sun(stage);
        float[] shaft = way(f, 1, 0, 0); // the prop axis along the frame right
        for (int i = 0; i < 4; i++) {
            double rad = Math.toRadians(ang + 90 * i);
            float cs = (float) Math.cos(rad);
            float sn = (float) Math.sin(rad);
            float[] blade = way(f, 0, cs, sn);
            float[] chord = way(f, 0, -sn, cs);
            // The blade chord is tilted partly onto the shaft so each blade has a visible pitch.
            float[] thick = add(times(chord, 0.82f), shaft, 0.57f); // the chord tilted toward the shaft
            float[] c = point(f, sh, su, sa);
            float[] a0 = add(c, blade, r * 0.20f);
            float[] a1 = add(c, blade, r * 1.0f);
            float[] b0 = add(a0, thick, -r * 0.11f);
            float[] b1 = add(a1, thick, -r * 0.24f);
            float[] b2 = add(a1, thick, r * 0.24f);
            float[] b3 = add(a0, thick, r * 0.11f);
            float hue = 0.5f + 0.5f * Math.abs(dot(unit(cross(blade, thick)), sun));
            int colour = alpha(shade(WOOD, hue), a);
            vq.corners(b0[0], b0[1], b0[2], b1[0], b1[1], b1[2], b2[0], b2[1], b2[2], b3[0], b3[1], b3[2],
                    colour, colour, colour, colour, 15728880);
        }
        // The hub block.
        float[] c = point(f, sh, su, sa);
        float hs = 0.3f * r;
        // The origin is moved back half a hub in each axis so the cube sits centred on the shaft
        // point.
        float[] o = add(add(add(c, way(f, 1, 0, 0), -hs / 2), way(f, 0, 1, 0), -hs / 2), way(f, 0, 0, -1), -hs / 2);
        box(stage, LOCK, o, way(f, 1, 0, 0), way(f, 0, 1, 0), way(f, 0, 0, -1), hs, hs, hs, a, class_765.method_23687(12, 15));
    }

    // ---------- the crane and crate ----------

    /** The crane arm, its chain and rope, and the crate with its lock, lid and glow. */
    private void crane(ArsenalStage stage, float[][] f, float t, float a) {
        int light = class_765.method_23687(12, 15);
        Airship.swing(t);
        float[] pivot = point(f, Airship.CRANE_PIVOT[0], Airship.CRANE_PIVOT[1], Airship.CRANE_PIVOT[2]);
        float[] tip = tip(f, t);
        // The arm: four blocks from the pivot toward the tip, squared to the ship's up axis.
        float[] arm = unit(new float[] { tip[0] - pivot[0], tip[1] - pivot[1], tip[2] - pivot[2] });
        float[] shipUp = f[2];
        // Side and up are rebuilt square to the arm so the arm boxes stay rectangular; an arm
        // parallel to the ship's up would make side degenerate and unit() falls back to straight
        // up.
        float[] side = unit(cross(arm, shipUp));
        float[] up = cross(side, arm);
        float block = 0.36f;
        for (int i = 0; i < 4; i++) {
            // Each of four 1.15-long blocks is centred at 4.6 * (i + 0.5) / 4 along the arm, so
            // together they cover 4.6 from the pivot; -0.575 is half a block, moving the origin to
            // its start.
            float[] o = add(add(add(add(pivot, arm, 4.6f * (i + 0.5f) / 4f), arm, -0.575f), up, -block / 2), side, -block / 2);
            box(stage, ARM, o, arm, up, side, 1.15f, block, block, a, light);
        }
        // A chain block at the tip.
        float[] ch = add(add(add(add(tip, shipUp, -0.35f), f[1], -0.3f), shipUp, -0.3f), f[3], 0.3f);
        box(stage, CHAIN, ch, f[1], shipUp, times(f[3], -1f), 0.6f, 0.6f, 0.6f, a, light);
        // Where the rope leaves the tip.
        float[] hook = add(tip, shipUp, -0.65f);

        float crate = Airship.crate(t);
        float[] cP = crateAt(stage, f, t);
        float rest = 0.6f;
        float[] hangAt = at(stage, cP[0], cP[1] + rest, cP[2]); // the top of the crate
        float[] tipL = stageOf(stage, hook);
        float lowered = tipL[1] - Airship.rope(t);
        // With no crate, -1e9 puts no floor under the rope end.
        float lit = crate > 0.01f ? cP[1] + rest : -1e9f; // a loaded hook never dips below its crate
        // Before 20.2 the rope ends on the crate; afterwards it hangs from the
        // tip, never below the crate's top.
        float[] ropeTo = crate > 0.01f && t < 20.2f ? hangAt
                : at(stage, tipL[0], Math.max(lowered, lit), tipL[2]);
        WorldQuads.ribbon(stage.shaded(ShowEffects.FLAT), hook[0], hook[1], hook[2], ropeTo[0], ropeTo[1], ropeTo[2], 0.05f, alpha(ROPE, a));

        // The rope is still drawn without a crate; only the crate parts are skipped.
        if (crate <= 0.01f) return;
        // The crate, tilted by its sway.
        double yaw = Math.toRadians(cP[3]);
        float[] R = { (float) stage.rightX, 0, (float) stage.rightZ };
        float[] U = { 0, 1, 0 };
        float[] A = { (float) stage.aheadX, 0, (float) stage.aheadZ };
        float[] ur = add(times(R, (float) Math.cos(yaw)), U, (float) Math.sin(yaw));
        float[] uu = add(times(U, (float) Math.cos(yaw)), R, (float) -Math.sin(yaw));
        float[] ua = times(A, -1f);
        // The crate grows with Airship.crate, so at 0.5 it is 0.6 on a side.
        float s = 1.2f * crate;
        float[] cB = at(stage, cP[0], cP[1], cP[2]);
        float[] o = add(add(add(cB, ur, -s / 2), uu, -s / 2), ua, -s / 2);
        box(stage, CRATE, o, ur, uu, ua, s, s, s, 1f, light);
        float kh = 0.24f * crate;
        float[] ko = add(add(add(cB, ur, -kh / 2), uu, s / 2 - kh * 1.2f), ua, s / 2 - kh / 2 + 0.04f);
        box(stage, LOCK, ko, ur, uu, ua, kh, kh, kh, 1f, light);
        // The lid, opened by Airship.lid degrees.
        double op = Math.toRadians(Airship.lid(t));
        float pw = s * 1.08f; // the lid overhangs the crate
        float pd = 0.16f * crate;
        // The lid hinges about the crate's rear top edge, turning from lying flat toward ahead as
        // the angle grows.
        float[] px = add(times(uu, (float) Math.cos(op)), A, (float) Math.sin(op));
        float[] pz = add(times(ua, (float) Math.cos(op)), uu, (float) Math.sin(op));
        float[] po = add(add(add(cB, uu, s / 2), A, pw / 2), ur, -pw / 2);
        box(stage, LID, po, ur, px, pz, pw, pd, pw, 1f, light);
        // Glow and a light beam rising from the crate.
        float glow = Airship.glow(t);
        if (glow > 0.01f) {
            float[] g0 = at(stage, cP[0], cP[1] + rest + 0.1f, cP[2]);
            float[] g1 = at(stage, cP[0], cP[1] + rest + 4f, cP[2]);
            stage.light(g0[0], g0[1], g0[2], 2.6f, alpha(GOLD, 0.6f * glow));
            stage.light(g0[0], g0[1], g0[2], 1.0f, alpha(WHITE, 0.7f * glow));
            stage.beam(g0, g1, 0.9f, alpha(GOLD, 0.28f * glow));
            stage.beam(g0, g1, 0.3f, alpha(WHITE, 0.4f * glow));
        }
    }

    /** The tool item above the ground, with a soft light, scaled in by Airship.tool. */
    private void toolUp(ArsenalStage stage, float t) {
        float[] ship = Airship.tool(t);
        // Nothing is drawn until the tool has scaled in past 0.01.
        if (ship[4] <= 0.01f) return;
        float[] p = at(stage, ship[0], ground(stage, ship[0], ship[2]) + ship[1], ship[2]);
        float size = ship[3] * ship[4];
        stage.light(p[0], p[1], p[2], size * 0.7f, alpha(0xFFFFE8B0, 0.45f * ship[4]));
        stage.item(41, stage.tool, p[0], p[1], p[2], size, stage.facing() + 180f + ship[5], 18f, 0f,
                ArsenalGlow.overlay(stage.material, 0.4f));
    }

    // ---------- the cloud paint ----------

    /** Paint the puff sprite once: a soft lobed cumulus, alpha from the shape, near-white tint darker toward the base. */
    private static void paint() {
        // The flag is static, so the sprite is painted and registered only once per run, not per
        // show.
        if (painted) return;
        painted = true;
        int n = 64;
        class_1043 tex = new class_1043(() -> "ChronoKit " + CLOUD.method_12832(), n, n, false);
        class_1011 img = tex.method_4525();
        float[][] lobes = {
            { -0.45f, -0.15f, 0.42f }, { 0.05f, 0.05f, 0.55f }, { 0.50f, -0.12f, 0.40f },
            { -0.15f, 0.30f, 0.38f }, { 0.30f, 0.28f, 0.33f } };
        for (int py = 0; py < n; py++) {
            for (int px = 0; px < n; px++) {
                // Pixel centres map to -1..1; sy is flipped so positive is up in the image.
                float sx = ((px + 0.5f) / n) * 2f - 1f;
                float sy = 1f - ((py + 0.5f) / n) * 2f; // up is up
                float lobe = 0f;
                for (float[] l : lobes) {
                    float dd = (float) Math.hypot(sx - l[0], sy - l[1]);
                    // Each lobe is a cone falling from 1 at its centre to 0 at its radius, and the
                    // highest cone wins.
                    lobe = Math.max(lobe, 1f - dd / l[2]);
                }
                // Alpha drops to zero below sy -0.45, over 0.2, giving the cloud a flat base.
                float alpha = Ease.clamp((sy + 0.45f) / 0.2f, 0f, 1f); // flat base
                lobe = Ease.clamp(lobe * 2.2f, 0f, 1f) * alpha;
                float shade = 0.78f + 0.22f * Ease.clamp((sy + 0.4f) / 1.1f, 0f, 1f);
                // The word is packed with alpha in the top byte and the blue channel slightly
                // brighter than red and green.
                int c = (Math.round(lobe * 255f) << 24)
                        | (Math.round(shade * 255f) << 16)
                        | (Math.round(shade * 255f) << 8)
                        | Math.round(Math.min(1f, shade * 1.03f) * 255f);
                img.method_61941(px, py, c);
            }
        }
        // The image is uploaded before the texture is registered under CLOUD.
        tex.method_4524();
        class_310.method_1551().method_1531().method_4616(CLOUD, tex);
    }
}
