// Stand-in for Minecraft 1.21.11's class_9673 (client/sound/BufferedAudioStream): plain, called members only.
package net.minecraft;

/** An audio stream read in blocks of interleaved float samples. */
public interface class_9673 extends class_9672 {
    /** Passes the next block of samples to the consumer; false once the stream has ended. */
    boolean method_59758(it.unimi.dsi.fastutil.floats.FloatConsumer consumer) throws java.io.IOException; // read
}
