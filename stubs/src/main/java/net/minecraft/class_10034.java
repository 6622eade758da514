// Stand-in for Minecraft 1.21.11's class_10034 (client/render/entity/state/BipedEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10034 extends class_10426 {
    public float field_53403; // leaningPitch
    public boolean field_53410; // isInSneakingPose
    public boolean field_53411; // isGliding
    public boolean field_53412; // isSwimming
    public boolean field_53413; // hasVehicle
    public boolean field_53414; // isUsingItem
    public float field_53415; // leftWingPitch
    public float field_53416; // leftWingYaw
    public float field_53417; // leftWingRoll
    public class_1799 field_53418 = class_1799.field_8037; // equippedChestStack
    public class_1799 field_53419 = class_1799.field_8037; // equippedLegsStack
    public class_1799 field_53420 = class_1799.field_8037; // equippedFeetStack
    public class_1799 field_55309 = class_1799.field_8037; // ?
}
