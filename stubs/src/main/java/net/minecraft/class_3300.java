// Stand-in for Minecraft 1.21.11's class_3300 (resource/ResourceManager): plain, called members only.
package net.minecraft;

public interface class_3300 extends class_5912 {
}
