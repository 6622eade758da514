// Stand-in for Minecraft 1.21.11's class_3620 (block/MapColor): plain, called members only.
package net.minecraft;

public class class_3620 {
    public static class_3620 field_16008; // CLEAR
    public int field_16011; // color
    public int field_16021; // id
    public int method_15820(class_3620.class_6594 p0) { return 0; } // getRenderColor
    public static class_3620 method_38479(int p0) { return null; } // get
    public static int method_38480(int p0) { return 0; } // getRenderColor
    public static enum class_6594 {
        field_34759, field_34760, field_34761;
    }
}
