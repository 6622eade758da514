/*
 * Builds the end scene around an arena from state shared in static fields. anchor samples the
 * terrain tops in a disc of radius 44 around the arena into one height grid. It also caches the
 * ground height under each of the 14 chorus plants and under both places of each of the 8
 * endermen. field, chorus, endermen, groundAt and endermanAt all read that state, so anchor has to
 * run before any of them. Positions are DragonWar offsets laid along the depth and span vectors,
 * and the draw methods emit geometry relative to a view or camera point.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.DragonWar;

import java.util.Map;

import net.minecraft.class_10016;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2429;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_566;
import net.minecraft.class_638;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * The end part of the show: the end sky, an end-stone floor following the terrain, growing chorus
 * plants and endermen.
 */
final class WarEnd {

    private static final class_2960 END_STONE = class_2960.method_60656("textures/block/end_stone.png");
    private static final class_2960 END_SKY = class_2960.method_60656("textures/environment/end_sky.png");
    private static final class_2960 ENDERMAN = class_2960.method_60656("textures/entity/enderman/enderman.png");
    private static final class_2960 ENDERMAN_EYES = class_2960.method_60656("textures/entity/enderman/enderman_eyes.png");

    /**
     * SKY is the half edge of the sky cube and SKY_TILES the tiles per edge, so each tile is 240 /
     * 16 = 15 units wide.
     */
    private static final float SKY = 120f;
    private static final int SKY_TILES = 16;

    static final class_2680 STONE = class_2246.field_10471.method_9564();
    /** Half width of the sampled square around the arena centre. */
    private static int reach;
    /**
     * World block coordinates of grid cell (0, 0); a block (bx, bz) lives at index (bz - originZ)
     * * size + (bx - originX).
     */
    private static int originX;
    private static int originZ;
    /**
     * Unrounded arena centre, used by inField and field for distance checks against the current
     * radius.
     */
    private static double centerX;
    private static double centerZ;
    /** Top surface per column of the sampled square, NaN where nothing solid was found. */
    private static float[] heights = new float[0];
    /**
     * Absolute ground y per chorus plant, filled in anchor and read by chorus.
     */
    private static final double[] CHORUS_Y = new double[14];
    /** Endermen: ground per place (0 arrival, 1 rest), as absolute y. */
    private static final double[][] ENDERMAN_Y = new double[8][2];
    /**
     * Created lazily on the first endermen call and then reused.
     */
    private static class_566<class_10016> endermanModel;

    private WarEnd() {}

