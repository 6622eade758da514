// Stand-in for Minecraft 1.21.11's class_1922 (world/BlockView): plain, called members only.
package net.minecraft;

public interface class_1922 extends class_5539 {
    default class_3965 method_17742(class_3959 p0) { return null; } // raycast
    default class_2680 method_8320(class_2338 p0) { return null; } // getBlockState
    default class_2586 method_8321(class_2338 p0) { return null; } // getBlockEntity
}
