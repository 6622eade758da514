// Stand-in for Minecraft 1.21.11's class_10245 (world/EntityLookupView): plain, called members only.
package net.minecraft;

public interface class_10245 extends class_1924 {
}
