// Stand-in for Minecraft 1.21.11's class_2336 (block/EnderChestBlock): plain, called members only.
package net.minecraft;

public class class_2336 extends class_4739 {
}
