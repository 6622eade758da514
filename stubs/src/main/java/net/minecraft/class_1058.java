// Stand-in for Minecraft 1.21.11's class_1058 (client/texture/Sprite): plain, called members only.
package net.minecraft;

public class class_1058 {
    public float method_4575() { return 0; } // getMaxV
    public float method_4577() { return 0; } // getMaxU
    public float method_4593() { return 0; } // getMinV
    public float method_4594() { return 0; } // getMinU
}
