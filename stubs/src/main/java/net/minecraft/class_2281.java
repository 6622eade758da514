// Stand-in for Minecraft 1.21.11's class_2281 (block/ChestBlock): plain, called members only.
package net.minecraft;

public class class_2281 extends class_4739 {
}
