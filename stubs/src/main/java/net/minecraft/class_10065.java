// Stand-in for Minecraft 1.21.11's class_10065 (client/render/entity/state/ShulkerEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10065 extends class_10042 {
    public float field_53568; // openProgress
    public float field_53569; // headYaw
    public float field_53570; // shellYaw
    public class_2350 field_53571; // facing
}
