// Stand-in for Minecraft 1.21.11's class_3486 (registry/tag/FluidTags): plain, called members only.
package net.minecraft;

public final class class_3486 {
    /** Fluid states test a fluid tag by its id: the water tag holds water, the lava tag lava. */
    public static final class_6862<Object> field_15517 = class_6862.method_40092(class_7923.FLUID_KEY, class_2960.method_60656("water")); // WATER
    public static final class_6862<Object> field_15518 = class_6862.method_40092(class_7923.FLUID_KEY, class_2960.method_60656("lava")); // LAVA

    private class_3486() { }
}
