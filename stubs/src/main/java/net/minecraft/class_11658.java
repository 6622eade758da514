// Stand-in for Minecraft 1.21.11's class_11658 (world render state): plain, called members only.
package net.minecraft;

public class class_11658 {
    public class_12075 field_63082 = new class_12075(); // cameraRenderState
}
