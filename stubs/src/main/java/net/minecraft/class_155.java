// Stand-in for Minecraft 1.21.11's class_155 (SharedConstants): plain, called members only.
package net.minecraft;

public class class_155 {
    private static final class_6489 VERSION = new class_6489.class_11175("1.21.11", "1.21.11", new class_6595(4671, "main"));

    public static class_6489 method_16673() { return VERSION; } // getGameVersion
}
