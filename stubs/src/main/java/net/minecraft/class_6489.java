// Stand-in for Minecraft 1.21.11's class_6489 (GameVersion): plain, called members only.
package net.minecraft;

public interface class_6489 {
    default class_6595 comp_4026() { return null; } // ?
    public static class class_11175 {
        public class_6595 comp_4026; // ?
    }
}
