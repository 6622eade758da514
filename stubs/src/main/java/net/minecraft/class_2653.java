// Stand-in for Minecraft 1.21.11's class_2653 (network/packet/s2c/play/ScreenHandlerSlotUpdateS2CPacket): plain, called members only.
package net.minecraft;

public class class_2653 {
    public class_1799 method_11449() { return null; } // getStack
    public int method_11450() { return 0; } // getSlot
    public int method_11452() { return 0; } // getSyncId
}
