// Stand-in for Minecraft 1.21.11's class_2682 (world/EmptyBlockView): plain, called members only.
package net.minecraft;

public enum class_2682 implements class_1922 {
    field_12294; // INSTANCE

    @Override public class_2680 method_8320(class_2338 pos) { return class_1937.air(); } // getBlockState
}
