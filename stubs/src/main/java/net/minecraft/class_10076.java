// Stand-in for Minecraft 1.21.11's class_10076 (client/render/entity/state/TropicalFishEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10076 extends class_10042 {
}
