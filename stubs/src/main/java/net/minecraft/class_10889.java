// Stand-in for Minecraft 1.21.11's class_10889 (?): plain, called members only.
package net.minecraft;

public class class_10889 {
    public java.util.List method_68509(class_2350 p0) { return null; } // ?
}
