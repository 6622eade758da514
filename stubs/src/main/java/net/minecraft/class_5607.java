// Stand-in for Minecraft 1.21.11's class_5607 (client/model/TexturedModelData): plain, called members only.
package net.minecraft;

public class class_5607 {
    public class_630 method_32109() { return null; } // createModel
    public static class_5607 method_32110(class_5609 p0, int p1, int p2) { return null; } // of
}
