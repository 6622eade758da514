// Stand-in for Minecraft 1.21.11's class_2470 (util/BlockRotation): plain, called members only.
package net.minecraft;

public enum class_2470 implements class_3542 {
    field_11463, field_11464, field_11465, field_11467;
    public class_2470 method_10501(class_2470 p0) { return null; } // rotate
}
