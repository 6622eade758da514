// Stand-in for Minecraft 1.21.11's class_9835 (network/packet/s2c/play/SetPlayerInventoryS2CPacket): plain, called members only.
package net.minecraft;

public record class_9835(int comp_2891, class_1799 comp_2892) { // slot, contents
}
