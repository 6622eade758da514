// Stand-in for Minecraft 1.21.11's class_1144 (client/sound/SoundManager): plain, called members only.
package net.minecraft;

public class class_1144 {
    public class_1140.class_11518 method_4873(class_1113 p0) { return null; } // play
}
