// Stand-in for Minecraft 1.21.11's class_5912 (resource/ResourceFactory): plain, called members only.
package net.minecraft;

public interface class_5912 {
    default java.util.Optional method_14486(class_2960 p0) { return null; } // getResource
}
