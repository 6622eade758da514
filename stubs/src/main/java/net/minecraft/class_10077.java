// Stand-in for Minecraft 1.21.11's class_10077 (client/render/entity/state/TurtleEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10077 extends class_10042 {
    public boolean field_53601; // onLand
}
