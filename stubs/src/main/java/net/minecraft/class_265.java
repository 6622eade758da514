// Stand-in for Minecraft 1.21.11's class_265 (util/shape/VoxelShape): plain, called members only.
package net.minecraft;

import java.util.List;

/** A block's shape as boxes in the block's own coordinates (0..1). */
public abstract class class_265 {
    public static final class_265 EMPTY = of();
    public static final class_265 FULL_CUBE = of(new class_238(0, 0, 0, 1, 1, 1));

    /**
     * Keeps the boxes as given, without merging them; the game stores a shape as a voxel set, so
     * its box list can come back merged or split differently.
     */
    protected final List<class_238> boxes;

    protected class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    public static class_265 of(class_238... boxes) { return new class_265(List.of(boxes)) { }; }

    public List<class_238> boxes() { return boxes; }
    public boolean method_1110() { return boxes.isEmpty(); } // isEmpty
    public double method_1105(class_2350.class_2351 axis) { // getMax
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) max = Math.max(max, axis == class_2350.class_2351.field_11048 ? b.field_1320
                : axis == class_2350.class_2351.field_11052 ? b.field_1325 : b.field_1324);
        return max;
    }
    public class_238 method_1107() { // getBoundingBox
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        double x1 = 1, y1 = 1, z1 = 1, x2 = 0, y2 = 0, z2 = 0;
        for (class_238 b : boxes) {
            x1 = Math.min(x1, b.field_1323); y1 = Math.min(y1, b.field_1322); z1 = Math.min(z1, b.field_1321);
            x2 = Math.max(x2, b.field_1320); y2 = Math.max(y2, b.field_1325); z2 = Math.max(z2, b.field_1324);
        }
        return new class_238(x1, y1, z1, x2, y2, z2);
    }
}
