// Stand-in for Minecraft 1.21.11's class_5568 (world/entity/EntityLike): plain, called members only.
package net.minecraft;

public interface class_5568 {
    int method_5628(); // getId
}
