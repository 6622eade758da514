// Stand-in for Minecraft 1.21.11's class_10086 (client/render/entity/state/ZombieEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10086 extends class_10034 {
    public boolean field_53634; // attacking
}
