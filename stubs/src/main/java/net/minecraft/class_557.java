// Stand-in for Minecraft 1.21.11's class_557 (client/render/entity/model/BookModel): plain, called members only.
package net.minecraft;

public class class_557 extends class_3879 {
    public void method_17073(float p0, float p1, float p2, float p3) { } // setPageAngles
    public static class class_11650 {
    }
}
