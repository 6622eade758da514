// Stand-in for Minecraft 1.21.11's class_5134 (entity/attribute/EntityAttributes): plain, called members only.
package net.minecraft;

public class class_5134 {
    public static class_6880 field_23719; // ?
}
