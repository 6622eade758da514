// Stand-in for Minecraft 1.21.11's class_9779 (client/render/RenderTickCounter): plain, called members only.
package net.minecraft;

public interface class_9779 {
    default float method_60637(boolean p0) { return 0; } // getTickDelta
}
