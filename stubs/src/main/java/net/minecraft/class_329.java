// Stand-in for Minecraft 1.21.11's class_329 (client/gui/hud/InGameHud): plain, called members only.
package net.minecraft;

public class class_329 {
    public void method_1736(class_332 p0, class_9779 p1) { } // renderCrosshair
    public class_337 method_1740() { return null; } // getBossBarHud
    public class_338 method_1743() { return null; } // getChatHud
    public void method_1753(class_332 p0, class_9779 p1) { } // render
    public void method_1758(class_2561 p0, boolean p1) { } // setOverlayMessage
    public void method_55805(class_332 p0, class_9779 p1) { } // renderMainHud
}
