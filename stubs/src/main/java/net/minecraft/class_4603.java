// Stand-in for Minecraft 1.21.11's class_4603 (client/gui/hud/InGameOverlayRenderer): plain, called members only.
package net.minecraft;

public class class_4603 {
    public void method_23067(boolean p0, float p1) { } // renderOverlays
}
