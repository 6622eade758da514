// Stand-in for Minecraft 1.21.11's class_3542 (util/StringIdentifiable): plain, called members only.
package net.minecraft;

public interface class_3542 {
    String method_15434(); // asString
}
