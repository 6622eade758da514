// Stand-in for Minecraft 1.21.11's class_2478 (block/AbstractSignBlock): plain, called members only.
package net.minecraft;

public abstract class class_2478 extends class_2237 {
}
