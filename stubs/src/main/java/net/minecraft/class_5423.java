// Stand-in for Minecraft 1.21.11's class_5423 (world/RegistryWorldView): plain, called members only.
package net.minecraft;

public interface class_5423 extends class_1924, class_4538, class_3747 {
}
