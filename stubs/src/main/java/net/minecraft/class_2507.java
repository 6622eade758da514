// Stand-in for Minecraft 1.21.11's class_2507 (nbt/NbtIo): plain, called members only.
package net.minecraft;

public class class_2507 {
    public static void method_30614(class_2487 p0, java.nio.file.Path p1) { } // writeCompressed
}
