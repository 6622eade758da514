package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.dev.Dev;
import de.alvera.preiswaechter.draw.Lightning;
import de.alvera.preiswaechter.draw.arsenal.Arsenal;
import de.alvera.preiswaechter.draw.arsenal.ToolMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The stage in front of the player: its world-space frame, the per-frame
 * render batches and the particle system that lives in it.
 */
final class ArsenalStage {

    /** Horizontal distance from the stage centre at which the player counts as gone. */
    static final double TOO_FAR = 40;

    final Random random = new Random();
    final List<Bit> bits = new ArrayList<>();

    // The stage — set once by at().
    class_638 level;
    double eyeX;
    double eyeY;
    double eyeZ;
    double aheadX;
    double aheadZ;
    double rightX;
    double rightZ;
    double midX;
    double midY;
    double midZ;
    class_2680 ground = class_2246.field_10566.method_9564();
    float size = 1f;
    class_1799 tool = class_1799.field_8037;
    ToolMaterial material = ToolMaterial.PLAIN;
    boolean enchanted;

    // Current frame, refreshed before render.
    double camX;
    double camY;
    double camZ;
    Vector3f right = new Vector3f(1, 0, 0);
    Vector3f up = new Vector3f(0, 1, 0);
    Quaternionf orientation = new Quaternionf();
    class_4587 pose;
    class_11659 collector;
    Matrix4f undo;

    Map<class_1921, ViewQuads> batches = new LinkedHashMap<>();
    /** A second set of batches, submitted in its own order group between the solid and the other batches. */
    Map<class_1921, ViewQuads> backdrop = new LinkedHashMap<>();
    private final Set<class_1921> solids = new HashSet<>();
    float lastSec = -1;

    private final Map<Integer, class_10444> itemStates = new HashMap<>();

