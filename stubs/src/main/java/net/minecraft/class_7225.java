// Stand-in for Minecraft 1.21.11's class_7225 (registry/RegistryWrapper): plain, called members only.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_7225<T> {
    interface class_7226<T> extends class_7225<T> { // Impl
    }

    interface class_7874 { // WrapperLookup
        default <V> class_6903<V> method_57093(DynamicOps<V> delegate) { return new class_6903<>(delegate, this); } // getOps
    }
}
