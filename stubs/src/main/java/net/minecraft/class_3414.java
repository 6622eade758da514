// Stand-in for Minecraft 1.21.11's class_3414 (sound/SoundEvent): plain, called members only.
package net.minecraft;

public record class_3414(class_2960 comp_3319) {
    public static class_3414 method_47908(class_2960 p0) { return null; } // of
}
