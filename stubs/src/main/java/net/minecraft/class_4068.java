// Stand-in for Minecraft 1.21.11's class_4068 (client/gui/Drawable): plain, called members only.
package net.minecraft;

/** Something drawn on a screen. */
public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta); // render
}
