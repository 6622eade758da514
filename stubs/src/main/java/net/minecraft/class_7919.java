// Stand-in for Minecraft 1.21.11's class_7919 (client/gui/tooltip/Tooltip): plain, called members only.
package net.minecraft;

public class class_7919 {
    public static class_7919 method_47407(class_2561 p0) { return null; } // of
}
