// Stand-in for Minecraft 1.21.11's class_10055 (client/render/entity/state/PlayerEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10055 extends class_10034 {
    public class_8685 field_53520; // skinTextures
    public class_2561 field_53525; // playerName
    public class_1453.class_7989 field_53526; // leftShoulderParrotVariant
    public class_1453.class_7989 field_53527; // rightShoulderParrotVariant
    public int field_53528; // id
    public boolean field_53530; // leftSleeveVisible
    public boolean field_53531; // rightSleeveVisible
    public boolean field_53532; // capeVisible
    public int field_53539; // stuckArrowCount
    public int field_53540; // stingerCount
    public boolean field_53542; // spectator
    public boolean field_53543; // hatVisible
    public boolean field_53544; // jacketVisible
    public boolean field_53545; // leftPantsLegVisible
    public boolean field_53546; // rightPantsLegVisible
    public final class_10444 field_55317 = new class_10444(); // ?
    public class_1799 field_63601 = class_1799.field_8037; // ?
    public class_1799 field_63602 = class_1799.field_8037; // ?
    public float field_63604; // ?
}
