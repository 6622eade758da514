// Stand-in for Minecraft 1.21.11's class_7833 (util/math/RotationAxis): plain, called members only.
package net.minecraft;

public interface class_7833 {
    class_7833 field_40714 = null; // POSITIVE_X
    class_7833 field_40716 = null; // POSITIVE_Y
    class_7833 field_40718 = null; // POSITIVE_Z
}
