// Stand-in for Minecraft 1.21.11's class_7923 (registry/Registries): plain, called members only.
package net.minecraft;

public class class_7923 {
    public static class_7922 field_41175; // BLOCK
    public static class_7922 field_41178; // ITEM
}
