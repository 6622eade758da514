// Stand-in for Minecraft 1.21.11's class_1887 (enchantment/Enchantment): plain, called members only.
package net.minecraft;

public record class_1887() {
    public static class_2561 method_8179(class_6880 p0, int p1) { return null; } // getName
}
