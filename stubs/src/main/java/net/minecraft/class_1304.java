// Stand-in for Minecraft 1.21.11's class_1304 (entity/EquipmentSlot): plain, called members only.
package net.minecraft;

public enum class_1304 implements class_3542 {
    field_6166, field_6172, field_6174;
}
