// Stand-in for Minecraft 1.21.11's class_9871 (entity/boss/dragon/EnderDragonFrameTracker): plain, called members only.
package net.minecraft;

/** The dragon's last 64 heights and yaws, newest first. */
public class class_9871 {
    private final double[] y = new double[64];
    private final float[] yaw = new float[64];
    private int index = -1;

    public void method_61483(double y, float yaw) { // tick
        // Older entries read 0 until they are written; the game fills all 64 with the first frame.
        index = (index + 1) % 64;
        this.y[index] = y;
        this.yaw[index] = yaw;
    }
    public double y(int ago) { return y[Math.floorMod(index - ago, 64)]; }
    public float yaw(int ago) { return yaw[Math.floorMod(index - ago, 64)]; }
}
