// Stand-in for Minecraft 1.21.11's class_572 (client/render/entity/model/BipedEntityModel): plain, called members only.
package net.minecraft;

public class class_572 extends class_583 implements class_3881 {
    public class_630 field_27433; // leftArm
    public class_630 field_3391; // body
    public class_630 field_3392; // rightLeg
    public class_630 field_3397; // leftLeg
    public class_630 field_3398; // head
    public class_630 field_3401; // rightArm
    public void method_17087(class_10034 p0) { } // ?
    public static enum class_573 {
        field_3409;
    }
}
