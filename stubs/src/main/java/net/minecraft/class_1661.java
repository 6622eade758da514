// Stand-in for Minecraft 1.21.11's class_1661 (entity/player/PlayerInventory): plain, called members only.
package net.minecraft;

/** Slots 0-8 hotbar, 9-35 the rest of the main stacks, 36-39 feet, legs, chest, head, 40 the off hand. */
public class class_1661 implements class_1263, class_1275 {
    public static final int MAIN_SIZE = 36, OFF_HAND = 40;

    public final class_1657 player;
    public final class_2371<class_1799> main = class_2371.method_10213(MAIN_SIZE, class_1799.field_8037);
    private final class_2371<class_1799> equipment = class_2371.method_10213(5, class_1799.field_8037);
    private int selected;

    public class_1661(class_1657 player) { this.player = player; }

    @Override public int method_5439() { return MAIN_SIZE + equipment.size(); } // size
    @Override public class_1799 method_5438(int slot) { // getStack
        if (slot >= 0 && slot < MAIN_SIZE) return main.get(slot);
        return slot >= MAIN_SIZE && slot < method_5439() ? equipment.get(slot - MAIN_SIZE) : class_1799.field_8037;
    }
    @Override public void method_5447(int slot, class_1799 stack) { // setStack
        if (slot >= 0 && slot < MAIN_SIZE) main.set(slot, stack);
        else if (slot >= MAIN_SIZE && slot < method_5439()) equipment.set(slot - MAIN_SIZE, stack);
    }

    public int method_67532() { return selected; } // getSelectedSlot
    public void method_61496(int slot) { // setSelectedSlot
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid selected slot");
        selected = slot;
    }
    public class_1799 selectedStack() { return main.get(selected); }

    /**
     * Adds the stack as a picked-up item is added: first onto stacks of the same kind with room (the selected one,
     * the off hand, then the main slots), then into the first empty main slots. What fits is taken from the given
     * stack; true if all of it fitted.
     */
    public boolean insertStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        int[] order = new int[MAIN_SIZE + 2];
        order[0] = selected;
        order[1] = OFF_HAND;
        for (int i = 0; i < MAIN_SIZE; i++) order[i + 2] = i;
        for (int slot : order) {
            class_1799 s = method_5438(slot);
            if (stack.method_7960()) return true;
            if (s.method_7960() || !class_1799.method_31577(s, stack) || s.method_7947() >= s.method_7914()) continue;
            int n = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
            s.method_7933(n);
            stack.method_7934(n);
        }
        for (int i = 0; i < MAIN_SIZE && !stack.method_7960(); i++) {
            if (!main.get(i).method_7960()) continue;
            int n = Math.min(stack.method_7947(), stack.method_7914());
            main.set(i, stack.method_46651(n));
            stack.method_7934(n);
        }
        return stack.method_7960();
    }

    /** The stack worn or held in an equipment slot. */
    public class_1799 equipped(class_1304 slot) { return method_5438(index(slot)); }
    public void equip(class_1304 slot, class_1799 stack) { method_5447(index(slot), stack); }
    private int index(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> selected;
            case field_6171 -> OFF_HAND;
            case field_6166 -> 36;
            case field_6172 -> 37;
            case field_6174 -> 38;
            case field_6169 -> 39;
        };
    }

    @Override public class_2561 method_5477() { return class_2561.method_43471("container.inventory"); } // getName
}
