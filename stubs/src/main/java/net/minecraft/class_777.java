// Stand-in for Minecraft 1.21.11's class_777 (client/render/model/BakedQuad): plain, called members only.
package net.minecraft;

public class class_777 {
    public class_2350 comp_3723; // ?
    public boolean comp_3725; // ?
    public class_2350 comp_3723() { return null; } // ?
    public boolean comp_3725() { return false; } // ?
    public boolean method_3360() { return false; } // hasColor
}
