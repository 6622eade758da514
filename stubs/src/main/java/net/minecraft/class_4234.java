// Stand-in for Minecraft 1.21.11's class_4234 (client/sound/AudioStream): plain, called members only.
package net.minecraft;

public interface class_4234 extends java.io.Closeable {
    default javax.sound.sampled.AudioFormat method_19719() { return null; } // getFormat
}
