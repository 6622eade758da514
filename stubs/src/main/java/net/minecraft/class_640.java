// Stand-in for Minecraft 1.21.11's class_640 (client/network/PlayerListEntry): plain, called members only.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    public int latency;
    /** Shown in the tab list. */
    public boolean listed = true;

    public class_640(GameProfile profile, int latency) { this.profile = profile; this.latency = latency; }

    public GameProfile method_2966() { return profile; } // getProfile
    public int method_2959() { return latency; } // getLatency
    /**
     * Always the default skin for the id.
     */
    public class_8685 method_52810() { return class_1068.method_4648(profile.id()); } // getSkinTextures
}
