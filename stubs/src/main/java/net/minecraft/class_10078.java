// Stand-in for Minecraft 1.21.11's class_10078 (client/render/entity/state/VexEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10078 extends class_10042 {
    public boolean field_53604; // charging
}
