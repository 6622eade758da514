// Stand-in for Minecraft 1.21.11's class_2519 (nbt/NbtString): plain, called members only.
package net.minecraft;

public class class_2519 implements class_2520 {
}
