// Stand-in for Minecraft 1.21.11's class_7094 (entity/AnimationState): plain, called members only.
package net.minecraft;

public class class_7094 {
    public void method_41322(int p0) { } // start
}
