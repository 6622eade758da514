// Stand-in for Minecraft 1.21.11's class_6880 (registry/entry/RegistryEntry): plain, called members only.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349(); // value
    Optional<class_5321<T>> method_40230(); // getKey
    default boolean method_40220(class_6862<T> tag) { return false; } // isIn
    default boolean method_55838(class_2960 id) { return method_40230().map(k -> k.method_29177().equals(id)).orElse(false); } // matchesId
    default String method_55840() { return method_40230().map(k -> k.method_29177().toString()).orElse("[unregistered]"); } // getIdAsString

    static <T> class_6880<T> method_40223(T value) { return new class_6881<>(value); } // of

    record class_6881<T>(T comp_349) implements class_6880<T> { // Direct
        @Override public Optional<class_5321<T>> method_40230() { return Optional.empty(); }
    }

    class class_6883<T> implements class_6880<T> { // Reference
        private final class_2378<T> registry;
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_2378<T> registry, class_5321<T> key, T value) { this.registry = registry; this.key = key; this.value = value; }

        /**
         * Returns the value even when it is null, where Minecraft throws for an unbound reference.
         */
        @Override public T comp_349() { return value; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        public class_5321<T> method_40237() { return key; } // registryKey
        /**
         * Minecraft's reference checks the tags bound to it; this stub asks the registry instead,
         * and a null registry gives false.
         */
        @Override public boolean method_40220(class_6862<T> tag) { return registry != null && registry.inTag(value, tag); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
