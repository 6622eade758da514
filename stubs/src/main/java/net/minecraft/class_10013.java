// Stand-in for Minecraft 1.21.11's class_10013 (client/render/entity/state/DonkeyEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10013 extends class_10019 {
    public boolean field_53310; // hasChest
}
