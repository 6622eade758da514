// Stand-in for Minecraft 1.21.11's class_2741 (state/property/Properties): plain, called members only.
package net.minecraft;

public class class_2741 {
    public static final class_2746 field_12519 = class_2746.method_11825("up"); // UP
    public static final class_2746 field_12546 = class_2746.method_11825("down"); // DOWN
    public static final class_2746 field_12489 = class_2746.method_11825("north"); // NORTH
    public static final class_2746 field_12487 = class_2746.method_11825("east"); // EAST
    public static final class_2746 field_12540 = class_2746.method_11825("south"); // SOUTH
    public static final class_2746 field_12527 = class_2746.method_11825("west"); // WEST
    public static final class_2746 field_12548 = class_2746.method_11825("lit"); // LIT
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged"); // WATERLOGGED
    public static final class_2746 field_12497 = class_2746.method_11825("triggered"); // TRIGGERED
    public static final class_2754<class_2350> field_12525 = class_2754.method_11850("facing", class_2350.class); // FACING
    public static final class_2754<class_2350> field_12481 = class_2754.method_11849("facing", class_2350.class, d -> d.method_10166() != class_2350.class_2351.field_11052); // HORIZONTAL_FACING
    public static final class_2754<class_2350> field_12545 = class_2754.method_11849("facing", class_2350.class, d -> d != class_2350.field_11036); // HOPPER_FACING
    public static final class_2754<class_2350> field_28062 = class_2754.method_11849("vertical_direction", class_2350.class, d -> d.method_10166() == class_2350.class_2351.field_11052); // VERTICAL_DIRECTION
    public static final class_2754<class_2350.class_2351> field_12496 = class_2754.method_11850("axis", class_2350.class_2351.class); // AXIS
    public static final class_2754<class_2350.class_2351> field_12529 = class_2754.method_11849("axis", class_2350.class_2351.class, a -> a != class_2350.class_2351.field_11052); // HORIZONTAL_AXIS
    public static final class_2754<class_2760> field_12518 = class_2754.method_11850("half", class_2760.class); // BLOCK_HALF
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class); // DOUBLE_BLOCK_HALF
    public static final class_2754<Slab> field_12485 = class_2754.method_11850("type", Slab.class); // SLAB_TYPE
    public static final class_2754<Hinge> field_12520 = class_2754.method_11850("hinge", Hinge.class); // DOOR_HINGE
    public static final class_2754<Face> field_12555 = class_2754.method_11850("face", Face.class); // BLOCK_FACE
    public static final class_2754<Orientation> field_23333 = class_2754.method_11850("orientation", Orientation.class); // ORIENTATION
    public static final class_2758 field_12532 = class_2758.method_11867("rotation", 0, 15); // ROTATION
    public static final class_2758 field_12543 = class_2758.method_11867("pickles", 1, 4); // PICKLES
    public static final class_2758 field_27220 = class_2758.method_11867("candles", 1, 4); // CANDLES
    public static final class_2758 field_12538 = class_2758.method_11867("level", 0, 15); // LEVEL_15

    /** Values of the properties above whose enums the stand-in has no class for. */
    public enum Slab implements class_3542 { TOP, BOTTOM, DOUBLE; @Override public String method_15434() { return name().toLowerCase(); } }
    public enum Hinge implements class_3542 { LEFT, RIGHT; @Override public String method_15434() { return name().toLowerCase(); } }
    public enum Face implements class_3542 { FLOOR, WALL, CEILING; @Override public String method_15434() { return name().toLowerCase(); } }
    public enum Orientation implements class_3542 {
        DOWN_EAST, DOWN_NORTH, DOWN_SOUTH, DOWN_WEST, UP_EAST, UP_NORTH, UP_SOUTH, UP_WEST, WEST_UP, EAST_UP, NORTH_UP, SOUTH_UP;
        @Override public String method_15434() { return name().toLowerCase(); }
    }
}
