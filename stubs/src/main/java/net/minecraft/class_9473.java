// Stand-in for Minecraft 1.21.11's class_9473 (?): plain, called members only.
package net.minecraft;

public class class_9473 {
    public Object method_58694(class_9331 p0) { return null; } // get
    public Object method_58695(class_9331 p0, Object p1) { return null; } // getOrDefault
}
