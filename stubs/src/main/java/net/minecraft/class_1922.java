// Stand-in for Minecraft 1.21.11's class_1922 (world/BlockView): plain, called members only.
package net.minecraft;

public interface class_1922 extends class_5539 {
    class_2680 method_8320(class_2338 pos); // getBlockState
    /**
     * Minecraft's BlockView leaves this method abstract. In this stub it defaults to null, so a
     * view that doesn't override it has no block entities.
     */
    default class_2586 method_8321(class_2338 pos) { return null; } // getBlockEntity

    /** The block shape a ray of the given kind meets; a block without a shape of its own is a full cube, air none. */
    default class_265 shapeFor(class_2680 state, class_2338 pos, class_3959.class_3960 type) {
        if (state == null || state.method_26215()) return class_265.EMPTY;
        class_265 shape = type == class_3959.class_3960.field_17558 ? state.method_26220(this, pos) : state.method_26218(this, pos);
        return shape != null ? shape : class_265.FULL_CUBE;
    }

    /** The first block the segment from start to end meets, block by block along the way. */
    default class_3965 method_17742(class_3959 ctx) { // raycast
        class_243 a = ctx.start(), b = ctx.end();
        double dx = b.field_1352 - a.field_1352, dy = b.field_1351 - a.field_1351, dz = b.field_1350 - a.field_1350;
        int x = class_3532.method_15357(a.field_1352), y = class_3532.method_15357(a.field_1351), z = class_3532.method_15357(a.field_1350);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx), tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy),
                tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - a.field_1352 : a.field_1352 - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - a.field_1351 : a.field_1351 - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - a.field_1350 : a.field_1350 - z);
        class_2338.class_2339 pos = new class_2338.class_2339();
        // Minecraft's raycast walks until the segment ends. This stub also stops after 100,000
        // cells.
        for (int steps = 0; steps < 100_000; steps++) {
            pos.method_10103(x, y, z);
            if (y >= method_31607() && y < topYExclusive()) {
                class_2338 at = pos.method_10062();
                class_3965 best = null;
                // Only block shapes are clipped here and the context's fluid handling is ignored,
                // unlike Minecraft, which also tests fluid shapes.
                for (class_238 box : shapeFor(method_8320(at), at, ctx.shapeType()).boxes()) {
                    class_3965 hit = box.offset(x, y, z).clip(a, b, at);
                    if (hit != null && (best == null || hit.method_17784().method_1025(a) < best.method_17784().method_1025(a))) best = hit;
                }
                if (best != null) return best;
            }
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += tdx; }
            else if (ty <= tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        class_2350 side = ax >= ay && ax >= az ? (dx > 0 ? class_2350.field_11039 : class_2350.field_11034)
                : ay >= az ? (dy > 0 ? class_2350.field_11033 : class_2350.field_11036) : (dz > 0 ? class_2350.field_11043 : class_2350.field_11035);
        return class_3965.missed(b, side, class_2338.method_49637(b.field_1352, b.field_1351, b.field_1350));
    }
}
