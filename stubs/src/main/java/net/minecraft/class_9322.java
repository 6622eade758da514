// Stand-in for Minecraft 1.21.11's class_9322 (component/ComponentHolder): plain, called members only.
package net.minecraft;

public interface class_9322 {
    default boolean method_57826(class_9331 p0) { return false; } // contains
}
