// Stand-in for Minecraft 1.21.11's class_8921 (world/tick/TickManager): plain, called members only.
package net.minecraft;

public class class_8921 {
    public float tickRate = 20.0F;

    public float method_54748() { return tickRate; } // getTickRate
}
