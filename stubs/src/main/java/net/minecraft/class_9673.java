// Stand-in for Minecraft 1.21.11's class_9673 (client/sound/BufferedAudioStream): plain, called members only.
package net.minecraft;

public interface class_9673 extends class_9672 {
    default boolean method_59758(it.unimi.dsi.fastutil.floats.FloatConsumer p0) { return false; } // read
}
