// Stand-in for Minecraft 1.21.11's class_631 (client/world/ClientChunkManager): plain, called members only.
package net.minecraft;

public class class_631 extends class_2802 {
}
