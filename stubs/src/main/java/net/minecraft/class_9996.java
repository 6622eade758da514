// Stand-in for Minecraft 1.21.11's class_9996 (client/render/entity/state/AllayEntityRenderState): plain, called members only.
package net.minecraft;

public class class_9996 extends class_10042 {
    public boolean field_53237; // dancing
    public boolean field_53238; // spinning
    public float field_53239; // spinningAnimationTicks
    public float field_53240; // itemHoldAnimationTicks
}
