// Stand-in for Minecraft 1.21.11's class_10010 (client/render/entity/state/CreeperEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10010 extends class_10042 {
    public float field_53303; // fuseTime
}
