// Stand-in for Litematica's fi.dy.masa.litematica.util.RayTraceUtils: plain, called members only.
package fi.dy.masa.litematica.util;

import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3965;

/**
 * Traces the entity's line of sight block by block through the world and the schematic world together; blocks
 * count as whole cubes. The first cell that holds a planned block the world lacks (air or a replaceable block
 * there) is a schematic hit, the first one with a world block a vanilla hit.
 */
public class RayTraceUtils {
    private RayTraceUtils() {}

    /** What the trace hit; {@code null} if nothing within {@code range}. */
    public static RayTraceWrapper getGenericTrace(class_1937 world, class_1297 entity, double range) {
        class_243 eye = entity.method_33571();
        class_243 look = entity.method_5720();
        if (world == null || eye == null || look == null) {
            return null;
        }
        WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
        double dx = look.field_1352;
        double dy = look.field_1351;
        double dz = look.field_1350;
        int x = (int) Math.floor(eye.field_1352);
        int y = (int) Math.floor(eye.field_1351);
        int z = (int) Math.floor(eye.field_1350);
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        // distance along the ray to the next cell border per axis, and between two borders
        double nextX = border(eye.field_1352, x, dx);
        double nextY = border(eye.field_1351, y, dy);
        double nextZ = border(eye.field_1350, z, dz);
        double perX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double perY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double perZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        double t = 0;
        class_2350 side = facing(dx, dy, dz);
        while (t <= range) {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 present = world.method_8320(pos);
            class_2680 planned = schematic == null ? null : schematic.method_8320(pos);
            boolean worldBlock = present != null && !present.method_26215();
            RayTraceWrapper.HitType type = null;
            if (planned != null && !planned.method_26215() && (!worldBlock || present.method_45474())) {
                type = RayTraceWrapper.HitType.SCHEMATIC_BLOCK;
            } else if (worldBlock) {
                type = RayTraceWrapper.HitType.VANILLA_BLOCK;
            }
            if (type != null) {
                class_243 at = new class_243(eye.field_1352 + dx * t, eye.field_1351 + dy * t, eye.field_1350 + dz * t);
                return new RayTraceWrapper(type, new class_3965(at, side, pos, t == 0));
            }
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                nextX += perX;
                x += stepX;
                side = stepX > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (nextY <= nextZ) {
                t = nextY;
                nextY += perY;
                y += stepY;
                side = stepY > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = nextZ;
                nextZ += perZ;
                z += stepZ;
                side = stepZ > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        return null;
    }

    private static double border(double start, int cell, double direction) {
        if (direction > 0) {
            return (cell + 1 - start) / direction;
        }
        if (direction < 0) {
            return (cell - start) / direction;
        }
        return Double.POSITIVE_INFINITY;
    }

    /** The face looked at from inside the first cell: the one facing back along the largest look component. */
    private static class_2350 facing(double dx, double dy, double dz) {
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        double az = Math.abs(dz);
        if (ay >= ax && ay >= az) {
            return dy > 0 ? class_2350.field_11033 : class_2350.field_11036;
        }
        if (ax >= az) {
            return dx > 0 ? class_2350.field_11039 : class_2350.field_11034;
        }
        return dz > 0 ? class_2350.field_11043 : class_2350.field_11035;
    }

    /** A trace result: what kind of block was hit and where. */
    public static class RayTraceWrapper {
        public enum HitType {
            SCHEMATIC_BLOCK,
            VANILLA_BLOCK
        }

        private final HitType type;
        private final class_3965 blockHit;

        public RayTraceWrapper(HitType type, class_3965 blockHit) {
            this.type = type;
            this.blockHit = blockHit;
        }

        public HitType getHitType() {
            return this.type;
        }

        public class_3965 getBlockHitResult() {
            return this.blockHit;
        }
    }
}
