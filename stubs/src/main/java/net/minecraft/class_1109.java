// Stand-in for Minecraft 1.21.11's class_1109 (client/sound/PositionedSoundInstance): plain, called members only.
package net.minecraft;

public class class_1109 extends class_1102 {
    public static class_1109 method_4757(class_3414 p0, float p1, float p2) { return null; } // master
    public static class_1109 method_47978(class_6880 p0, float p1) { return null; } // master
}
