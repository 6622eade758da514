// Stand-in for Minecraft 1.21.11's class_2400 (particle/SimpleParticleType): plain, called members only.
package net.minecraft;

public class class_2400 implements class_2394 {
}
