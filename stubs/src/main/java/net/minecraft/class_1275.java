// Stand-in for Minecraft 1.21.11's class_1275 (util/Nameable): plain, called members only.
package net.minecraft;

public interface class_1275 {
    class_2561 method_5477(); // getName
}
