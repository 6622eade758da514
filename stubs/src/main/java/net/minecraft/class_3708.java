// Stand-in for Minecraft 1.21.11's class_3708 (block/BarrelBlock): plain, called members only.
package net.minecraft;

public class class_3708 extends class_2237 {
}
