// Stand-in for Minecraft 1.21.11's class_1453 (entity/passive/ParrotEntity): plain, called members only.
package net.minecraft;

public class class_1453 {
    public static enum class_7989 implements class_3542 {
        ;
    }
}
