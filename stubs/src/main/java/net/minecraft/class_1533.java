// Stand-in for Minecraft 1.21.11's class_1533 (entity/decoration/ItemFrameEntity): plain, called members only.
package net.minecraft;

public class class_1533 extends class_1530 {
    private class_1799 heldStack = class_1799.field_8037;
    private int rotation;

    /** A frame in the block at pos, on the side of the block behind it that faces the given way. */
    public class_1533(class_1937 world, class_2338 pos, class_2350 facing) { super(world, pos, facing); }

    public class_1799 method_6940() { return heldStack; } // getHeldItemStack
    public void setHeldItemStack(class_1799 stack) { heldStack = stack == null ? class_1799.field_8037 : stack; }
    public int method_6934() { return rotation; } // getRotation
    public void setRotation(int rotation) { this.rotation = Math.floorMod(rotation, 8); }
    public boolean method_43273() { return method_43272(heldStack) != null; } // containsMap
    public class_9209 method_43272(class_1799 stack) { return stack.method_58694(class_9334.field_49646); } // getMapId
}
