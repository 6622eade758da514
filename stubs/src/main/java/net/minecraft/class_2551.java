// Stand-in for Minecraft 1.21.11's class_2551 (block/WallSignBlock): plain, called members only.
package net.minecraft;

public class class_2551 extends class_2478 {
}
