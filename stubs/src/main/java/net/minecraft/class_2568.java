// Stand-in for Minecraft 1.21.11's class_2568 (text/HoverEvent): plain, called members only.
package net.minecraft;

public class class_2568 {
    public static class class_10613 {
    }
}
