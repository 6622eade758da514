// Stand-in for Minecraft 1.21.11's class_10789 (uniform type): plain, called members only.
package net.minecraft;

public enum class_10789 {
    field_60031 // UNIFORM_BUFFER
}
