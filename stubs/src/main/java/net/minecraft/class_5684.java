// Stand-in for Minecraft 1.21.11's class_5684 (client/gui/tooltip/TooltipComponent): plain, called members only.
package net.minecraft;

public interface class_5684 {
    default int method_32661(class_327 p0) { return 0; } // getHeight
    default class_5684 method_32663(class_5632 p0) { return null; } // of
    default int method_32664(class_327 p0) { return 0; } // getWidth
    default void method_32666(class_327 p0, int p1, int p2, int p3, int p4, class_332 p5) { } // drawItems
}
