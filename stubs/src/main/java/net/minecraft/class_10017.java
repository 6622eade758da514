// Stand-in for Minecraft 1.21.11's class_10017 (client/render/entity/state/EntityRenderState): plain, called members only.
package net.minecraft;

public class class_10017 {
    public double field_53325; // x
    public double field_53326; // y
    public double field_53327; // z
    public float field_53328; // age
    public float field_53329; // width
    public float field_53330; // height
    public double field_53332; // squaredDistanceToCamera
    public boolean field_53333; // invisible
    public class_2561 field_53337; // displayName
}
