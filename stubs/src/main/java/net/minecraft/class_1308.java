// Stand-in for Minecraft 1.21.11's class_1308 (entity/mob/MobEntity): plain, called members only.
package net.minecraft;

public abstract class class_1308 extends class_1309 implements class_9460 {
    protected class_1308(class_1937 world) { super(world); }
}
