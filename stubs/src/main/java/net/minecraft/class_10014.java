// Stand-in for Minecraft 1.21.11's class_10014 (client/render/entity/state/EndCrystalEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10014 extends class_10017 {
    public boolean field_53311; // baseVisible
}
