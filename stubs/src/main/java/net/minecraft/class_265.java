// Stand-in for Minecraft 1.21.11's class_265 (util/shape/VoxelShape): plain, called members only.
package net.minecraft;

public abstract class class_265 {
    public double method_1105(class_2350.class_2351 p0) { return 0; } // getMax
    public class_238 method_1107() { return null; } // getBoundingBox
    public boolean method_1110() { return false; } // isEmpty
}
