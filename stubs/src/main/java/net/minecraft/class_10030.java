// Stand-in for Minecraft 1.21.11's class_10030 (client/render/entity/state/GoatEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10030 extends class_10042 {
    public boolean field_53387; // hasLeftHorn
    public boolean field_53388; // hasRightHorn
}
