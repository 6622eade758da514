// Stand-in for Minecraft 1.21.11's class_155 (SharedConstants): plain, called members only.
package net.minecraft;

public class class_155 {
    public static class_6489 method_16673() { return null; } // getGameVersion
}
