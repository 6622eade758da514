// Stand-in for Minecraft 1.21.11's class_10059 (client/render/entity/state/RabbitEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10059 extends class_10042 {
    public float field_53552; // jumpProgress
}
