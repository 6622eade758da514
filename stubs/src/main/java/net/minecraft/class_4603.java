// Stand-in for Minecraft 1.21.11's class_4603 (client/gui/hud/InGameOverlayRenderer): plain, called members only.
package net.minecraft;

/** Draws the overlays in front of the camera (fire, underwater, in a wall); nothing is drawn here. */
public class class_4603 {
    public void method_23067(boolean hideOverlays, float tickProgress, class_11659 queue) { } // renderOverlays
}
