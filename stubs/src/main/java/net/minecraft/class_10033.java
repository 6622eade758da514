// Stand-in for Minecraft 1.21.11's class_10033 (client/render/entity/state/HorseEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10033 extends class_10019 {
}
