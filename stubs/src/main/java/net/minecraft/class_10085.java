// Stand-in for Minecraft 1.21.11's class_10085 (client/render/entity/state/WolfEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10085 extends class_10042 {
    public boolean field_53625; // inSittingPose
    public float field_53626; // tailAngle
    public float field_53627; // begAnimationProgress
    public class_2960 field_53630; // texture
    public class_1767 field_53631; // collarColor
}
