// Stand-in for Minecraft 1.21.11's class_11246 (?): plain, called members only.
package net.minecraft;

public class class_11246 {
    public void method_70919(class_11244 p0) { } // ?
    public void method_70922(class_11256 p0) { } // ?
}
