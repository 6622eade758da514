// Stand-in for Minecraft 1.21.11's class_2649 (network/packet/s2c/play/InventoryS2CPacket): plain, called members only.
package net.minecraft;

public class class_2649 {
    public int comp_3837; // ?
    public int comp_3837() { return 0; } // ?
}
