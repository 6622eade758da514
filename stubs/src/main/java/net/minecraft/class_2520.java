// Stand-in for Minecraft 1.21.11's class_2520 (nbt/NbtElement): plain, called members only.
package net.minecraft;

public interface class_2520 {
}
