// Stand-in for Minecraft 1.21.11's class_2394 (particle/ParticleEffect): plain, called members only.
package net.minecraft;

public interface class_2394 {
}
