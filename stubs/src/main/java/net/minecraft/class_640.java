// Stand-in for Minecraft 1.21.11's class_640 (client/network/PlayerListEntry): plain, called members only.
package net.minecraft;

public class class_640 {
    public int method_2959() { return 0; } // getLatency
    public com.mojang.authlib.GameProfile method_2966() { return null; } // getProfile
    public class_8685 method_52810() { return null; } // getSkinTextures
}
