// Stand-in for Minecraft 1.21.11's class_9871 (entity/boss/dragon/EnderDragonFrameTracker): plain, called members only.
package net.minecraft;

public class class_9871 {
    public void method_61483(double p0, float p1) { } // tick
}
