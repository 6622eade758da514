// Stand-in for Minecraft 1.21.11's class_364 (client/gui/Element): plain, called members only.
package net.minecraft;

/** Something on a screen that takes mouse and keyboard input. */
public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; } // mouseClicked
    default boolean method_25406(class_11909 click) { return false; } // mouseReleased
    default boolean method_25403(class_11909 click, double deltaX, double deltaY) { return false; } // mouseDragged
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; } // mouseScrolled
    default boolean method_25404(class_11908 input) { return false; } // keyPressed
    default boolean method_16803(class_11908 input) { return false; } // keyReleased
    default boolean method_25400(class_11905 input) { return false; } // charTyped
    default boolean method_25405(double mouseX, double mouseY) { return false; } // isMouseOver
    void method_25365(boolean focused); // setFocused
    boolean method_25370(); // isFocused
}
