// Stand-in for Minecraft 1.21.11's class_742 (client/network/AbstractClientPlayerEntity): plain, called members only.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.EnumSet;
import java.util.Set;

public abstract class class_742 extends class_1657 {
    /** The skin layers this player shows. */
    public final Set<class_1664> modelParts = EnumSet.allOf(class_1664.class);

    protected class_742(class_638 world, GameProfile profile) { super(world, profile); }

    public class_8685 method_52814() { return class_1068.method_4648(method_5667()); } // getSkinTextures
    public boolean method_74091(class_1664 part) { return modelParts.contains(part); } // isModelPartVisible
}
