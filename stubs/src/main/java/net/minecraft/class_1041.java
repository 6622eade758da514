// Stand-in for Minecraft 1.21.11's class_1041 (client/util/Window): plain, called members only.
package net.minecraft;

public class class_1041 implements java.lang.AutoCloseable {
    public int method_4486() { return 0; } // getScaledWidth
    public int method_4489() { return 0; } // getFramebufferWidth
    public long method_4490() { return 0; } // getHandle
    public int method_4495() { return 0; } // getScaleFactor
    public int method_4502() { return 0; } // getScaledHeight
    public int method_4506() { return 0; } // getFramebufferHeight
}
