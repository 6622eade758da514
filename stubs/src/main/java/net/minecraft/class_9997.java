// Stand-in for Minecraft 1.21.11's class_9997 (client/render/entity/state/ArmadilloEntityRenderState): plain, called members only.
package net.minecraft;

public class class_9997 extends class_10042 {
    public boolean field_53241; // rolledUp
}
