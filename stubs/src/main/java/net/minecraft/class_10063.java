// Stand-in for Minecraft 1.21.11's class_10063 (client/render/entity/state/SheepEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10063 extends class_10042 {
    public float field_53559; // neckAngle
    public float field_53560; // headAngle
}
