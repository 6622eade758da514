// Stand-in for Minecraft 1.21.11's class_10052 (client/render/entity/state/PhantomEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10052 extends class_10042 {
    public float field_53513; // wingFlapProgress
}
