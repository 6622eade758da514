// Stand-in for Minecraft 1.21.11's class_2366 (block/GlazedTerracottaBlock): plain, called members only.
package net.minecraft;

public class class_2366 extends class_2383 {
}
