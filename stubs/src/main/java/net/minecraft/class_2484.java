// Stand-in for Minecraft 1.21.11's class_2484 (block/SkullBlock): plain, called members only.
package net.minecraft;

public class class_2484 {
    public static interface class_2485 extends class_3542 {
    }
}
