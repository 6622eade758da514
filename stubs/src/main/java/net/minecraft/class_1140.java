// Stand-in for Minecraft 1.21.11's class_1140 (client/sound/SoundSystem): plain, called members only.
package net.minecraft;

/** The sound system. */
public class class_1140 {
    /** Whether a sound started. */
    public static enum class_11518 {
        STARTED, NOT_STARTED;
    }
}
