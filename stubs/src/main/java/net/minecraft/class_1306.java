// Stand-in for Minecraft 1.21.11's class_1306 (util/Arm): plain, called members only.
package net.minecraft;

public enum class_1306 implements class_3542 {
    field_6182, field_6183;
    public class_1306 method_5928() { return null; } // getOpposite
}
