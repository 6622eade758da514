// Stand-in for Minecraft 1.21.11's class_5281 (world/StructureWorldAccess): plain, called members only.
package net.minecraft;

public interface class_5281 extends class_5425 {
}
