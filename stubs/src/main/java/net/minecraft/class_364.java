// Stand-in for Minecraft 1.21.11's class_364 (client/gui/Element): plain, called members only.
package net.minecraft;

public interface class_364 {
    default boolean method_16803(int p0, int p1, int p2) { return false; } // keyReleased
    default void method_25365(boolean p0) { } // setFocused
    default boolean method_25370() { return false; } // isFocused
    default boolean method_25400(char p0, int p1) { return false; } // charTyped
    default boolean method_25401(double p0, double p1, double p2, double p3) { return false; } // mouseScrolled
    default boolean method_25402(double p0, double p1, int p2) { return false; } // mouseClicked
    default boolean method_25403(double p0, double p1, int p2, double p3, double p4) { return false; } // mouseDragged
    default boolean method_25404(int p0, int p1, int p2) { return false; } // keyPressed
    default boolean method_25405(double p0, double p1) { return false; } // isMouseOver
    default boolean method_25406(double p0, double p1, int p2) { return false; } // mouseReleased
}
