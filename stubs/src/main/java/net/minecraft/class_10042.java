// Stand-in for Minecraft 1.21.11's class_10042 (client/render/entity/state/LivingEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446; // bodyYaw
    public float field_53447; // yawDegrees
    public float field_53448; // pitch
    public float field_53450; // limbFrequency
    public float field_53451; // limbAmplitudeMultiplier
    public float field_53453 = 1.0F; // baseScale
    public float field_53454 = 1.0F; // ageScale
    public boolean field_53457; // baby
    public boolean field_53458; // touchingWater
    public boolean field_53460; // hurt
    public boolean field_53461; // invisibleToPlayer
    public class_4050 field_53465 = class_4050.field_18076; // pose
    public final class_10444 field_53467 = new class_10444(); // equippedHeadStack (item render state)
    public class_2484.class_2485 field_55315; // wearing skull type
}
