// Stand-in for Minecraft 1.21.11's class_9304 (component/type/ItemEnchantmentsComponent): plain, called members only.
package net.minecraft;

public class class_9304 {
    public static class_9304 field_49385; // DEFAULT
    public java.util.Set method_57539() { return null; } // getEnchantmentEntries
}
