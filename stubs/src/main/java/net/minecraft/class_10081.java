// Stand-in for Minecraft 1.21.11's class_10081 (client/render/entity/state/WardenEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10081 extends class_10042 {
    public float field_53607; // tendrilPitch
    public float field_53608; // heartPitch
    public final class_7094 field_53609 = new class_7094(); // roaringAnimationState
    public final class_7094 field_53611 = new class_7094(); // emergingAnimationState
}
