// Stand-in for Minecraft 1.21.11's class_9331 (component/ComponentType): plain, called members only.
package net.minecraft;

public interface class_9331<T> {
}
