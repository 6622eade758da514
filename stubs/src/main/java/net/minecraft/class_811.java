// Stand-in for Minecraft 1.21.11's class_811 (item/ModelTransformationMode): plain, called members only.
package net.minecraft;

public enum class_811 implements class_3542 {
    field_4319, field_4320, field_4321, field_4322, field_4323;
}
