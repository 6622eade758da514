// Stand-in for Minecraft 1.21.11's class_2415 (util/BlockMirror): plain, called members only.
package net.minecraft;

public enum class_2415 implements class_3542 {
    field_11300, field_11301, field_11302;
}
