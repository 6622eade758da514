// Stand-in for Minecraft 1.21.11's class_10007 (client/render/entity/state/CamelEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10007 extends class_10042 {
}
