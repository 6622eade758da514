// Stand-in for Minecraft 1.21.11's class_10009 (client/render/entity/state/ChickenEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10009 extends class_10042 {
    public float field_53301; // flapProgress
    public float field_53302; // maxWingDeviation
}
