// Stand-in for Minecraft 1.21.11's class_6880 (registry/entry/RegistryEntry): plain, called members only.
package net.minecraft;

public interface class_6880 {
    default Object comp_349() { return null; } // ?
    default java.util.Optional method_40230() { return null; } // getKey
    public static record class_6881(Object comp_349) implements class_6880 {
    }
    public static class class_6883 implements class_6880 {
    }
}
