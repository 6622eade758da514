// Stand-in for Minecraft 1.21.11's class_7094 (entity/AnimationState): plain, called members only.
package net.minecraft;

public class class_7094 {
    private int startTick = Integer.MIN_VALUE;

    public void method_41322(int age) { startTick = age; } // start
    public void stop() { startTick = Integer.MIN_VALUE; }
    public boolean isRunning() { return startTick != Integer.MIN_VALUE; }
    public int startTick() { return startTick; }
}
