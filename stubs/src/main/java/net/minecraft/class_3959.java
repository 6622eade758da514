// Stand-in for Minecraft 1.21.11's class_3959 (world/RaycastContext): plain, called members only.
package net.minecraft;

public class class_3959 {
    public static enum class_242 {
        field_1347, field_1348;
    }
    public static enum class_3960 {
        field_17558, field_23142;
    }
}
