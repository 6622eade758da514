// Stand-in for Minecraft 1.21.11's class_5425 (world/ServerWorldAccess): plain, called members only.
package net.minecraft;

public interface class_5425 extends class_1936 {
}
