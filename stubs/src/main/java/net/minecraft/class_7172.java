// Stand-in for Minecraft 1.21.11's class_7172 (client/option/SimpleOption): plain, called members only.
package net.minecraft;

public class class_7172 {
    public Object method_41753() { return null; } // getValue
}
