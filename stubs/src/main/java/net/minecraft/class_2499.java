// Stand-in for Minecraft 1.21.11's class_2499 (nbt/NbtList): plain, called members only.
package net.minecraft;

public class class_2499 extends class_2483 {
    public java.util.Optional method_10602(int p0) { return null; } // getCompound
    public String method_68577(int p0, String p1) { return null; } // ?
}
