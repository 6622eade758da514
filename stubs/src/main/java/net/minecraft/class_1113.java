// Stand-in for Minecraft 1.21.11's class_1113 (client/sound/SoundInstance): plain, called members only.
package net.minecraft;

public interface class_1113 {
    static class_5819 method_43221() { return null; } // createRandom
    public static enum class_1114 {
        field_5478;
    }
}
