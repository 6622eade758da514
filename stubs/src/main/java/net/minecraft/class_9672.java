// Stand-in for Minecraft 1.21.11's class_9672 (client/sound/NonRepeatingAudioStream): plain, called members only.
package net.minecraft;

/** An audio stream that plays once. */
public interface class_9672 extends class_4234 {
}
