// Stand-in for Minecraft 1.21.11's class_10028 (client/render/entity/state/FrogEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10028 extends class_10042 {
    public class_2960 field_53384; // texture
}
