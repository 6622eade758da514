// Stand-in for Minecraft 1.21.11's class_1920 (world/BlockRenderView): plain, called members only.
package net.minecraft;

public interface class_1920 extends class_1922 {
    /** Full sky light everywhere, no block light: the stand-in has no light sources. */
    default int method_8314(class_1944 type, class_2338 pos) { return type == class_1944.field_9284 ? 15 : 0; } // getLightLevel
}
