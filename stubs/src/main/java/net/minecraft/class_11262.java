// Stand-in for Minecraft 1.21.11's class_11262 (client/render/entity/state/HappyGhastEntityRenderState): plain, called members only.
package net.minecraft;

public class class_11262 extends class_10042 {
}
