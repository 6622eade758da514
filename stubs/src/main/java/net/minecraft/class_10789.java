// Stand-in for Minecraft 1.21.11's class_10789 (?): plain, called members only.
package net.minecraft;

public class class_10789 {
    public static class_10789 field_60031; // ?
}
