// Stand-in for Minecraft 1.21.11's class_1533 (entity/decoration/ItemFrameEntity): plain, called members only.
package net.minecraft;

public class class_1533 extends class_1530 {
    public class_9209 method_43272(class_1799 p0) { return null; } // getMapId
    public boolean method_43273() { return false; } // containsMap
    public int method_6934() { return 0; } // getRotation
    public class_1799 method_6940() { return null; } // getHeldItemStack
}
