// Stand-in for Minecraft 1.21.11's class_9322 (component/ComponentHolder): plain, called members only.
package net.minecraft;

public interface class_9322 {
    <T> T method_58694(class_9331<? extends T> type); // get
    default <T> T method_58695(class_9331<? extends T> type, T fallback) { T value = method_58694(type); return value != null ? value : fallback; } // getOrDefault
    default boolean method_57826(class_9331<?> type) { return method_58694(type) != null; } // contains
}
