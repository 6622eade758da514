// Stand-in for Minecraft 1.21.11's class_1945 (world/ModifiableWorld): plain, called members only.
package net.minecraft;

public interface class_1945 {
    default boolean method_30092(class_2338 p0, class_2680 p1, int p2, int p3) { return false; } // setBlockState
}
