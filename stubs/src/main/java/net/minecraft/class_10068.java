// Stand-in for Minecraft 1.21.11's class_10068 (client/render/entity/state/SnifferEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10068 extends class_10042 {
    public boolean field_53576; // searching
}
