// Stand-in for Minecraft 1.21.11's class_2653 (network/packet/s2c/play/ScreenHandlerSlotUpdateS2CPacket): plain, called members only.
package net.minecraft;

public class class_2653 {
    private final int syncId, revision, slot;
    private final class_1799 stack;

    public class_2653(int syncId, int revision, int slot, class_1799 stack) {
        this.syncId = syncId; this.revision = revision; this.slot = slot; this.stack = stack;
    }

    public int method_11452() { return syncId; } // getSyncId
    public int getRevision() { return revision; }
    public int method_11450() { return slot; } // getSlot
    public class_1799 method_11449() { return stack; } // getStack
}
