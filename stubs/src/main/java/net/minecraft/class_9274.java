// Stand-in for Minecraft 1.21.11's class_9274 (component/type/AttributeModifierSlot): plain, called members only.
package net.minecraft;

public enum class_9274 implements class_3542 {
    ;
}
