// Stand-in for Minecraft 1.21.11's class_1937 (world/World): plain, called members only.
package net.minecraft;

public abstract class class_1937 implements class_1936, java.lang.AutoCloseable {
    public class_22 method_17891(class_9209 p0) { return null; } // getMapState
    public class_5321 method_27983() { return null; } // getRegistryKey
    public class_8921 method_54719() { return null; } // getTickManager
    public class_1297 method_8469(int p0) { return null; } // getEntityById
    public boolean method_8477(class_2338 p0) { return false; } // isPosLoaded
    public void method_8486(double p0, double p1, double p2, class_3414 p3, class_3419 p4, float p5, float p6, boolean p7) { } // playSound
    public class_2818 method_8497(int p0, int p1) { return null; } // ?
    public boolean method_8520(class_2338 p0) { return false; } // hasRain
    public long method_8532() { return 0; } // getTimeOfDay
}
