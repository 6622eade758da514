// Stand-in for Minecraft 1.21.11's class_5603 (client/model/ModelTransform): plain, called members only.
package net.minecraft;

/** Pivot, angles (radians) and scale of a model part. */
public record class_5603(float comp_2997, float comp_2998, float comp_2999, float pitch, float yaw, float roll,
                         float xScale, float yScale, float zScale) {
    public static final class_5603 field_27701 = new class_5603(0, 0, 0, 0, 0, 0, 1, 1, 1); // NONE

    public static class_5603 origin(float pivotX, float pivotY, float pivotZ) {
        return new class_5603(pivotX, pivotY, pivotZ, 0, 0, 0, 1, 1, 1);
    }

    public static class_5603 method_32091(float pivotX, float pivotY, float pivotZ, float pitch, float yaw, float roll) { // of
        return new class_5603(pivotX, pivotY, pivotZ, pitch, yaw, roll, 1, 1, 1);
    }
}
