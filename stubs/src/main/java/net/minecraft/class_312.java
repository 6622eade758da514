// Stand-in for Minecraft 1.21.11's class_312 (client/Mouse): plain, called members only.
package net.minecraft;

public class class_312 {
    public class_310 field_1779; // client
    public double field_1787; // cursorDeltaY
    public double field_1789; // cursorDeltaX
    public void method_1598(long p0, double p1, double p2) { } // onMouseScroll
    public void method_1601(long p0, int p1, int p2, int p3) { } // onMouseButton
    public void method_1606(double p0) { } // updateMouse
}
