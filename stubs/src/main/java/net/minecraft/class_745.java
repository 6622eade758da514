// Stand-in for Minecraft 1.21.11's class_745 (client/network/OtherClientPlayerEntity): plain, called members only.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Another player the client sees in its world. */
public class class_745 extends class_742 {
    public class_745(class_638 world, GameProfile profile) { super(world, profile); }
}
