package de.alvera.preiswaechter.v1_21_11;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Block textures for ground blocks, and shaded boxes built from grids
 * of full-bright quads along a set of axes.
 */
final class Blocks3D {
    /**
     * Texture presence is cached by name; an absent texture is cached as false too, so it is
     * looked up once only.
     */
    private static final Map<String, Boolean> KNOWN = new HashMap<>();

    /**
     * Brightness factors for the top, the x sides, the z sides and the
     * bottom of a box.
     */
    private static final float[] SHADE = {1f, 0.8f, 0.64f, 0.5f};

    private Blocks3D() {}

    static class_2960 tex(String name) {
        return class_2960.method_60656("textures/block/" + name + ".png");
    }

    static boolean has(String name) {
        // The result is true only when the resource manager finds the texture under the block
        // atlas path.
        return KNOWN.computeIfAbsent(name, id -> class_310.method_1551()
                .method_1478().method_14486(tex(id)).isPresent()).booleanValue();
    }

    /**
     * The top and side textures of a ground block, and the tint of its
     * top.
     */
    record Ground(class_2960 top, class_2960 side, int tint) {}

    /**
     * The ground textures for a block state; a block without a texture
     * of its own name falls back to stone.
     */
    static Ground ground(class_2680 state) {
        // Only the path of the block's registry id is used, so blocks with the same path in
        // different namespaces share one entry.
        String name = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        return switch (name) {
            case "grass_block" ->
                    new Ground(tex("grass_block_top"), tex("dirt"), 0xFF7CB04E);
            case "podzol" -> new Ground(tex("podzol_top"), tex("dirt"), 0xFFFFFFFF);
            case "mycelium" -> new Ground(tex("mycelium_top"), tex("dirt"), 0xFFFFFFFF);
            case "dirt_path" -> new Ground(tex("dirt_path_top"), tex("dirt"), 0xFFFFFFFF);
            case "farmland" -> new Ground(tex("farmland"), tex("dirt"), 0xFFFFFFFF);
            case "snow", "snow_block", "powder_snow" ->
                    new Ground(tex("snow"), tex("dirt"), 0xFFFFFFFF);
            case "sandstone" -> new Ground(tex("sandstone_top"), tex("sandstone"), 0xFFFFFFFF);
            case "red_sandstone" ->
                    new Ground(tex("red_sandstone_top"), tex("red_sandstone"), 0xFFFFFFFF);
            case "basalt", "polished_basalt" ->
                    new Ground(tex("basalt_top"), tex("basalt_side"), 0xFFFFFFFF);
            case "crimson_nylium" ->
                    new Ground(tex("crimson_nylium"), tex("netherrack"), 0xFFFFFFFF);
            case "warped_nylium" ->
                    new Ground(tex("warped_nylium"), tex("netherrack"), 0xFFFFFFFF);
            // The block's own name is used for top and sides only when a texture with that name
            // exists.
            default -> has(name)
                    ? new Ground(tex(name), tex(name), 0xFFFFFFFF)
                    : new Ground(tex("stone"), tex("stone"), 0xFFFFFFFF);
        };
    }

    /**
     * A box centred at {@code (cx, cy, cz)} with half extents along the
     * axes ({@code [right, up, forward]}, three values each). The top
     * takes {@code top}, the bottom and the sides take {@code sides}.
     */
    static void box(ViewQuads quadsTop, ViewQuads quadsSides, ViewQuads quadsBottom,
                    float cx, float cy, float cz, float[] axes,
                    float hx, float hy, float hz,
                    int top, int sides, float grid) {
        // Any half extent at or below 0.01 skips the whole box, not just that face.
        if (hx <= 0.01f || hy <= 0.01f || hz <= 0.01f) return; // too thin to draw
        float rx = axes[0];
        float ry = axes[1];
        float rz = axes[2];
        float ux = axes[3];
        float uy = axes[4];
        float uz = axes[5];
        float fx = axes[6];
        float fy = axes[7];
        float fz = axes[8];
        // Each face is placed half an extent out along its normal, and its edge vectors are chosen
        // so it faces outward. The bottom, x sides and z sides all take the sides colour, darkened
        // by their SHADE factors.
        face(quadsTop, cx + ux * hy, cy + uy * hy, cz + uz * hy,
             rx, ry, rz, hx, -fx, -fy, -fz, hz, shade(top, SHADE[0]), grid);
        face(quadsBottom, cx - ux * hy, cy - uy * hy, cz - uz * hy,
             rx, ry, rz, hx, fx, fy, fz, hz, shade(sides, SHADE[3]), grid);
        face(quadsSides, cx + rx * hx, cy + ry * hx, cz + rz * hx,
             -fx, -fy, -fz, hz, ux, uy, uz, hy, shade(sides, SHADE[1]), grid);
        face(quadsSides, cx - rx * hx, cy - ry * hx, cz - rz * hx,
             fx, fy, fz, hz, ux, uy, uz, hy, shade(sides, SHADE[1]), grid);
        face(quadsSides, cx + fx * hz, cy + fy * hz, cz + fz * hz,
             rx, ry, rz, hx, ux, uy, uz, hy, shade(sides, SHADE[2]), grid);
        face(quadsSides, cx - fx * hz, cy - fy * hz, cz - fz * hz,
             -rx, -ry, -rz, hx, ux, uy, uz, hy, shade(sides, SHADE[2]), grid);
    }

    /** A box with one colour on every side. */
    static void box(ViewQuads quadsTop, ViewQuads quadsSides, ViewQuads quadsBottom,
                    float cx, float cy, float cz, float[] axes,
                    float hx, float hy, float hz, int color, float grid) {
        box(quadsTop, quadsSides, quadsBottom, cx, cy, cz, axes, hx, hy, hz, color, color, grid);
    }

    /**
     * One face centred at {@code (cx, cy, cz)}, with half extents
     * {@code hu} along u and {@code hv} along v, drawn full-bright as a
     * grid of equal quads.
     */
    private static void face(ViewQuads quads, float cx, float cy, float cz,
                             float ux, float uy, float uz, float hu,
                             float vx, float vy, float vz, float hv,
                             int color, float grid) {
        // Cells about grid wide, 1 to 12 along each edge.
        int nu = Math.max(1, Math.min(12, Math.round(2f * hu / grid)));
        int nv = Math.max(1, Math.min(12, Math.round(2f * hv / grid)));
        float du = hu / nu;
        float dv = hv / nv;
        for (int i = 0; i < nu; i++) {
            // u is the centre of cell i: with hu 1.5 and nu 3, the cells sit at -1, 0 and 1.
            float u = -hu + du * (2 * i + 1);
            for (int j = 0; j < nv; j++) {
                float v = -hv + dv * (2 * j + 1);
                // The edge vectors are half a cell long, so each plane covers one cell. 0xF000F0
                // is the light value used for full-bright quads.
                quads.plane(cx + ux * u + vx * v, cy + uy * u + vy * v,
                        cz + uz * u + vz * v,
                        ux * du, uy * du, uz * du, vx * dv, vy * dv, vz * dv,
                        color, 0xF000F0);
            }
        }
    }

    /**
     * {@code argb} with its red, green and blue scaled by
     * {@code factor}; alpha is kept.
     */
    static int shade(int argb, float factor) {
        // The factor is not clamped; one above 1 can carry a channel into the next byte.
        int r = Math.round(((argb >> 16) & 255) * factor);
        int g = Math.round(((argb >> 8) & 255) * factor);
        int b = Math.round((argb & 255) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
