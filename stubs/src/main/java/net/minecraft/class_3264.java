// Stand-in for Minecraft 1.21.11's class_3264 (resource/ResourceType): plain, called members only.
package net.minecraft;

public enum class_3264 {
    field_14188;
}
