// Stand-in for Minecraft 1.21.11's class_1314 (entity/mob/PathAwareEntity): plain, called members only.
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    protected class_1314(class_1937 world) { super(world); }
}
