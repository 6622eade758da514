// Stand-in for Minecraft 1.21.11's class_1664 (entity/player/PlayerModelPart): plain, called members only.
package net.minecraft;

public enum class_1664 {
    field_7559 // CAPE
}
