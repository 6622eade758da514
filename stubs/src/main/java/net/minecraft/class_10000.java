// Stand-in for Minecraft 1.21.11's class_10000 (client/render/entity/state/AxolotlEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10000 extends class_10042 {
    public float field_53261; // playingDeadValue
    public float field_53262; // isMovingValue
    public float field_53263; // inWaterValue
    public float field_53264; // onGroundValue
}
