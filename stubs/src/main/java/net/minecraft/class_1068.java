// Stand-in for Minecraft 1.21.11's class_1068 (client/util/DefaultSkinHelper): plain, called members only.
package net.minecraft;

public class class_1068 {
    public static class_8685 method_4648(java.util.UUID p0) { return null; } // getSkinTextures
    public static class_8685 method_62620() { return null; } // getSteve
}
