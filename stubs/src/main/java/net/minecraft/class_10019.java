// Stand-in for Minecraft 1.21.11's class_10019 (client/render/entity/state/LivingHorseEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10019 extends class_10042 {
    public boolean field_53348; // waggingTail
    public float field_53349; // eatingGrassAnimationProgress
    public float field_53350; // angryAnimationProgress
}
