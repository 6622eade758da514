// Stand-in for Minecraft 1.21.11's class_10002 (client/render/entity/state/BeeEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10002 extends class_10042 {
    public float field_53268; // bodyPitch
    public boolean field_53269; // hasStinger
    public boolean field_53270; // stoppedOnGround
}
