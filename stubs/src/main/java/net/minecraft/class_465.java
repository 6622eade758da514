// Stand-in for Minecraft 1.21.11's class_465 (client/gui/screen/ingame/HandledScreen): plain, called members only.
package net.minecraft;

public abstract class class_465 extends class_437 implements class_3936 {
    public int field_2776; // x
    public int field_2779; // backgroundHeight
    public int field_2792; // backgroundWidth
    public int field_2800; // y
    public void method_2383(class_1735 p0, int p1, int p2, class_1713 p3) { } // onMouseClick
    public void method_2385(class_332 p0, class_1735 p1) { } // drawSlot
    public class_1735 method_64240(double p0, double p1) { return null; } // getSlotAt
    public void method_71085(class_332 p0, int p1, int p2, float p3) { } // ?
}
