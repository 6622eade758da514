// Stand-in for Minecraft 1.21.11's class_11384 (?): plain, called members only.
package net.minecraft;

public class class_11384 {
    public class_8030 comp_4274() { return null; } // ?
}
