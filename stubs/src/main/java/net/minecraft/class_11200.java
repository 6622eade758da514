// Stand-in for Minecraft 1.21.11's class_11200 (?): plain, called members only.
package net.minecraft;

public class class_11200 {
    /** Something placed in the world that can say where it is. */
    public static interface class_11297 {
        class_243 method_71156(); // getCameraPos
    }
}
