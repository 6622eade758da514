// Stand-in for Minecraft 1.21.11's class_1140 (client/sound/SoundSystem): plain, called members only.
package net.minecraft;

public class class_1140 {
    public static class class_11518 {
    }
}
