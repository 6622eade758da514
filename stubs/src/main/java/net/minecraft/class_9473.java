// Stand-in for Minecraft 1.21.11's class_9473 (component/ComponentsAccess): plain, called members only.
package net.minecraft;

/** Reads data components by type. */
public interface class_9473 {
    <T> T method_58694(class_9331<? extends T> type); // get

    default <T> T method_58695(class_9331<? extends T> type, T fallback) { // getOrDefault
        T value = method_58694(type);
        return value != null ? value : fallback;
    }
}
