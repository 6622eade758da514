// Stand-in for Minecraft 1.21.11's class_11256 (client/gui/render/state/special/SpecialGuiElementRenderState): plain, called members only.
package net.minecraft;

/** A gui element drawn by its own renderer into a rectangle. */
public interface class_11256 extends class_11384 {
    int comp_4122(); // x1
    int comp_4123(); // y1
    int comp_4124(); // x2
    int comp_4125(); // y2
    float comp_4133(); // scale
    class_8030 comp_4128(); // scissorArea

    /** The rectangle, cut to the scissor area when there is one (null if nothing is left). */
    static class_8030 method_71535(int x1, int y1, int x2, int y2, class_8030 scissorArea) { // createBounds
        class_8030 rect = new class_8030(x1, y1, x2 - x1, y2 - y1);
        return scissorArea != null ? scissorArea.method_49701(rect) : rect;
    }
}
