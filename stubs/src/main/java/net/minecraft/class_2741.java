// Stand-in for Minecraft 1.21.11's class_2741 (state/property/Properties): plain, called members only.
package net.minecraft;

public class class_2741 {
    public static class_2754 field_12481; // HORIZONTAL_FACING
    public static class_2754 field_12485; // SLAB_TYPE
    public static class_2754 field_12496; // AXIS
    public static class_2754 field_12518; // BLOCK_HALF
    public static class_2754 field_12520; // DOOR_HINGE
    public static class_2754 field_12525; // FACING
    public static class_2754 field_12529; // HORIZONTAL_AXIS
    public static class_2758 field_12532; // ROTATION
    public static class_2754 field_12545; // HOPPER_FACING
    public static class_2754 field_12555; // BLOCK_FACE
    public static class_2754 field_23333; // ORIENTATION
    public static class_2754 field_28062; // VERTICAL_DIRECTION
}
