// Stand-in for Minecraft 1.21.11's class_1113 (client/sound/SoundInstance): plain, called members only.
package net.minecraft;

/** A sound to play: which sound, in which category, how loud and where. */
public interface class_1113 {
    static class_5819 method_43221() { return class_5819.method_43049(java.util.concurrent.ThreadLocalRandom.current().nextLong()); } // createRandom

    class_2960 soundId();

    float volume();

    float pitch();

    /** How the sound fades with distance. */
    public static enum class_1114 {
        field_5478, // NONE
        LINEAR;
    }
}
