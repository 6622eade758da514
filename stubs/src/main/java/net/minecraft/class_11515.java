// Stand-in for Minecraft 1.21.11's class_11515 (?): plain, called members only.
package net.minecraft;

public class class_11515 {
    public static class_11515 field_60926; // ?
}
