// Stand-in for Minecraft 1.21.11's class_3419 (sound/SoundCategory): plain, called members only.
package net.minecraft;

public enum class_3419 {
    field_15247, field_15254;
}
