// Stand-in for Minecraft 1.21.11's class_5134 (entity/attribute/EntityAttributes): plain, called members only.
package net.minecraft;

public class class_5134 {
    /** The walking speed attribute (base 0.1). */
    public static final class_6880<?> field_23719 = class_6880.method_40223("minecraft:movement_speed"); // MOVEMENT_SPEED
}
