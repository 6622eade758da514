// Stand-in for Minecraft 1.21.11's class_7225 (registry/RegistryWrapper): plain, called members only.
package net.minecraft;

public interface class_7225 {
    public static interface class_7226 extends class_7225 {
    }
    public static interface class_7874 {
        default class_6903 method_57093(com.mojang.serialization.DynamicOps p0) { return null; } // getOps
    }
}
