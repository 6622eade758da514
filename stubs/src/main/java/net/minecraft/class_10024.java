// Stand-in for Minecraft 1.21.11's class_10024 (client/render/entity/state/FelineEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10024 extends class_10042 {
    public boolean field_53361; // inSneakingPose
    public boolean field_53362; // sprinting
    public boolean field_53363; // inSittingPose
}
