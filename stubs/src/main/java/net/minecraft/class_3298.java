// Stand-in for Minecraft 1.21.11's class_3298 (resource/Resource): plain, called members only.
package net.minecraft;

public class class_3298 {
    public java.io.InputStream method_14482() { return null; } // getInputStream
}
