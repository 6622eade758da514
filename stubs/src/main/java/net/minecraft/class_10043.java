// Stand-in for Minecraft 1.21.11's class_10043 (client/render/entity/state/LlamaEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10043 extends class_10042 {
}
