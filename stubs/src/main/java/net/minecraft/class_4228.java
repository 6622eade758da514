// Stand-in for Minecraft 1.21.11's class_4228 (client/sound/OggAudioStream): plain, called members only.
package net.minecraft;

public class class_4228 implements class_9673 {
}
