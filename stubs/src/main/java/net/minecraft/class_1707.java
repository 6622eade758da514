// Stand-in for Minecraft 1.21.11's class_1707 (screen/GenericContainerScreenHandler): plain, called members only.
package net.minecraft;

/** rows * 9 container slots, then the player's inventory. */
public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(syncId);
        this.inventory = inventory;
        this.rows = rows;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++) addSlot(new class_1735(inventory, col + row * 9, 8 + col * 18, 18 + row * 18));
        addPlayerSlots(playerInventory, 8, 103 + (rows - 4) * 18);
    }

    public int method_17388() { return rows; } // getRows
    public class_1263 getInventory() { return inventory; }
}
