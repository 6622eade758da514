// Stand-in for Minecraft 1.21.11's class_1920 (world/BlockRenderView): plain, called members only.
package net.minecraft;

public interface class_1920 extends class_1922 {
    default int method_8314(class_1944 p0, class_2338 p1) { return 0; } // getLightLevel
}
