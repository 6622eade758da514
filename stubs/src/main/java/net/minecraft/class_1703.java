// Stand-in for Minecraft 1.21.11's class_1703 (screen/ScreenHandler): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211(); // slots
    public final int field_7763; // syncId
    private final List<class_1712> listeners = new ArrayList<>();
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(int syncId) { this.field_7763 = syncId; }

    protected class_1735 addSlot(class_1735 slot) {
        slot.id = field_7761.size();
        field_7761.add(slot);
        return slot;
    }
    /** The player's 27 main and 9 hotbar slots, from the given top left. */
    protected void addPlayerSlots(class_1661 inventory, int left, int top) {
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new class_1735(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new class_1735(inventory, col, left + col * 18, top + 58));
    }

    public class_1735 getSlot(int id) { return field_7761.get(id); }
    public void addListener(class_1712 listener) { listeners.add(listener); }
    public void removeListener(class_1712 listener) { listeners.remove(listener); }

    /** Sets a slot's stack and tells the listeners. */
    public void setStackInSlot(int id, class_1799 stack) {
        if (id < 0 || id >= field_7761.size()) return;
        field_7761.get(id).set(stack);
        for (class_1712 l : List.copyOf(listeners)) l.method_7635(this, id, stack);
    }
    /** Sets every slot's stack in order, and the cursor stack. */
    public void updateSlotStacks(List<class_1799> stacks, class_1799 cursor) {
        for (int i = 0; i < stacks.size(); i++) setStackInSlot(i, stacks.get(i));
        cursorStack = cursor;
    }

    public class_1799 method_34255() { return cursorStack; } // getCursorStack
    public void setCursorStack(class_1799 stack) { cursorStack = stack == null ? class_1799.field_8037 : stack; }
}
