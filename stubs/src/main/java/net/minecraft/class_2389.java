// Stand-in for Minecraft 1.21.11's class_2389 (block/PaneBlock): plain, called members only.
package net.minecraft;

public class class_2389 extends class_2310 {
}