    /** Samples the terrain around the arena and the ground under every chorus plant and enderman place. */
    static void anchor(class_638 level, double arenaX, double arenaY, double arenaZ,
                       double spanX, double spanZ, double depthX, double depthZ) {
        // reach is 44, so size is 89 and the grid holds 89 * 89 = 7921 cells.
        reach = (int) Math.ceil(44.0);
        originX = (int) Math.floor(arenaX) - reach;
        originZ = (int) Math.floor(arenaZ) - reach;
        centerX = arenaX;
        centerZ = arenaZ;
        int size = 2 * reach + 1;
        heights = new float[size * size];
        class_2338.class_2339 pos = new class_2338.class_2339();
        // The column scan runs from eight blocks above the floored arenaY down through 29 levels,
        // ending at top - 28.
        int top = (int) Math.floor(arenaY) + 8;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // Distance from the cell centre; cells of the square outside the radius-44 disc
                // stay NaN and are never drawn.
                double dx = originX + x + 0.5 - arenaX;
                double dz = originZ + z + 0.5 - arenaZ;
                heights[z * size + x] = Float.NaN;
                if (dx * dx + dz * dz > 44.0 * 44.0) continue;
                for (int y = top; y >= top - 28; y--) {
                    pos.method_10103(originX + x, y, originZ + z);
                    class_2680 state = level.method_8320(pos);
                    // States carrying the class_3481.field_15503 tag are passed over, so the scan
                    // carries on below them.
                    if (state.method_26164(class_3481.field_15503)) continue;
                    class_265 shape = state.method_26220(level, pos);
                    if (!shape.method_1110()) {
                        // The stored top is the level y plus the shape's upper bound on the
                        // field_11052 axis, and the scan stops at the first hit.
                        heights[z * size + x] = (float) (y + shape.method_1105(class_2350.class_2351.field_11052));
                        break;
                    }
                }
            }
        }
        // arenaY is the eye height; without a sample the feet height is used
        for (int i = 0; i < 14; i++) {
            // s[0] is the offset along the depth vector and s[1] along the span vector; columns
            // without a sample fall back to arenaY - 1.62.
            float[] s = DragonWar.chorus(i);
            double x = arenaX + s[0] * depthX + s[1] * spanX;
            double z = arenaZ + s[0] * depthZ + s[1] * spanZ;
            CHORUS_Y[i] = groundAt(x, z, arenaY - 1.62);
        }
        for (int k = 0; k < 8; k++) {
            float[] ps = DragonWar.endermanPlaces(k);
            for (int i = 0; i < 2; i++) {
                // Place i reads its pair from ps[2i] and ps[2i + 1], with 0 being arrival and 1
                // rest.
                double x = arenaX + ps[i * 2] * depthX + ps[i * 2 + 1] * spanX;
                double z = arenaZ + ps[i * 2] * depthZ + ps[i * 2 + 1] * spanZ;
                ENDERMAN_Y[k][i] = groundAt(x, z, arenaY - 1.62);
            }
        }
    }

    /** The sampled ground height at a point, or the fallback where nothing was sampled. */
    static double groundAt(double x, double z, double fallback) {
        // Coordinates are floored, not truncated, so x = -0.3 falls in block -1, as in the grid.
        int col = (int) Math.floor(x) - originX;
        int row = (int) Math.floor(z) - originZ;
        int size = 2 * reach + 1;
        // Points outside the square and NaN cells both give the fallback.
        if (col >= 0 && row >= 0 && col < size && row < size) {
            float top = heights[row * size + col];
            return Float.isNaN(top) ? fallback : top;
        }
        return fallback;
    }

    /** Whether a point lies inside the current field. */
    static boolean inField(double x, double z, float show) {
        // The test is strict and uses the radius for this show value, which may be smaller than
        // the sampled disc.
        double dx = x - centerX;
        double dz = z - centerZ;
        float r = DragonWar.field(show);
        return dx * dx + dz * dz < r * r;
    }

    /** The sky: vanilla end-sky cube around the viewer. */
    static void sky(Map<class_1921, ViewQuads> opaque, float show) {
        float intensity = DragonWar.endSky(show);
        // Below 1 % intensity the sky is not drawn at all.
        if (intensity <= 0.01f) return;
        ViewQuads quads = ShowEffects.shaded(opaque, END_SKY);
        int color = ShowEffects.color(0.95f * intensity, 0.20f, 0.15f, 0.26f);
        float tile = SKY * 2f / SKY_TILES;
        // Each row holds the face normal (scaled by SKY to the face centre), then the first and
        // the second in-plane axis; 6 faces of 256 tiles give 1536 quads.
        float[][] sides = {
            {0, 1, 0, 1, 0, 0, 0, 0, 1}, {0, -1, 0, 1, 0, 0, 0, 0, -1},
            {1, 0, 0, 0, 0, 1, 0, 1, 0}, {-1, 0, 0, 0, 0, -1, 0, 1, 0},
            {0, 0, 1, -1, 0, 0, 0, 1, 0}, {0, 0, -1, 1, 0, 0, 0, 1, 0},
        };
        for (float[] s : sides) {
            for (int u = 0; u < SKY_TILES; u++) {
                for (int v = 0; v < SKY_TILES; v++) {
                    // Tile centres start half a tile in from the edge: with tile 15 they run from
                    // -112.5 to 112.5.
                    float a = -SKY + tile / 2 + u * tile;
                    float b = -SKY + tile / 2 + v * tile;
                    // No view offset is subtracted, so the cube stays centred on the viewer; the
                    // half extents are tile / 2 along each in-plane axis.
                    quads.plane(
                        s[0] * SKY + s[3] * a + s[6] * b,
                        s[1] * SKY + s[4] * a + s[7] * b,
                        s[2] * SKY + s[5] * a + s[8] * b,
                        s[3] * tile / 2, s[4] * tile / 2, s[5] * tile / 2,
                        s[6] * tile / 2, s[7] * tile / 2, s[8] * tile / 2, color, 15728880);
                }
            }
        }
    }

    /** The field: end stone floor on the sampled terrain heights, with a glowing ring at the edge. */
    static void field(Map<class_1921, ViewQuads> opaque, float show,
                      double viewX, double viewY, double viewZ, Vector3f left, Vector3f up) {
        // A radius of 0.5 or less draws neither floor nor ring.
        float r = DragonWar.field(show);
        if (r <= 0.5f) return;
        final ViewQuads end = solid(opaque, END_STONE);
        int size = 2 * reach + 1;
        float fade = 2.5f; // width of the tinted rim
        float r2 = r * r;

        // the floor follows the terrain heights sampled in anchor
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // Cells with no sampled top are skipped.
                float top = heights[z * size + x];
                if (Float.isNaN(top)) continue;
                double px = originX + x + 0.5;
                double pz = originZ + z + 0.5;
                double dx = px - centerX;
                double dz = pz - centerZ;
                // Only cells whose centre lies within the current radius are drawn.
                if (dx * dx + dz * dz > r2) continue;
                // Brightness from 0.82 to 0.94 is hashed from the block coordinates, so each block
                // keeps its shade from frame to frame.
                float stone = 0.82f + 0.12f * (((originX + x) * 73856093 ^ (originZ + z) * 19349663) & 0xFF) / 255f;
                // edge is 0 further than fade inside the rim and rises to 1 at the rim: with r =
                // 20, a cell at distance 19 gets 1 - 1 / 2.5 = 0.6.
                float edge = (float) Math.max(0, 1 - (r - Math.sqrt(dx * dx + dz * dz)) / fade);
                // One horizontal unit quad per block, lifted 0.012 above the sampled top and
                // placed relative to the view point.
                end.plane(
                    (float) (px - viewX), (float) (top + 0.012 - viewY),
                    (float) (pz - viewZ),
                    0.5f, 0, 0, 0, 0, -0.5f,
                    ShowEffects.color(1f, stone + 0.15f * edge, stone - 0.10f * edge, stone + 0.20f * edge),
                    15728880);
            }
        }

        // glowing ring around the edge
        if (DragonWar.fieldEdge(show) > 0f) {
            ViewQuads glow = ShowEffects.glowing(opaque, ShowEffects.CIRCLE);
            int ember = ShowEffects.color(0.85f, 0.80f, 0.35f, 1.00f);
            // The ring is 13 % wider than the field and lies 0.1 above the ground at the arena
            // centre, or at viewY - 1.6 where that column was not sampled.
            float radius = r * 1.13f;
            float y = (float) (groundAt(centerX, centerZ, viewY - 1.6) + 0.1 - viewY);
            WorldQuads.ground(glow, (float) (centerX - viewX), y, (float) (centerZ - viewZ), radius, ember);
        }
    }

    /**
     * One shared ViewQuads per render type, created on first request, so every caller with the
     * same texture writes into the same batch.
     */
    static ViewQuads solid(Map<class_1921, ViewQuads> opaque, class_2960 texture) {
        return opaque.computeIfAbsent(class_12249.method_75994(texture), k -> new ViewQuads());
    }

    /** The chorus plants: stems growing block by block, topped with a flower. */
    static void chorus(class_4587 pose, class_11659 out, float show, double baseX, double baseZ,
                       double spanX, double spanZ, double depthX, double depthZ, double x, double y, double z) {
        class_2680 stem = class_2246.field_10021.method_9564()
            .method_11657(class_2429.field_11327, true).method_11657(class_2429.field_11330, true);
        class_2680 bloom = class_2246.field_10528.method_9564();
        int light = class_765.method_23687(10, 15);

        for (int i = 0; i < 14; i++) {
            // height counts blocks; plants below 0.05 are not drawn yet.
            float height = DragonWar.chorusHeight(i, show);
            if (height <= 0.05f) continue;
            float[] s = DragonWar.chorus(i);
            double bx = Math.floor(baseX + s[0] * depthX + s[1] * spanX);
            double bz = Math.floor(baseZ + s[0] * depthZ + s[1] * spanZ);
            // Whole blocks and a remainder: height 3.4 draws blocks 0 to 2 at full size and block
            // 3 at 0.4 scale, which is the bloom. At height 3.01 block 3 is skipped (scale 0.01)
            // and block 2 carries the bloom.
            int full = (int) height;
            float part = height - full;
            for (int h = 0; h <= full; h++) {
                float scale = h < full ? 1f : part;
                if (scale <= 0.02f) continue;
                pose.method_22903();
                // The pose is moved to the block centre at the cached ground y plus h; it is
                // scaled there and then shifted back half a block, so a shrunken block stays
                // centred on its column.
                pose.method_46416((float) (bx + 0.5 - x), (float) (CHORUS_Y[i] + h - y), (float) (bz + 0.5 - z));
                pose.method_22905(scale, scale, scale);
                pose.method_46416(-0.5f, 0, -0.5f);
                out.method_73481(pose, (h == full - (part > 0.02f ? 0 : 1) ? bloom : stem), light,
                    class_4608.field_21444, 0);
                pose.method_22909();
            }
        }
    }

    /** The endermen: vanilla model, each turned towards the viewer. */
    static void endermen(class_4587 pose, class_11659 out, float show, double baseX, double baseY, double baseZ,
                         double spanX, double spanZ, double depthX, double depthZ, double x, double y, double z,
                         double viewX, double viewY, double viewZ) {
        if (endermanModel == null) {
            endermanModel = new class_566<>(class_310.method_1551().method_31974().method_32072(class_5602.field_27560));
        }
        // DragonWar.enderman fills the array: [0] and [1] are the depth and span offsets, [2] must
        // be positive for the enderman to be drawn, and [4] greater than 0 marks fading.
        float[] state = new float[5];
        for (int k = 0; k < 8; k++) {
            DragonWar.enderman(k, show, state);
            if (state[2] <= 0f) continue;
            // The ground height switches to the rest place once show reaches the second value of
            // endermanTimes(k).
            int spot = show >= DragonWar.endermanTimes(k)[1] ? 1 : 0;
            double px = baseX + state[0] * depthX + state[1] * spanX;
            double py = ENDERMAN_Y[k][spot];
            double pz = baseZ + state[0] * depthZ + state[1] * spanZ;
            // while fading they tremble slightly
            boolean fading = state[4] > 0f;
            if (fading) {
                // Fading endermen jitter by at most 0.04 blocks, with a different phase per k.
                px += Math.sin(show * 97f + k) * 0.04;
                pz += Math.cos(show * 83f + k) * 0.04;
            }
            double dx = viewX - px;
            double dz = viewZ - pz;
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // They look straight at the viewer, measured from head height.
            float pitch = (float) -Math.toDegrees(Math.atan2(
                viewY - (py + 2.55), Math.max(0.5, Math.hypot(dx, dz))));
            class_10016 render = new class_10016();
            // The animation time is offset by k * 7 so the endermen do not move in step.
            render.field_53328 = show * 20f + k * 7;
            render.field_53446 = yaw;
            render.field_53447 = 0;
            render.field_53448 = pitch;
            render.field_53322 = fading;
            render.field_61820 = class_765.method_23687(6, 15);
            render.field_61821 = 0;
            pose.method_22903();
            pose.method_46416((float) (px - x), (float) (py - y), (float) (pz - z));
            // After the yaw turn the frame is mirrored in x and y, so the -1.501 shift afterwards
            // moves the model 1.501 up in world space.
            pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
            pose.method_22905(-1, -1, 1);
            pose.method_46416(0, -1.501f, 0);
            // The body is drawn with render.field_61820 as its light; the eyes follow in a second
            // pass with another render type and a fixed light value.
            out.method_73490(endermanModel, render, pose, class_12249.method_75994(ENDERMAN),
                render.field_61820, class_4608.field_21444, 0xFFFFFFFF, null, 0, null);
            out.method_73489(endermanModel, render, pose, class_12249.method_76014(ENDERMAN_EYES),
                15728880, class_4608.field_21444, 0, null);
            pose.method_22909();
        }
    }

    /** Where enderman k stands at the given place (0 arrival, 1 rest). */
    static double[] endermanAt(int k, int place, double baseX, double baseZ, double spanX, double spanZ,
                               double depthX, double depthZ) {
        // The same offset math as in anchor, but on the given base; y comes from the cache, so
        // anchor must have run.
        float[] ps = DragonWar.endermanPlaces(k);
        double x = baseX + ps[place * 2] * depthX + ps[place * 2 + 1] * spanX;
        double z = baseZ + ps[place * 2] * depthZ + ps[place * 2 + 1] * spanZ;
        return new double[] {x, ENDERMAN_Y[k][place], z};
    }
}
