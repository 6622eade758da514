// Stand-in for Minecraft 1.21.11's class_4013 (resource/SynchronousResourceReloader): plain, called members only.
package net.minecraft;

public interface class_4013 {
    /**
     * Empty default here; in Minecraft this method is abstract.
     */
    default void method_14491(class_3300 manager) { } // reload
}
