// Stand-in for Minecraft 1.21.11's class_10032 (client/render/entity/state/HoglinEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10032 extends class_10042 {
    public int field_53398; // movementCooldownTicks
}
