// Stand-in for Minecraft 1.21.11's class_7202 (client/network/PendingUpdateManager): plain, called members only.
package net.minecraft;

public class class_7202 implements java.lang.AutoCloseable {
    public int method_41942() { return 0; } // getSequence
}
