// Stand-in for Minecraft 1.21.11's class_2346 (block/FallingBlock): plain, called members only.
package net.minecraft;

public abstract class class_2346 extends class_2248 {
}
