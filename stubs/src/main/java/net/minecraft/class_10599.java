// Stand-in for Minecraft 1.21.11's class_10599 (?): plain, called members only.
package net.minecraft;

public class class_10599 {
    public java.util.UUID method_5667() { return null; } // getUuid
}
