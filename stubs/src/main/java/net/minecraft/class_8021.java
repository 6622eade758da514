// Stand-in for Minecraft 1.21.11's class_8021 (client/gui/widget/Widget): plain, called members only.
package net.minecraft;

/** Something placed on a screen at a position. */
public interface class_8021 {
    void method_46421(int x); // setX
    void method_46419(int y); // setY
    int method_46426(); // getX
    int method_46427(); // getY
}
