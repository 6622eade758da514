// Stand-in for Minecraft 1.21.11's class_11470 (?): plain, called members only.
package net.minecraft;

public class class_11470 {
    public class_8030 comp_4069; // ?
}
