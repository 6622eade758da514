// Stand-in for Minecraft 1.21.11's class_3908 (screen/NamedScreenHandlerFactory): plain, called members only.
package net.minecraft;

public interface class_3908 {
}
