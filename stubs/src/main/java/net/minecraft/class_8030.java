// Stand-in for Minecraft 1.21.11's class_8030 (client/gui/ScreenRect): plain, called members only.
package net.minecraft;

public record class_8030(int comp_1196, int comp_1197) {
    public static class_8030 method_48248() { return null; } // empty
    public int method_49618() { return 0; } // getTop
    public int method_49619() { return 0; } // getBottom
    public int method_49620() { return 0; } // getLeft
    public int method_49621() { return 0; } // getRight
    public class_8030 method_49701(class_8030 p0) { return null; } // intersection
    public class_8030 method_65185(org.joml.Matrix3x2f p0) { return null; } // ?
    public class_8030 method_71523(org.joml.Matrix3x2f p0) { return null; } // ?
}
