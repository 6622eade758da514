// Stand-in for Minecraft 1.21.11's class_1806 (item/FilledMapItem): plain, called members only.
package net.minecraft;

public class class_1806 extends class_1792 {
    public static class_22 method_8001(class_1799 p0, class_1937 p1) { return null; } // getMapState
}
