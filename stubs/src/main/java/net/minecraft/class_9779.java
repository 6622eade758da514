// Stand-in for Minecraft 1.21.11's class_9779 (client/render/RenderTickCounter): plain, called members only.
package net.minecraft;

/** How far the frame is between two ticks. */
public interface class_9779 {
    float method_60637(boolean ignoreFreeze); // getTickProgress

    /** A counter that always says the given progress. */
    static class_9779 fixed(float progress) { return ignoreFreeze -> progress; }
}
