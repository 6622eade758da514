// Stand-in for Minecraft 1.21.11's class_2315 (block/DispenserBlock): plain, called members only.
package net.minecraft;

public class class_2315 extends class_2237 {
    public static class_2754 field_10918; // FACING
}
