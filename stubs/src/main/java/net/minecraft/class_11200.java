// Stand-in for Minecraft 1.21.11's class_11200 (?): plain, called members only.
package net.minecraft;

public class class_11200 {
    public static class class_11297 {
        public class_243 method_71156() { return null; } // ?
    }
}
