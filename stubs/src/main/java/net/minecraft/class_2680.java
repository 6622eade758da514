// Stand-in for Minecraft 1.21.11's class_2680 (block/BlockState): plain, called members only.
package net.minecraft;

public class class_2680 extends class_4970.class_4971 {
}
