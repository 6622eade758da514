// Stand-in for Minecraft 1.21.11's class_10067 (client/render/entity/state/SlimeEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10067 extends class_10042 {
    public float field_53574; // stretch
    public int field_53575; // size
}
