// Stand-in for Minecraft 1.21.11's class_2483 (nbt/AbstractNbtList): plain, called members only.
package net.minecraft;

public abstract class class_2483 implements java.util.AbstractList, class_2520 {
    public class_2520 method_10534(int p0) { return null; } // ?
}
