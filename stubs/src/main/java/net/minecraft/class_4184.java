// Stand-in for Minecraft 1.21.11's class_4184 (client/render/Camera): plain, called members only.
package net.minecraft;

public class class_4184 {
    public boolean field_18719; // thirdPerson
    public void method_19321(class_1922 p0, class_1297 p1, boolean p2, boolean p3, float p4) { } // update
    public void method_19325(float p0, float p1) { } // setRotation
    public void method_19327(double p0, double p1, double p2) { } // setPos
    public float method_19329() { return 0; } // getPitch
    public float method_19330() { return 0; } // getYaw
    public org.joml.Quaternionf method_23767() { return null; } // getRotation
}
