// Stand-in for Minecraft 1.21.11's class_10070 (client/render/entity/state/StriderEntityRenderState): plain, called members only.
package net.minecraft;

public class class_10070 extends class_10042 {
    public boolean field_53587; // hasPassengers
}
