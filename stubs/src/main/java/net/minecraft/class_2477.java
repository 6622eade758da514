// Stand-in for Minecraft 1.21.11's class_2477 (util/Language): plain, called members only.
package net.minecraft;

public abstract class class_2477 {
    public static class_2477 method_10517() { return null; } // getInstance
    public class_5481 method_30934(class_5348 p0) { return null; } // reorder
}
