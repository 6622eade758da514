// Stand-in for Minecraft 1.21.11's class_2756 (block/enums/DoubleBlockHalf): plain, called members only.
package net.minecraft;

public enum class_2756 implements class_3542 {
    field_12607, field_12609;
}
