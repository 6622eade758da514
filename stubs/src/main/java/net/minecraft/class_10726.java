// Stand-in for Minecraft 1.21.11's class_10726 (?): plain, called members only.
package net.minecraft;

public class class_10726 {
    public class_2960 comp_3627; // ?
    public class_2960 comp_3627() { return null; } // ?
}
