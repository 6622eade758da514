// Stand-in for Minecraft 1.21.11's class_2902 (world/Heightmap): plain, called members only.
package net.minecraft;

public class class_2902 {
    public static enum class_2903 implements class_3542 {
        field_13197, field_13202;
    }
}
