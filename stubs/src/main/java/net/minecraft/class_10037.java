// Stand-in for Minecraft 1.21.11's class_10037 (client/render/entity/state/IronGolemEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10037 extends class_10042 {
    public int field_53431; // lookingAtVillagerTicks
}
