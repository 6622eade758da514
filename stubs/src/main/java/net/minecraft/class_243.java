// Stand-in for Minecraft 1.21.11's class_243 (util/math/Vec3d): plain, called members only.
package net.minecraft;

public class class_243 {
    public double field_1350; // z
    public double field_1351; // y
    public double field_1352; // x
    public static class_243 field_1353; // ZERO
    public class_243 method_1019(class_243 p0) { return null; } // add
    public class_243 method_1020(class_243 p0) { return null; } // subtract
    public class_243 method_1021(double p0) { return null; } // multiply
    public double method_1022(class_243 p0) { return 0; } // distanceTo
    public class_243 method_1023(double p0, double p1, double p2) { return null; } // subtract
    public double method_1025(class_243 p0) { return 0; } // squaredDistanceTo
    public class_243 method_1029() { return null; } // normalize
    public class_243 method_1031(double p0, double p1, double p2) { return null; } // add
    public double method_1033() { return 0; } // length
    public double method_37267() { return 0; } // horizontalLength
}
