// Stand-in for Minecraft 1.21.11's class_1735 (screen/slot/Slot): plain, called members only.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871; // inventory
    private final int index;
    public final int field_7873; // x
    public final int field_7872; // y
    /** The slot's number in its screen handler. */
    public int id;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory; this.index = index; this.field_7873 = x; this.field_7872 = y;
    }

    public int method_34266() { return index; } // getIndex
    public class_1799 method_7677() { return field_7871.method_5438(index); } // getStack
    public boolean method_7681() { return !method_7677().method_7960(); } // hasStack
    public void set(class_1799 stack) { field_7871.method_5447(index, stack); }
}
