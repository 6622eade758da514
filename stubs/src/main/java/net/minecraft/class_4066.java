// Stand-in for Minecraft 1.21.11's class_4066 (particle/ParticlesMode): plain, called members only.
package net.minecraft;

public enum class_4066 {
    field_18197, // ALL
    field_18198, // DECREASED
    field_18199; // MINIMAL
}
