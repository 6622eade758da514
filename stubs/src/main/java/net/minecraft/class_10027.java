// Stand-in for Minecraft 1.21.11's class_10027 (client/render/entity/state/FoxEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10027 extends class_10042 {
    public float field_53371; // headRoll
    public float field_53372; // bodyRotationHeightOffset
    public boolean field_53373; // inSneakingPose
    public boolean field_53374; // sleeping
    public boolean field_53375; // sitting
    public boolean field_53377; // chasing
}
