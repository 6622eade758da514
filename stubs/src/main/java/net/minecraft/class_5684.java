// Stand-in for Minecraft 1.21.11's class_5684 (client/gui/tooltip/TooltipComponent): plain, called members only.
package net.minecraft;

/** A part of a tooltip: measured by the font, draws its text and items into the draw context. */
public interface class_5684 {
    /** The component for tooltip data; no kind of data is known here, so any data is refused. */
    static class_5684 method_32663(class_5632 data) { // of
        // This stub always throws; the game builds components for its own data, such as bundle
        // contents.
        throw new IllegalArgumentException("Unknown TooltipComponent");
    }

    int method_32661(class_327 textRenderer); // getHeight

    int method_32664(class_327 textRenderer); // getWidth

    default void method_32666(class_327 textRenderer, int x, int y, int width, int height, class_332 context) { } // drawItems
}
