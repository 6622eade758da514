// Stand-in for Minecraft 1.21.11's class_5251 (text/TextColor): plain, called members only.
package net.minecraft;

public class class_5251 {
    public int method_27716() { return 0; } // getRgb
    public static class_5251 method_27717(int p0) { return null; } // fromRgb
}
