// Stand-in for Minecraft 1.21.11's class_5321 (registry/RegistryKey): plain, called members only.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5321<T> {
    /**
     * Keys stay here for good, whereas the game's intern map holds its keys only weakly, so unused
     * ones can be collected.
     */
    private static final Map<String, class_5321<?>> INTERNED = new ConcurrentHashMap<>();
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) { this.registry = registry; this.value = value; }

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> intern(class_2960 registry, class_2960 value) {
        return (class_5321<T>) INTERNED.computeIfAbsent(registry + " / " + value, k -> new class_5321<>(registry, value));
    }
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) { return intern(registry.value, value); } // of
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) { return intern(class_2960.method_60656("root"), registry); } // ofRegistry

    public class_2960 method_29177() { return value; } // getValue
    public class_2960 method_41185() { return registry; } // getRegistry
    public boolean method_31163(class_5321<? extends class_2378<?>> registry) { return this.registry.equals(registry.value); } // isOf
    @Override public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
