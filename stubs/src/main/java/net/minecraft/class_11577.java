// Stand-in for Minecraft 1.21.11's class_11577 (copper golem state): plain, called members only.
package net.minecraft;

public enum class_11577 {
    field_61292 // IDLE
}
