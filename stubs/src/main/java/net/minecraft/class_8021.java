// Stand-in for Minecraft 1.21.11's class_8021 (client/gui/widget/Widget): plain, called members only.
package net.minecraft;

public interface class_8021 {
    default void method_46419(int p0) { } // setY
    default void method_46421(int p0) { } // setX
    default int method_46426() { return 0; } // getX
    default int method_46427() { return 0; } // getY
}
