// Stand-in for Minecraft 1.21.11's class_1733 (screen/ShulkerBoxScreenHandler): plain, called members only.
package net.minecraft;

/** 27 box slots, then the player's inventory. */
public class class_1733 extends class_1703 {
    public class_1733(int syncId, class_1661 playerInventory, class_1263 inventory) {
        super(syncId);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new class_1735(inventory, col + row * 9, 8 + col * 18, 18 + row * 18));
        addPlayerSlots(playerInventory, 8, 84);
    }
}
