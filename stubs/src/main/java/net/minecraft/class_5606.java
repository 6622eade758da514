// Stand-in for Minecraft 1.21.11's class_5606 (client/model/ModelPartBuilder): plain, called members only.
package net.minecraft;

public class class_5606 {
    public class_5606 method_32097(float p0, float p1, float p2, float p3, float p4, float p5) { return null; } // cuboid
    public class_5606 method_32098(float p0, float p1, float p2, float p3, float p4, float p5, class_5605 p6) { return null; } // cuboid
    public class_5606 method_32101(int p0, int p1) { return null; } // uv
    public class_5606 method_32106(boolean p0) { return null; } // mirrored
    public java.util.List method_32107() { return null; } // build
    public static class_5606 method_32108() { return null; } // create
}
