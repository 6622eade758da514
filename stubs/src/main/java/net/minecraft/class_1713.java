// Stand-in for Minecraft 1.21.11's class_1713 (screen/slot/SlotActionType): plain, called members only.
package net.minecraft;

public enum class_1713 {
    field_7790, // PICKUP
    field_7791, // SWAP
    field_7795 // THROW
}
