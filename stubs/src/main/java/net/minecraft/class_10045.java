// Stand-in for Minecraft 1.21.11's class_10045 (client/render/entity/state/MinecartEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10045 extends class_10017 {
}
