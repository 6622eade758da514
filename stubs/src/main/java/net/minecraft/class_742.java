// Stand-in for Minecraft 1.21.11's class_742 (client/network/AbstractClientPlayerEntity): plain, called members only.
package net.minecraft;

public abstract class class_742 extends class_1657 {
    public class_8685 method_52814() { return null; } // getSkinTextures
}
