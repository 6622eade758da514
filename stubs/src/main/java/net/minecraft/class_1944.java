// Stand-in for Minecraft 1.21.11's class_1944 (world/LightType): plain, called members only.
package net.minecraft;

public enum class_1944 {
    field_9284, // SKY
    field_9282 // BLOCK
}
