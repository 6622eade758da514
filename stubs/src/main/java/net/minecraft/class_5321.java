// Stand-in for Minecraft 1.21.11's class_5321 (registry/RegistryKey): plain, called members only.
package net.minecraft;

public class class_5321 {
    public class_2960 method_29177() { return null; } // getValue
}
