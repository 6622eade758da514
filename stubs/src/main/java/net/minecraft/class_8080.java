// Stand-in for Minecraft 1.21.11's class_8080 (entity/LimbAnimator): plain, called members only.
package net.minecraft;

public class class_8080 {
    public float method_48570(float p0) { return 0; } // getSpeed
    public float method_48572(float p0) { return 0; } // getPos
}
