// Stand-in for Minecraft 1.21.11's class_11659 (client/render/command/OrderedRenderCommandQueue): plain, called members only.
package net.minecraft;

/** A render command queue split into ordered groups; the queue itself is group 0. */
public interface class_11659 extends class_11785 {
    class_11785 method_73529(int order); // getBatchingQueue
}
