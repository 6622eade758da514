// Stand-in for Minecraft 1.21.11's class_6903 (registry/RegistryOps): plain, called members only.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final class_7225.class_7874 registries;

    public class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) { this.delegate = delegate; this.registries = registries; }

    public DynamicOps<T> delegate() { return delegate; }
    public class_7225.class_7874 registries() { return registries; }
}
