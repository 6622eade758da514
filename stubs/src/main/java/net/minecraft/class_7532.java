// Stand-in for Minecraft 1.21.11's class_7532 (client/gui/PlayerSkinDrawer): plain, called members only.
package net.minecraft;

/** Draws a player's face from a skin; nothing is drawn here. */
public class class_7532 {
    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) { } // draw
}
