// Stand-in for Minecraft 1.21.11's class_11231 (?): plain, called members only.
package net.minecraft;

public class class_11231 {
    public static class_11231 method_70899() { return null; } // ?
}
