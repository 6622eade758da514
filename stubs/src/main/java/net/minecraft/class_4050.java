// Stand-in for Minecraft 1.21.11's class_4050 (entity/EntityPose): plain, called members only.
package net.minecraft;

/**
 * Only three poses here; Minecraft's EntityPose has more, such as SWIMMING.
 */
public enum class_4050 {
    field_18076, // STANDING
    field_18078, // SLEEPING
    field_18081 // CROUCHING
}
