// Stand-in for Minecraft 1.21.11's class_10050 (client/render/entity/state/PandaEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10050 extends class_10042 {
    public boolean field_53501; // sneezing
    public int field_53502; // sneezeProgress
    public boolean field_53503; // eating
    public boolean field_53505; // sitting
    public float field_53506; // sittingAnimationProgress
    public float field_53508; // rollOverAnimationProgress
}
