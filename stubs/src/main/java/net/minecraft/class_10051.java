// Stand-in for Minecraft 1.21.11's class_10051 (client/render/entity/state/ParrotEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10051 extends class_10042 {
    public float field_53511; // flapAngle
    public class_584.class_585 field_53512; // parrotPose
}
