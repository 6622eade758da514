// Stand-in for Minecraft 1.21.11's class_4234 (client/sound/AudioStream): plain, called members only.
package net.minecraft;

/** A stream of decoded audio in a format. */
public interface class_4234 extends java.io.Closeable {
    javax.sound.sampled.AudioFormat method_19719(); // getFormat
}
