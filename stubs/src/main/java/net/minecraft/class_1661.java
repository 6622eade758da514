// Stand-in for Minecraft 1.21.11's class_1661 (entity/player/PlayerInventory): plain, called members only.
package net.minecraft;

public class class_1661 implements class_1263, class_1275 {
    public void method_61496(int p0) { } // setSelectedSlot
    public int method_67532() { return 0; } // ?
}
