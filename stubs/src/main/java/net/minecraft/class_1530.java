// Stand-in for Minecraft 1.21.11's class_1530 (entity/decoration/AbstractDecorationEntity): plain, called members only.
package net.minecraft;

/** Hangs on the side of a block, facing away from it. */
public abstract class class_1530 extends class_9691 {
    protected class_2350 facing;

    protected class_1530(class_1937 world, class_2338 pos, class_2350 facing) {
        super(world, pos);
        this.facing = facing;
        refreshPositionAndAngles(pos.method_10263() + 0.5 - facing.method_10148() * 0.46875, pos.method_10264() + 0.5 - facing.method_10164() * 0.46875,
                pos.method_10260() + 0.5 - facing.method_10165() * 0.46875, yaw(facing), 0);
        width = height = 0.75F;
    }

    private static float yaw(class_2350 facing) {
        return switch (facing) { case field_11039 -> 90; case field_11043 -> 180; case field_11034 -> -90; default -> 0; };
    }

    @Override public class_2350 method_5735() { return facing; } // getHorizontalFacing
}
