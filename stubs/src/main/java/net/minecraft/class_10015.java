// Stand-in for Minecraft 1.21.11's class_10015 (client/render/entity/state/EnderDragonEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10015 extends class_10017 {
    public float field_53313; // wingPosition
    public float field_53314; // ticksSinceDeath
    public float field_53320; // tickDelta
    public final class_9871 field_53321 = new class_9871(); // frameTracker
}
