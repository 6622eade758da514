// Stand-in for Minecraft 1.21.11's class_2508 (block/SignBlock): plain, called members only.
package net.minecraft;

public class class_2508 extends class_2478 {
}
