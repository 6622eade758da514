// Stand-in for Minecraft 1.21.11's class_1706 (screen/AnvilScreenHandler): plain, called members only.
package net.minecraft;

/** The anvil: two input slots and the result, then the player's inventory. */
public class class_1706 extends class_1703 {
    private final class_1277 input = new class_1277(2), result = new class_1277(1);

    public class_1706(int syncId, class_1661 playerInventory) {
        super(syncId);
        addSlot(new class_1735(input, 0, 27, 47));
        addSlot(new class_1735(input, 1, 76, 47));
        addSlot(new class_1735(result, 0, 134, 47));
        addPlayerSlots(playerInventory, 8, 84);
    }
}
