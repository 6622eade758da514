// Stand-in for Minecraft 1.21.11's class_3610 (fluid/FluidState): plain, called members only.
package net.minecraft;

public class class_3610 extends class_2688 {
    public class_2680 method_15759() { return null; } // getBlockState
    public boolean method_15767(class_6862 p0) { return false; } // isIn
    public boolean method_15769() { return false; } // isEmpty
    public boolean method_15771() { return false; } // isStill
}
