// Stand-in for Minecraft 1.21.11's class_1277 (inventory/SimpleInventory): plain, called members only.
package net.minecraft;

/** A fixed number of stacks, as in a chest. */
public class class_1277 implements class_1263 {
    private final class_2371<class_1799> stacks;

    public class_1277(int size) { stacks = class_2371.method_10213(size, class_1799.field_8037); }

    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037; }
    @Override public int method_5439() { return stacks.size(); }
    /**
     * Unlike Minecraft's SimpleInventory, this setStack neither caps the count nor calls
     * markDirty.
     */
    @Override public void method_5447(int slot, class_1799 stack) { stacks.set(slot, stack); }
}
