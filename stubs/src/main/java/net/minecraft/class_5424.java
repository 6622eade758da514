// Stand-in for Minecraft 1.21.11's class_5424 (world/LunarWorldView): plain, called members only.
package net.minecraft;

public interface class_5424 extends class_4538 {
}
