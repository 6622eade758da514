// Stand-in for Minecraft 1.21.11's class_10006 (client/render/entity/state/BreezeEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10006 extends class_10042 {
    public final class_7094 field_54963 = new class_7094(); // idleAnimationState
}
