// Stand-in for Minecraft 1.21.11's class_2769 (state/property/Property): plain, called members only.
package net.minecraft;

public abstract class class_2769 {
    public String method_11899() { return null; } // getName
    public String method_11901(Comparable p0) { return null; } // name
}
