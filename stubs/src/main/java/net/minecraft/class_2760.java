// Stand-in for Minecraft 1.21.11's class_2760 (block/enums/BlockHalf): plain, called members only.
package net.minecraft;

public enum class_2760 implements class_3542 {
    field_12617;
}
