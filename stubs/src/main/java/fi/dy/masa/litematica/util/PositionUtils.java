// Stand-in for Litematica's fi.dy.masa.litematica.util.PositionUtils: plain, called members only.
package fi.dy.masa.litematica.util;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;

import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;

/**
 * Position math of placements. Seen from above (x east, z south): the left-right mirror (field_11300) turns z
 * around, the front-back mirror (field_11301) turns x around; a clockwise quarter turn (field_11463) takes
 * (x, z) to (-z, x). A transform mirrors first, then rotates.
 */
public class PositionUtils {
    private PositionUtils() {}

    /** The corner with the smaller coordinate on each axis. */
    public static class_2338 getMinCorner(class_2338 a, class_2338 b) {
        return new class_2338(Math.min(a.method_10263(), b.method_10263()), Math.min(a.method_10264(), b.method_10264()),
                Math.min(a.method_10260(), b.method_10260()));
    }

    /** The offset from a region's first to its last block for a signed size: 5 gives 4, -5 gives -4, 0 gives 0. */
    public static class_2338 getRelativeEndPositionFromAreaSize(class_2382 size) {
        return new class_2338(end(size.method_10263()), end(size.method_10264()), end(size.method_10260()));
    }

    public static class_2338 getTransformedBlockPos(class_2338 pos, class_2415 mirror, class_2470 rotation) {
        int[] v = {pos.method_10263(), pos.method_10264(), pos.method_10260()};
        transform(v, mirror, rotation);
        return new class_2338(v[0], v[1], v[2]);
    }

    /**
     * A position relative to a sub-region's position, turned by the sub-region's mirror and rotation and then by
     * the placement's.
     */
    public static class_2338 getTransformedPlacementPosition(class_2338 pos, SchematicPlacement placement,
                                                             SubRegionPlacement subRegion) {
        int[] v = {pos.method_10263(), pos.method_10264(), pos.method_10260()};
        transform(v, subRegion.getMirror(), subRegion.getRotation());
        transform(v, placement.getMirror(), placement.getRotation());
        return new class_2338(v[0], v[1], v[2]);
    }

    private static int end(int size) {
        return size > 0 ? size - 1 : size < 0 ? size + 1 : 0;
    }

    /** Mirrors, then rotates {x, y, z} in place. */
    public static void transform(int[] v, class_2415 mirror, class_2470 rotation) {
        mirror(v, mirror);
        rotate(v, rotation);
    }

    /** Undoes {@link #transform}: rotates back, then mirrors. */
    public static void untransform(int[] v, class_2415 mirror, class_2470 rotation) {
        rotate(v, rotation == class_2470.field_11463 ? class_2470.field_11465
                : rotation == class_2470.field_11465 ? class_2470.field_11463 : rotation);
        mirror(v, mirror);
    }

    private static void mirror(int[] v, class_2415 mirror) {
        if (mirror == class_2415.field_11300) {
            v[2] = -v[2];
        } else if (mirror == class_2415.field_11301) {
            v[0] = -v[0];
        }
    }

    private static void rotate(int[] v, class_2470 rotation) {
        int x = v[0];
        int z = v[2];
        if (rotation == class_2470.field_11463) {
            v[0] = -z;
            v[2] = x;
        } else if (rotation == class_2470.field_11464) {
            v[0] = -x;
            v[2] = -z;
        } else if (rotation == class_2470.field_11465) {
            v[0] = z;
            v[2] = -x;
        }
    }
}
