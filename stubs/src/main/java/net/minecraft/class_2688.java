// Stand-in for Minecraft 1.21.11's class_2688 (state/State): plain, called members only.
package net.minecraft;

public abstract class class_2688 {
    public Comparable method_11654(class_2769 p0) { return null; } // get
    public Object method_11657(class_2769 p0, Comparable p1) { return null; } // with
    public boolean method_28498(class_2769 p0) { return false; } // contains
    public java.util.Collection method_28501() { return null; } // getProperties
}
