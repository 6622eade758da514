// Stand-in for Minecraft 1.21.11's class_2649 (network/packet/s2c/play/InventoryS2CPacket): plain, called members only.
package net.minecraft;

import java.util.List;

public record class_2649(int comp_3837, int revision, List<class_1799> contents, class_1799 cursorStack) { // syncId, ...
}
