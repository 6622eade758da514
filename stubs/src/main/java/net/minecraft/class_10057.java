// Stand-in for Minecraft 1.21.11's class_10057 (client/render/entity/state/PolarBearEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10057 extends class_10042 {
    public float field_53550; // warningAnimationProgress
}