    /**
     * Sets the stage up in front of the player — or returns {@code null} when
     * there is no player or world.
     */
    static ArsenalStage at(float reach, float height) {
        var client = class_310.method_1551();
        var player = client.field_1724;
        var world = client.field_1687;
        if (player == null || world == null) return null;
        var stage = new ArsenalStage();
        stage.level = world;
        var eye = player.method_33571();
        double yaw = Math.toRadians(player.method_36454());
        stage.aheadX = -Math.sin(yaw);
        stage.aheadZ = Math.cos(yaw);
        // Right is ahead turned a quarter turn in the XZ plane, as (-aheadZ, aheadX). At yaw 0
        // ahead is (0, 1) and right is (-1, 0). Every stage-local position in x(), z() and axes()
        // depends on this pairing.
        stage.rightX = -stage.aheadZ;
        stage.rightZ = stage.aheadX;
        stage.eyeX = eye.field_1352;
        stage.eyeY = eye.field_1351;
        stage.eyeZ = eye.field_1350;
        // Ray two blocks past the reach: a block in the way pulls the stage
        // in front of it.
        double far = reach;
        var ray = world.method_17742(new class_3959(eye,
                eye.method_1031(stage.aheadX * (reach + 2), 0, stage.aheadZ * (reach + 2)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        if (ray.method_17783() == class_239.class_240.field_1332)
            far = Math.max(2.2, Math.min(reach, ray.method_17784().method_1022(eye) - 2.2));
        if (Dev.enabled())
            PreiswaechterAddon.get().logger().info("[Arsenal] B\u00fchne "
                    + String.format("%.1f", far) + " Bl\u00f6cke voraus (Treffer: "
                    + ray.method_17783() + " " + ray.method_17777() + ")");
        stage.midX = eye.field_1352 + stage.aheadX * far;
        stage.midZ = eye.field_1350 + stage.aheadZ * far;
        stage.midY = stage.groundAt(world, stage.midX, stage.midZ);
        // This must come right after the groundAt call, because scanned holds whatever the most
        // recent scan found.
        stage.ground = stage.scanned;
        // A low ceiling shrinks the stage instead of burying it.
        var head = new class_243(stage.midX, stage.midY + 0.3, stage.midZ);
        var headRay = world.method_17742(new class_3959(head,
                head.method_1031(0, height, 0), class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        double ceiling = headRay.method_17783() == class_239.class_240.field_1332
                ? headRay.method_17784().field_1351 - stage.midY : height;
        // Each factor is clamped on its own, so the stage never shrinks below 0.55 × 0.6 = 0.33.
        // For example, ceiling 2, height 4 and far 2.8, reach 8 give max(0.55, 0.5) × max(0.6,
        // 0.35) = 0.55 × 0.6 = 0.33.
        stage.size = (float) Math.max(0.55, Math.min(1,
                ceiling / height)) * (float) Math.max(0.6, Math.min(1, far / reach));
        stage.tool = player.method_6047().method_7972();
        stage.material = Arsenal.material();
        stage.enchanted = Arsenal.enchanted();
        return stage;
    }

    private class_2680 scanned = class_2246.field_10566.method_9564();

    /**
     * The top of the first block with a collision shape in a world column,
     * scanning down from four blocks above eye height over fifteen blocks and
     * skipping blocks of the excluded tag. The found block is remembered for
     * {@link #lastScanned}.
     */
    double groundAt(class_638 world, double x, double z) {
        var pos = new class_2338.class_2339();
        int top = (int) Math.floor(eyeY) + 4;
        // This scans fifteen rows, from top down to top - 14 inclusive.
        for (int y = top; y >= top - 14; y--) {
            pos.method_10102(Math.floor(x), y, Math.floor(z));
            var state = world.method_8320(pos);
            // Blocks of this tag are passed through as if empty, so the scan reaches the block
            // below them.
            if (state.method_26164(class_3481.field_15503)) continue;
            var shape = state.method_26220(world, pos);
            if (shape.method_1110()) continue;
            scanned = state;
            // The result is the row plus the shape's top. A half-height shape in row 64 gives
            // 64.5.
            return y + shape.method_1105(class_2350.class_2351.field_11052);
        }
        scanned = class_2246.field_10566.method_9564();
        return eyeY - 1.62; // nothing found: feet level below the eye
    }

    /**
     * The ground under a stage-local point (side, forward), scanned on the
     * spot; the stage height when there is no world.
     */
    double groundAt(float x, float z) {
        var world = class_310.method_1551().field_1687;
        return world == null ? midY : groundAt(world, x(x, z), z(x, z));
    }

    /** The block the last scan found. */
    class_2680 lastScanned() {
        return scanned;
    }

    /**
     * A point transformed by the current pose, and mapped back through
     * {@link #undo} when that is set.
     */
    Vector3f at(float x, float y, float z) {
        Vector3f local = pose.method_23760().method_23761()
                .transformPosition(x, y, z, new Vector3f());
        return undo == null ? local : undo.transformPosition(local);
    }

    float[] back(float[] b) {
        if (undo == null) return b;
        // Only the two corners are mapped. Min and max are re-taken because the mapping can swap
        // which corner is smaller on an axis.
        Vector3f p = undo.transformPosition(b[0], b[1], b[2], new Vector3f());
        Vector3f q = undo.transformPosition(b[3], b[4], b[5], new Vector3f());
        return new float[] {
                Math.min(p.x, q.x), Math.min(p.y, q.y), Math.min(p.z, q.z),
                Math.max(p.x, q.x), Math.max(p.y, q.y), Math.max(p.z, q.z)};
    }

    /** Resets the render batches for a new frame around the camera. */
    void frame(class_4587 pose, class_11659 collector, class_243 cam, Quaternionf orientation) {
        this.pose = pose;
        this.collector = collector;
        this.camX = cam.field_1352;
        this.camY = cam.field_1351;
        this.camZ = cam.field_1350;
        this.orientation = orientation;
        this.right = orientation.transform(new Vector3f(1, 0, 0));
        this.up = orientation.transform(new Vector3f(0, 1, 0));
        // The batch maps are replaced every frame, so a ViewQuads handed out earlier must not be
        // reused after the next frame() call.
        this.batches = new LinkedHashMap<>();
        this.backdrop = new LinkedHashMap<>();
    }

    /**
     * Submits the batched quads with a copy of the current pose matrix:
     * solid batches in order group 0, the other batches in group 2 and the
     * backdrop in group 1.
     */
    void flush() {
        var snapshot = new class_4587();
        // The matrix is copied, not referenced, because the batches are drawn later through the
        // submitted callbacks. Later push, translate and pop calls on pose therefore cannot move
        // them.
        snapshot.method_23760().method_23761().set(pose.method_23760().method_23761());
        for (var batch : batches.entrySet())
            if (!batch.getValue().isEmpty())
                collector.method_73529(solids.contains(batch.getKey()) ? 0 : 2)
                        .method_73483(snapshot, batch.getKey(), batch.getValue()::draw);
        for (var batch : backdrop.entrySet())
            if (!batch.getValue().isEmpty())
                collector.method_73529(1).method_73483(snapshot, batch.getKey(),
                        batch.getValue()::draw);
    }

    /** Whether the player is gone or has walked more than {@link #TOO_FAR} from the stage centre. */
    boolean tooFar() {
        var player = class_310.method_1551().field_1724;
        if (player == null) return true;
        double dx = player.method_23317() - midX;
        double dz = player.method_23321() - midZ;
        // The squared distance is compared with 40² = 1600, which avoids a square root.
        return dx * dx + dz * dz > TOO_FAR * TOO_FAR;
    }

    // -- quality ------------------------------------------------------------

    /**
     * The particle scale for the configured show quality.
     */
    static float quality() {
        var addon = PreiswaechterAddon.get();
        int quality = addon == null ? 2 :
                addon.configuration().showQuality().get();
        // A setting of 0 or less gives 0.35 and 1 gives 0.65; anything higher gives 1. Without the
        // addon, quality 2 is assumed.
        return quality <= 0 ? 0.35f : quality == 1 ? 0.65f : 1f;
    }

    /**
     * How many of {@code wanted} to spawn at the current quality, at least one.
     */
    int many(int wanted) {
        // Rounding with a floor of one means small requests never vanish. At 0.35, many(3) is 1
        // and many(10) is 4.
        return Math.max(1, Math.round(wanted * quality()));
    }

    // -- terrain ------------------------------------------------------------
    // A grid of ground heights and blocks around the stage centre.

    private int cellReach = -1;
    private int cellX0;
    private int cellZ0;
    private float[] cellTop = new float[0];
    private class_2680[] cellState = new class_2680[0];

    void scanCells(int reach) {
        var world = class_310.method_1551().field_1687;
        if (world == null) return;
        cellReach = reach;
        cellX0 = (int) Math.floor(midX) - reach;
        cellZ0 = (int) Math.floor(midZ) - reach;
        // The grid is square and centred on the stage column. Reach 3 gives side 7 and 49 cells,
        // stored row by row at index z * side + x.
        int side = 2 * reach + 1;
        cellTop = new float[side * side];
        cellState = new class_2680[side * side];
        for (int z = 0; z < side; z++)
            for (int x = 0; x < side; x++) {
                double top = groundAt(world, cellX0 + x + 0.5, cellZ0 + z + 0.5);
                // Columns more than three blocks off the stage height are left out.
                cellTop[z * side + x] = Math.abs(top - midY) > 3 ? Float.NaN : (float) top;
                // scanned was set by the groundAt call just above, so each cell gets the block of
                // its own column.
                cellState[z * side + x] = scanned;
            }
    }

    class_2680 cellStateAt(double wx, double wz) {
        int x = (int) Math.floor(wx) - cellX0;
        int z = (int) Math.floor(wz) - cellZ0;
        int side = 2 * cellReach + 1;
        // The length check also catches a grid that does not match cellReach, for example before
        // scanCells has run.
        if (cellReach < 0 || x < 0 || z < 0 || x >= side || z >= side
                || cellState.length != side * side) return ground;
        class_2680 s = cellState[z * side + x];
        return s == null ? ground : s;
    }

    double cellAt(double wx, double wz) {
        int x = (int) Math.floor(wx) - cellX0;
        int z = (int) Math.floor(wz) - cellZ0;
        int side = 2 * cellReach + 1;
        if (cellReach < 0 || x < 0 || z < 0 || x >= side || z >= side) return midY;
        float h = cellTop[z * side + x];
        return Float.isNaN(h) ? midY : h;
    }

    /**
     * Callback for {@link #cells}: block X/Z, the column's centre and top in
     * view space, and its distance from the stage centre.
     */
    interface Cell {
        void at(int gx, int gz, float dx, float topY, float dz, float distance);
    }

    /**
     * Lays a flat tile over every scanned column within the radius, blending
     * from {@code dark} to {@code rim} towards the edge.
     */
    void skin(class_2960 sprite, float gap, int dark, int rim) {
        // A cellReach below zero means scanCells has never filled the grid.
        if (gap <= 0.3f || cellReach < 0) return;
        var damage = solid(sprite);
        int side = 2 * cellReach + 1;
        float reach2 = gap * gap;
        for (int z = 0; z < side; z++)
            for (int x = 0; x < side; x++) {
                float top = cellTop[z * side + x];
                if (Float.isNaN(top)) continue;
                double ex = cellX0 + x + 0.5;
                double ez = cellZ0 + z + 0.5;
                double dx2 = ex - midX;
                double dz2 = ez - midZ;
                double d2 = dx2 * dx2 + dz2 * dz2;
                if (d2 > reach2) continue;
                // Small per-block brightness jitter so the tiles don't look uniform.
                float l = 0.84f + 0.16f * (((cellX0 + x) * 73856093
                        ^ (cellZ0 + z) * 19349663) & 0xff) / 255f;
                int body = WorldQuads.mix(dark, rim,
                        (float) Math.max(0, 1 - (gap - Math.sqrt(d2)) / 1.5), 1);
                int argb = ShowEffects.color(1,
                        WorldQuads.channel(body, 16) * l,
                        WorldQuads.channel(body, 8) * l,
                        WorldQuads.channel(body, 0) * l);
                // Just above the surface so the tiles don't z-fight with it.
                damage.plane((float) (ex - camX), (float) (top + 0.014 - camY),
                        (float) (ez - camZ), 0.5f, 0, 0, 0, 0, -0.5f, argb, 0xf000f0);
            }
    }

    /**
     * Calls the callback for every scanned column within the radius.
     */
    void cells(float gap, Cell cell) {
        if (gap <= 0.3f || cellReach < 0) return;
        int side = 2 * cellReach + 1;
        float reach2 = gap * gap;
        for (int z = 0; z < side; z++)
            for (int x = 0; x < side; x++) {
                float top = cellTop[z * side + x];
                if (Float.isNaN(top)) continue;
                double ex = cellX0 + x + 0.5;
                double ez = cellZ0 + z + 0.5;
                double dx2 = ex - midX;
                double dz2 = ez - midZ;
                double d2 = dx2 * dx2 + dz2 * dz2;
                if (d2 > reach2) continue;
                cell.at(cellX0 + x, cellZ0 + z, (float) (ex - camX),
                        (float) (top - camY), (float) (ez - camZ), (float) Math.sqrt(d2));
            }
    }

    // -- stage space --------------------------------------------------------

    /** World X of a point {@code side} to the right and {@code forward} ahead of the centre. */
    double x(float side, float forward) {
        return midX + side * rightX + forward * aheadX;
    }

    double z(float side, float forward) {
        return midZ + side * rightZ + forward * aheadZ;
    }

    float[] view(float side, float height, float forward) {
        return new float[] {
                (float) (x(side, forward) - camX),
                (float) (midY + height - camY),
                (float) (z(side, forward) - camZ)};
    }

    /** An absolute world point relative to the camera. */
    float[] view(double wx, double wy, double wz) {
        return new float[] {(float) (wx - camX), (float) (wy - camY), (float) (wz - camZ)};
    }

    /**
     * The three basis vectors rotated by {@code z}, then {@code y}, then
     * {@code x} degrees and mapped into the stage's right/up/ahead frame;
     * nine floats, one vector after another.
     */
    float[] axes(float x, float y, float z) {
        double rx = Math.toRadians(x), ry = Math.toRadians(y), rz = Math.toRadians(z);
        float[] out = new float[9];
        double[][] basis = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int b = 0; b < 3; b++) {
            double px = basis[b][0], py = basis[b][1], pz = basis[b][2];
            // The basis vectors are rotated about Z first, then about the horizontal axis as y,
            // then about the vertical axis as x. The angle names therefore do not match the axes
            // they turn about.
            double x1 = px * Math.cos(rz) - py * Math.sin(rz);
            double y1 = px * Math.sin(rz) + py * Math.cos(rz);
            double y2 = y1 * Math.cos(ry) - pz * Math.sin(ry);
            double z1 = y1 * Math.sin(ry) + pz * Math.cos(ry);
            double x2 = x1 * Math.cos(rx) + z1 * Math.sin(rx);
            double z2 = -x1 * Math.sin(rx) + z1 * Math.cos(rx);
            // Only the horizontal components go through the stage's right/ahead frame; the
            // vertical component passes through unchanged.
            out[b * 3] = (float) (x2 * rightX + z2 * aheadX);
            out[b * 3 + 1] = (float) y2;
            out[b * 3 + 2] = (float) (x2 * rightZ + z2 * aheadZ);
        }
        return out;
    }

    /** A flat glow strip between two view-space points. */
    void groundBeam(float[] a, float[] b, float halfWidth, int argb) {
        float dx = b[0] - a[0], dz = b[2] - a[2];
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // A strip with no horizontal length has no defined width direction, so it is skipped
        // instead of dividing by zero.
        if (len < 0.0001f) return;
        glowing(ShowEffects.BEAM).plane(
                (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2,
                dx / 2, (b[1] - a[1]) / 2, dz / 2,
                dz / len * halfWidth, 0, -dx / len * halfWidth, argb, 0xf000f0);
    }

    /** The stage's rotation in degrees. */
    float facing() {
        // Yaw from the stage centre towards the player's eye.
        return (float) Math.toDegrees(Math.atan2(eyeX - midX, eyeZ - midZ));
    }

    /**
     * Where the player's hand sits relative to the camera, mirrored for a
     * left main hand.
     */
    Vector3f hand() {
        var client = class_310.method_1551();
        float side = client.field_1724 != null
                && client.field_1724.method_6068() == class_1306.field_6182 ? -1 : 1;
        // The hand offset is mirrored on the right axis only; height and depth stay the same.
        return orientation.transform(new Vector3f(0.56f * side, -0.34f, -0.72f));
    }

    // -- quad layers --------------------------------------------------------
    // Same faces, the layer chooses the lighting (see ShowEffects).

    ViewQuads glowing(class_2960 texture) {
        return ShowEffects.glowing(batches, texture);
    }

    ViewQuads shaded(class_2960 texture) {
        return ShowEffects.shaded(batches, texture);
    }

    /** A solid batch for the texture, flushed in the solid order group. */
    ViewQuads solid(class_2960 texture) {
        var type = class_12249.method_75994(texture);
        // Registering the type is what sends this batch to the solid group in flush().
        solids.add(type);
        return batches.computeIfAbsent(type, t -> new ViewQuads());
    }

    /** Solid block faces laid as cube geometry. */
    ViewQuads blocks() {
        var type = class_12249.method_75972();
        solids.add(type);
        return batches.computeIfAbsent(type, t -> new ViewQuads());
    }

    /** Translucent block faces laid as cube geometry. */
    ViewQuads clearBlocks() {
        return batches.computeIfAbsent(DragonFireEffects.late(class_12249.method_75977()),
                t -> new ViewQuads());
    }

    /**
     * One block model laid into the block batches; skipped when too small or
     * too faint.
     */
    void meshBlock(class_2680 state, float x, float y, float z, float scale,
                 float rx, float ry, float rz, int tint, float alpha, int seed) {
        if (scale <= 0.005f || alpha <= 0.01f) return;
        BlockMesh.lay(blocks(), clearBlocks(), BlockMesh.of(state),
                x, y, z, scale, rx, ry, rz, tint, alpha, seed);
    }

    /** A shaded batch in the backdrop (see {@link #flush}). */
    ViewQuads backdrop(class_2960 texture) {
        return ShowEffects.shaded(backdrop, texture);
    }

    ViewQuads backdropGlow(class_2960 texture) {
        return ShowEffects.glowing(backdrop, texture);
    }

    /** A glow billboard at a view-space position. */
    void glow(class_2960 texture, float x, float y, float z, float size, float roll, int argb) {
        WorldQuads.billboard(glowing(texture), x, y, z, size, roll, right, up, argb);
    }

    /**
     * A glow pulled in along the line from the player's eye so it sits
     * within {@code near} of it, scaled down to keep its apparent size.
     */
    void skyGlow(class_2960 texture, float x, float y, float z, float size, float roll, int argb, float near) {
        float ex = (float) (eyeX - camX), ey = (float) (eyeY - camY), ez = (float) (eyeZ - camZ);
        float dx = x - ex, dy = y - ey, dz = z - ez;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The glow is only ever pulled in, never pushed out, since f is capped at 1. It shrinks by
        // the same factor, so its apparent size stays the same. With near 10, distance 100 and
        // size 5, f = 9/√10050 ≈ 0.0898, which puts the glow about 9 blocks out at size 0.45.
        float f = Math.min(1, 0.9f * near / Math.max(0.001f,
                (float) Math.sqrt(len * len + 2 * size * size)));
        glow(texture, ex + dx * f, ey + dy * f, ez + dz * f, size * f, roll, argb);
    }

    /** A soft light billboard at a view-space position. */
    void light(float x, float y, float z, float size, int argb) {
        WorldQuads.billboard(glowing(ShowEffects.SOFT), x, y, z, size, 0, right, up, argb);
    }

    /** A flat glow ribbon between two view-space points. */
    void beam(float[] a, float[] b, float width, int argb) {
        WorldQuads.ribbon(glowing(ShowEffects.BEAM),
                a[0], a[1], a[2], b[0], b[1], b[2], width, argb);
    }

    /** A ring lying flat at a view-space position. */
    void groundRing(float x, float y, float z, float size, int argb) {
        WorldQuads.ground(glowing(ShowEffects.CIRCLE), x, y, z, size, argb);
    }

    /**
     * A jagged bolt between two view-space points: per segment a wide aura
     * ribbon with a narrow core ribbon on top.
     */
    void lightning(float[] a, float[] b, long seed, float width, int core, int aura) {
        float[] pts = Lightning.bolt(new Random(seed), a, b, 0.18f, 5);
        // n points give n - 1 segments, each read as two consecutive xyz triples.
        for (int i = 0; i < pts.length / 3 - 1; i++) {
            int o = i * 3;
            float[] p = {pts[o], pts[o + 1], pts[o + 2]};
            float[] q = {pts[o + 3], pts[o + 4], pts[o + 5]};
            // The wide aura is laid first so the narrow core lands after it in the same batch.
            beam(p, q, width * 3, aura);
            beam(p, q, width, core);
        }
    }

    /**
     * A block model at a view-space position, with the default overlay.
     */
    void block(class_2680 state, float x, float y, float z, float scale,
               float rx, float ry, float rz, int light) {
        block(state, x, y, z, scale, rx, ry, rz, light, class_4608.field_21444);
    }

    /** The same with an explicit overlay. */
    void block(class_2680 state, float x, float y, float z, float scale,
               float rx, float ry, float rz, int light, int overlay) {
        if (scale <= 0.005f) return;
        pose.method_22903();
        // The order of steps matters: move to the point, rotate, scale, then shift by half a
        // block. This way the unit block turns and scales about its centre, not its corner.
        pose.method_46416(x, y, z);
        pose.method_22907(class_7833.field_40716.rotationDegrees(rx));
        pose.method_22907(class_7833.field_40714.rotationDegrees(ry));
        pose.method_22907(class_7833.field_40718.rotationDegrees(rz));
        pose.method_22905(scale, scale, scale);
        pose.method_46416(-0.5f, -0.5f, -0.5f);
        collector.method_73481(pose, state, light, overlay, 0);
        // Every push here has its matching pop, so the caller's pose is left unchanged.
        pose.method_22909();
    }

    void item(int slot, class_1799 stack, float x, float y, float z,
            float scale, float rx, float ry, float rz, int overlay) {
        if (stack.method_7960() || scale <= 0.005f) return;
        var client = class_310.method_1551();
        // Render states are kept per slot across frames, so two items drawn at once need different
        // slots.
        var state = itemStates.computeIfAbsent(slot, i -> new class_10444());
        client.method_65386().method_65598(state, stack,
                class_811.field_4319, client.field_1687, null, slot);
        pose.method_22903();
        pose.method_46416(x, y, z);
        pose.method_22907(class_7833.field_40716.rotationDegrees(rx));
        pose.method_22907(class_7833.field_40714.rotationDegrees(ry));
        pose.method_22907(class_7833.field_40718.rotationDegrees(rz));
        pose.method_22905(scale, scale, scale);
        // Fullbright packed light.
        state.method_65604(pose, collector, 0xf000f0, overlay, 0);
        pose.method_22909();
    }

    /**
     * A block by id, or the fallback when the id is invalid or names air.
     */
    static class_2680 block(String id, class_2680 fallback) {
        var key = class_2960.method_12829(id);
        if (key == null) return fallback;
        var block = class_7923.field_41175.method_63535(key);
        // Air counts as missing, so an unknown id that resolves to air also gets the fallback.
        return block == class_2246.field_10124 ? fallback : block.method_9564();
    }

    /**
     * An item by id, an empty stack when the id is invalid.
     */
    static class_1799 item(String id) {
        var key = class_2960.method_12829(id);
        if (key == null) return class_1799.field_8037;
        var entry = class_7923.field_41178.method_63535(key);
        return new class_1799(entry);
    }

    // -- particles ----------------------------------------------------------

    Bit add(int kind, double x, double y, double z) {
        // The bit is always returned so callers can keep configuring it. Past 5000 live bits it is
        // not stored, so it is never moved or drawn.
        var bit = new Bit(kind, x, y, z, random.nextInt(1 << 16));
        if (bits.size() < 5000) bits.add(bit); // cap on live bits
        return bit;
    }

    /** Uniform random displacement of at most amt. */
    float spread(float amt) {
        // The result is uniform in the range -amt to amt.
        return (random.nextFloat() * 2 - 1) * amt;
    }

    /** A random direction from a full sphere (unit vector). */
    float[] direction() {
        float x, y, z, len;
        do {
            x = random.nextFloat() * 2 - 1;
            y = random.nextFloat() * 2 - 1;
            z = random.nextFloat() * 2 - 1;
            len = x * x + y * y + z * z;
        } while (len > 1 || len < 0.01f);
        len = (float) Math.sqrt(len);
        return new float[] {x / len, y / len, z / len};
    }

    /**
     * Renders an item stack in the given pose, displayed as held in the
     * third-person right or left hand.
     */
    void held(int slot, class_1799 stack, class_4587 into, boolean rightHand) {
        if (stack.method_7960()) return;
        var client = class_310.method_1551();
        var state = itemStates.computeIfAbsent(slot, i -> new class_10444());
        client.method_65386().method_65598(state, stack,
                rightHand ? class_811.field_4320 : class_811.field_4323,
                client.field_1687, null, slot);
        state.method_65604(into, collector, 0xf000f0, class_4608.field_21444, 0);
    }

    /**
     * Sparks flying out in all directions, with gravity and drag.
     *
     * @param lift extra upward speed as a fraction of {@code spread}
     */
    void sparks(double x, double y, double z, int count, float spread,
            int fromARGB, int toARGB, float size, float lift) {
        for (int i = 0; i < many(count); i++) {
            float[] d = direction();
            var b = add(Bit.SPARK, x, y, z);
            float speed = spread * (0.35f + 0.65f * random.nextFloat());
            b.vx = d[0] * speed;
            b.vy = d[1] * speed + spread * lift;
            b.vz = d[2] * speed;
            b.gravity = -12;
            b.drag = 0.8f;
            b.look(0.6f + random.nextFloat() * 0.8f, size, size * 0.3f, fromARGB, toARGB);
        }
    }

    /**
     * Smoke puffs rising from around a point.
     */
    void dust(double x, double y, double z, int count, float spread,
            int fromARGB, int toARGB) {
        for (int i = 0; i < many(count); i++) {
            var b = add(Bit.SMOKE, x + spread(spread), y + 0.3 + random.nextFloat(),
                    z + spread(spread));
            b.vx = spread(spread * 0.8f);
            b.vy = 0.5f + random.nextFloat() * 1.4f;
            b.vz = spread(spread * 0.8f);
            b.drag = 0.9f;
            b.spin = spread(1);
            b.look(1.3f + random.nextFloat() * 0.9f, 0.55f, 1.7f, fromARGB, toARGB);
        }
    }

    /**
     * Pieces of a block flung up from the ground, bouncing to rest on
     * {@code floor}.
     */
    void debris(double x, double floor, double z, int count, class_2680 state,
            float spread, float size, float area) {
        // Unlike sparks and dust, debris uses count as given and ignores the quality setting.
        for (int i = 0; i < count; i++) {
            var b = add(Bit.BLOCK, x + spread(area), floor + 0.3, z + spread(area));
            float[] d = direction();
            float speed = spread * (0.5f + 0.5f * random.nextFloat());
            b.vx = d[0] * speed;
            // Debris always starts upward, whatever direction was drawn.
            b.vy = Math.abs(d[1]) * speed + spread * 0.5f;
            b.vz = d[2] * speed;
            b.gravity = -22;
            b.drag = 0.15f;
            b.spin = spread(8);
            b.floor = floor;
            b.state = state;
            float s = size * (0.3f + 0.45f * random.nextFloat());
            b.look(2.2f + random.nextFloat(), s, s, -1, -1);
        }
    }

    void blast(double x, double y, double z, float size, int fromARGB, int toARGB) {
        for (int i = 0; i < many(6 + (int) (6 * size)); i++) {
            var b = add(Bit.BOOM, x + spread(2 * size), y + spread(1.5f * size),
                    z + spread(2 * size));
            b.look(0.5f + random.nextFloat() * 0.4f, 1.8f * size, 3.2f * size, fromARGB, toARGB);
            b.vy = 1.5f;
        }
        // A glow flash and an expanding ring at the centre.
        add(Bit.GLOW, x, y, z).look(0.45f, 5 * size, 10 * size, fromARGB | 0xff000000, toARGB & 0xffffff);
        add(Bit.SKY_RING, x, y, z).look(0.5f, size, 10 * size, fromARGB, toARGB & 0xffffff);
    }

    void shockwave(double x, double y, double z, float size, float life, int color) {
        add(Bit.GROUND_RING, x, y + 0.08, z).look(life, 0.8f, size, color, color & 0xffffff);
    }

    void flame(double x, double y, double z, float size, float life) {
        add(Bit.FLAME, x, y, z).look(life, size, size, -1, -1);
    }

    /** Advances every bit by {@code dt}: drag, gravity, pull towards targets. */
    void move(float dt) {
        var iterator = bits.iterator();
        while (iterator.hasNext()) {
            var b = iterator.next();
            b.age += dt;
            // A negative age delays a bit. It is neither aged out nor moved until age reaches
            // zero, and draw() skips it as well.
            if (b.age < 0) continue; // not born yet
            if (b.age >= b.life) {
                iterator.remove();
                continue;
            }
            // Exponential decay keeps drag independent of frame rate. Drag 0.8 at dt 0.05 scales
            // speed by about 0.961 per step.
            float drag = (float) Math.exp(-b.drag * dt);
            b.vx *= drag;
            b.vy = b.vy * drag + b.gravity * dt;
            b.vz *= drag;
            if (b.pull > 0) {
                double dx = b.toX - b.x, dy = b.toY - b.y, dz = b.toZ - b.z;
                // The distance is floored at 0.3 so the direction divide never blows up near the
                // target. The bit is removed once it comes within 0.4.
                double len = Math.max(0.3, Math.sqrt(dx * dx + dy * dy + dz * dz));
                b.vx += (float) (dx / len) * b.pull * dt;
                b.vy += (float) (dy / len) * b.pull * dt;
                b.vz += (float) (dz / len) * b.pull * dt;
                if (len < 0.4) {
                    iterator.remove();
                    continue;
                }
            }
            b.x += b.vx * dt;
            b.y += b.vy * dt;
            b.z += b.vz * dt;
            b.roll += b.spin * dt;
            // Block debris lands on its floor and bounces, losing speed.
            if (b.kind == Bit.BLOCK && b.y < b.floor && b.vy < 0) {
                b.y = b.floor;
                b.vy = -b.vy * 0.25f;
                b.vx *= 0.5f;
                b.vz *= 0.5f;
                b.spin *= 0.4f;
            }
        }
    }

    /**
     * Renders all bits with an age-based size curve and color lerp.
     */
    void drawBits() {
        for (var bit : bits) bit.draw(this);
    }

    static final class Bit {
        static final int FIRE = 0, BOOM = 1, SMOKE = 2, SPARK = 3, GLOW = 4,
                SKY_RING = 5, GROUND_RING = 6, BLOCK = 7, FLAME = 8, GLINT = 9, LEAF = 10, RUNE = 11, MOTE = 12;

        final int kind;
        final int seed;
        double x;
        double y;
        double z;
        /**
         * This default sits far below any floor, and only BLOCK bits are checked against it
         * anyway.
         */
        double floor = -1e9; // where block debris comes to rest

        float vx;
        float vy;
        float vz;
        float age;
        float life = 1;

        float sizeFrom;
        float sizeTo;
        int colorFrom;
        int colorTo;

        float gravity;
        float drag;
        float roll;
        float spin;

        // Pull towards a target point.
        float pull;
        double toX;
        double toY;
        double toZ;

        class_2680 state; // rendered as a block for block debris
        class_2960 texture; // overrides the leaf's default sprite when set
        boolean soul; // the soul fire variant of a flame

        Bit(int kind, double x, double y, double z, int seed) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            // The starting roll is spread by the seed so neighbouring bits do not line up.
            this.roll = seed * 0.37f;
        }

        Bit look(float life, float sizeFrom, float sizeTo, int colorFrom, int colorTo) {
            this.life = life;
            this.sizeFrom = sizeFrom;
            this.sizeTo = sizeTo;
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
            return this;
        }

        Bit towards(double x, double y, double z, float pull) {
            this.toX = x;
            this.toY = y;
            this.toZ = z;
            this.pull = pull;
            return this;
        }

        void draw(ArsenalStage s) {
            if (age < 0) return; // not born yet

            float fx = (float) (x - s.camX);
            float fy = (float) (y - s.camY);
            float fz = (float) (z - s.camZ);

            // Progress is clamped because a bit can still be drawn at an age just past its life
            // before the next move() removes it.
            float progress = Math.min(1, age / life);
            float size = sizeFrom + (sizeTo - sizeFrom) * progress;

            float alpha = switch (kind) {
                // Explosions fade slowly at first and then fast. Smoke fades in over the first 12%
                // of its life, and leaves and runes fade in over 10% and out over the last 25%.
                case BOOM, FIRE -> 1 - progress * progress;
                case SMOKE -> Math.min(1, progress / 0.12f) * (float) Math.pow(1 - progress, 1.3);
                case LEAF, RUNE -> Math.min(1, progress / 0.1f) * Math.min(1, (1 - progress) / 0.25f);
                default -> (float) Math.sqrt(1 - progress);
            };

            // Soft effects fade out close to the camera; debris shrinks away.
            float distance = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            if (kind == SMOKE || kind == FIRE || kind == BOOM
                    || kind == MOTE || kind == LEAF) {
                // With size 1, fading begins at distance 1 and the bit is fully visible from 3.5.
                // Smoke fades from size + 1 over 4 blocks and never rises above 0.7.
                float prox = Math.min(1, Math.max(0, (distance - 0.5f * size - 0.5f) / 2.5f));
                if (kind == SMOKE) prox = Math.min(1, Math.max(0, (distance - size - 1) / 4)) * 0.7f;
                if (prox <= 0.01f) return;
                alpha *= prox;
            } else if (kind == BLOCK) {
                // Debris shrinks to nothing at 0.6 blocks from the camera and reaches full size at
                // 2.6.
                size *= Math.min(1, Math.max(0, (distance - 0.6f) / 2));
            }

            // A from-color of -1 draws untinted.
            int argb = colorFrom == -1 ? -1 : WorldQuads.mix(colorFrom, colorTo,
                    progress, alpha);

            switch (kind) {
                case FIRE -> s.glow(DragonFireEffects.puff(seed), fx, fy, fz, size, roll, argb);
                case BOOM -> s.glow(ArsenalTextures.explosion(progress), fx, fy, fz, size, 0, argb);
                case SMOKE -> WorldQuads.billboard(s.shaded(
                                ShowEffects.SMOKE[Math.floorMod(seed, ShowEffects.SMOKE.length)]),
                        fx, fy, fz, size, roll, s.right, s.up, argb);
                case GLOW -> s.light(fx, fy, fz, size, argb);
                case SKY_RING -> s.glow(ShowEffects.CIRCLE, fx, fy, fz, size, 0, argb);
                case GROUND_RING -> s.groundRing(fx, fy, fz, size, argb);
                case BLOCK -> {
                    if (state != null) {
                        // Debris shrinks away over the last 15% of its life. At progress 0.925 it
                        // is at half size.
                        float shrink = 1 - Math.max(0, (progress - 0.85f) / 0.15f);
                        s.block(state, fx, fy + size * 0.5f, fz, size * shrink,
                                roll * 57, roll * 40 + seed, 0, class_765.method_23687(6, 15));
                    }
                }
                case FLAME -> {
                    // An upright flame plane turned with the camera's right
                    // axis, growing up from its base.
                    float rx = s.right.x, rz = s.right.z;
                    float len = (float) Math.sqrt(rx * rx + rz * rz);
                    // When the camera's right axis points straight up or down, a fixed X axis
                    // stands in so the plane keeps a width.
                    if (len < 0.0001f) {
                        rx = 1;
                        rz = 0;
                        len = 1;
                    }
                    // The height grows in over 0.3 s and shrinks over the last 0.5 s, with a small
                    // sine flicker of ±15% on top.
                    float h = size * (Math.min(1, age / 0.3f) * Math.min(1, (life - age) / 0.5f))
                            * (0.85f + 0.15f * (float) Math.sin(age * 9 + seed));
                    float w = size * 0.55f;
                    // Frames advance at 25 per second through a 32-frame vertical strip. The V
                    // range of each frame is frame/32 to (frame+1)/32.
                    int frame = (int) ((age * 25 + seed) % 32);
                    s.shaded(soul ? ArsenalTextures.SOUL_FIRE : ArsenalTextures.FIRE).plane(
                            fx, fy + h / 2, fz, rx / len * w, 0, rz / len * w, 0, h / 2, 0,
                            0, frame / 32f, 1, (frame + 1) / 32f,
                            ShowEffects.color(1, 1, 1, 1), 0xf000f0);
                }
                case Bit.GLINT ->
                        s.glow(ShowEffects.GLITTER[Math.floorMod(seed, ShowEffects.GLITTER.length)],
                                fx, fy, fz, size, roll, argb);
                case Bit.LEAF ->
                        WorldQuads.billboard(s.shaded(texture != null ? texture
                                        : ShowEffects.CHERRY[Math.floorMod(seed, ShowEffects.CHERRY.length)]),
                                fx, fy, fz, size, roll, s.right, s.up, argb);
                case Bit.RUNE ->
                        s.glow(ShowEffects.RUNES[Math.floorMod(seed, ShowEffects.RUNES.length)],
                                fx, fy, fz, size, 0, argb);
                case Bit.MOTE ->
                        s.glow(ShowEffects.MOTE[Math.min(ShowEffects.MOTE.length - 1,
                                (int) (progress * ShowEffects.MOTE.length))], fx, fy,
                                fz, size, roll, argb);
                // Sparks.
                default -> s.glow(ShowEffects.SPARK[Math.min(ShowEffects.SPARK.length - 1,
                        (int) (progress * ShowEffects.SPARK.length))], fx, fy, fz, size, roll, argb);
            }
        }

    }

}
