// Stand-in for Minecraft 1.21.11's class_10012 (client/render/entity/state/DolphinEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10012 extends class_10042 {
    public boolean field_53309; // moving
}
