// Stand-in for Minecraft 1.21.11's class_6595 (SaveVersion): plain, called members only.
package net.minecraft;

public class class_6595 {
    public int comp_4038; // ?
    public int comp_4038() { return 0; } // ?
}
