// Stand-in for Minecraft 1.21.11's class_759 (client/render/item/HeldItemRenderer): plain, called members only.
package net.minecraft;

public class class_759 {
    public class_1799 field_4047; // mainHand
    public void method_22976(float p0, class_4587 p1, class_4597.class_4598 p2, class_746 p3, int p4) { } // renderItem
    public void method_3219(class_4587 p0, class_4597 p1, int p2, float p3, float p4, class_1306 p5) { } // renderArmHoldingItem
    public void method_3224(class_4587 p0, class_1306 p1, float p2) { } // applyEquipOffset
    public void method_3228(class_742 p0, float p1, float p2, class_1268 p3, float p4, class_1799 p5, float p6, class_4587 p7, class_4597 p8, int p9) { } // renderFirstPersonItem
    public void method_3233(class_1309 p0, class_1799 p1, class_811 p2, class_4587 p3, class_4597 p4, int p5) { } // renderItem
    public boolean method_65910(class_1799 p0, class_1799 p1) { return false; } // ?
}
