// Stand-in for Minecraft 1.21.11's class_7715 (block/WallHangingSignBlock): plain, called members only.
package net.minecraft;

public class class_7715 extends class_2478 {
}
