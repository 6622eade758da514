// Stand-in for Minecraft 1.21.11's class_10069 (client/render/entity/state/SquidEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10069 extends class_10042 {
    public float field_53582; // tentacleAngle
}
