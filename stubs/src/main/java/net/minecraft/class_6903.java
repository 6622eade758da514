// Stand-in for Minecraft 1.21.11's class_6903 (registry/RegistryOps): plain, called members only.
package net.minecraft;

public class class_6903 {
}
