// Stand-in for Minecraft 1.21.11's class_1296 (entity/passive/PassiveEntity): plain, called members only.
package net.minecraft;

public abstract class class_1296 extends class_1314 {
    protected class_1296(class_1937 world) { super(world); }
}
