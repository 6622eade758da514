// Stand-in for Minecraft 1.21.11's class_10016 (client/render/entity/state/EndermanEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10016 extends class_10034 {
    public boolean field_53322; // angry
}
