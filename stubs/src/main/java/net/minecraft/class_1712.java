// Stand-in for Minecraft 1.21.11's class_1712 (screen/ScreenHandlerListener): plain, called members only.
package net.minecraft;

public interface class_1712 {
    void method_7635(class_1703 handler, int slotId, class_1799 stack); // onSlotUpdate
}
