// Stand-in for Minecraft 1.21.11's class_7532 (client/gui/PlayerSkinDrawer): plain, called members only.
package net.minecraft;

public class class_7532 {
    public static void method_52722(class_332 p0, class_8685 p1, int p2, int p3, int p4) { } // draw
}
