// Stand-in for Minecraft 1.21.11's class_1723 (screen/PlayerScreenHandler): plain, called members only.
package net.minecraft;

/** Slot 0 crafting result, 1-4 crafting grid, 5-8 head to feet, 9-35 main, 36-44 hotbar, 45 off hand. */
public class class_1723 extends class_1703 {
    public final class_1277 craftingInput = new class_1277(4), craftingResult = new class_1277(1);

    public class_1723(class_1661 inventory) {
        super(0);
        addSlot(new class_1735(craftingResult, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new class_1735(craftingInput, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
        addPlayerSlots(inventory, 8, 84);
        addSlot(new class_1735(inventory, class_1661.OFF_HAND, 77, 62));
    }
}
