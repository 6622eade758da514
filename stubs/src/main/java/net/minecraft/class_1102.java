// Stand-in for Minecraft 1.21.11's class_1102 (client/sound/AbstractSoundInstance): plain, called members only.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
}
